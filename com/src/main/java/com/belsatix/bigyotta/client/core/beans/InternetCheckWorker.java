/*
 * Runs forever, probing a fixed check URL every 10 seconds and passing each result through a
 * Failsafe circuit breaker whose callbacks set the shared connectivity flag. Five consecutive
 * failed probes open the breaker and set the flag to false. After 30 seconds the breaker
 * half-opens, and three successes among the next five probes close it and set the flag to true.
 * The flag is supplied by whoever constructs the worker, and being atomic, its changes are visible
 * to other threads reading it.
 */
package com.belsatix.bigyotta.client.core.beans;

import com.belsatix.bigyotta.client.core.constants.AppConstants;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jodah.failsafe.CircuitBreaker;
import net.jodah.failsafe.Failsafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class InternetCheckWorker implements Runnable {
    private static Logger logger = LogManager.getLogger(InternetCheckWorker.class);

    /**
     * Converts 5 seconds to 5000 ms, used for both the connect and read timeouts. The probe
     * interval doubles it to 10000 ms.
     */
    private static final int INTERNET_PING_TIMEOUT = (int) TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS);
    private static final int INTERNET_PING_PROBE_INTERVAL = INTERNET_PING_TIMEOUT * 2;

    private AtomicBoolean status;
    private CircuitBreaker breaker;

    public InternetCheckWorker(AtomicBoolean status){
        this.status = status;

        // A probe returning FALSE counts as a breaker failure, because probes report failure
        // through their result rather than by throwing.
        this.breaker = (CircuitBreaker) new CircuitBreaker()
                .onOpen(() -> {
                    status.set(false);
                    logger.info("The circuit breaker was opened");
                })
                .onClose(() -> {
                    status.set(true);
                    logger.info("The circuit breaker was closed");
                })
                .onHalfOpen(() -> {
                    logger.info("The circuit breaker was half-opened");
                })
                .withFailureThreshold(5)
                .withSuccessThreshold(3, 5)
                .withDelay(Duration.ofSeconds(30))
                .handleResultIf(e -> e.equals(Boolean.FALSE));
    }

    @Override
    public void run() {
        do {
            try {
                // While the breaker is open, Failsafe rejects the call without probing and throws,
                // which the catch below logs before the loop sleeps.
                Failsafe.with(breaker).get(() -> isInternetAlive());
            } catch (Exception e) {
                logger.error("CircuitBreaker has thrown " + e + ": " + e.getMessage());
            }

            try {
                // Interruption is swallowed, so interrupting this thread does not stop the loop.
                Thread.sleep(INTERNET_PING_PROBE_INTERVAL);
            } catch (InterruptedException e) {
                // Ignored; probing continues
            }
        } while(true);
    }

    private Boolean isInternetAlive() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(AppConstants.CONNECTION_CHECK_URL);
            connection  = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(INTERNET_PING_TIMEOUT);
            connection.setReadTimeout(INTERNET_PING_TIMEOUT);
            // Only the connection itself is tested: no response code or body is read, so any
            // answer from the server counts as alive.
            connection.connect();

            if (!status.get())
                logger.info("Internet connection is back to available state");  // Logged only while the connection is marked unavailable
            connection.disconnect();
            return true;
        } catch (Exception e) {
            logger.warn("Internet connection is not available: {}", e.getMessage());
            if (connection != null)
                try {
                    connection.disconnect();
                } catch (Exception ignore) { }
            return false;
        }
    }
}
