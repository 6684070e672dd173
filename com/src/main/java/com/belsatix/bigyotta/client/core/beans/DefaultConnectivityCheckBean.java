package com.belsatix.bigyotta.client.core.beans;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Allows to check availability of the Internet connection.
 * Asynchronously continuously checks the connectivity and holds last result.
 *  
 */
@Component
public class DefaultConnectivityCheckBean implements ConnectivityCheckBean {

	/**
	 * Starts as true, so isInternetAlive reports a connection until the worker changes the value.
	 */
	private AtomicBoolean isInternetAvailable = new AtomicBoolean(true);

	/**
	 * Creates a thread that asynchronously continuously performs connectivity check
	 */
	@PostConstruct
	public void init() {
		// The worker gets this same AtomicBoolean, so its writes are seen by isInternetAlive on
		// other threads.
		Thread connectivityCheckThread = new Thread(new InternetCheckWorker(isInternetAvailable));
		// Daemon, so this endless check does not keep the JVM alive at shutdown.
		connectivityCheckThread.setDaemon(true);
		connectivityCheckThread.start();
	}

	@Override
	public boolean isInternetAlive() {
		return isInternetAvailable.get();
	}

}
