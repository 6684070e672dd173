package com.belsatix.bigyotta.client.core.beans;

/**
 * Allows to check internet connection availability
 *
 */
public interface ConnectivityCheckBean {

	/**
	 * Shows if internet is available.
	 * 
	 * @return true if the internet connection is available
	 */
	public boolean isInternetAlive();
}
