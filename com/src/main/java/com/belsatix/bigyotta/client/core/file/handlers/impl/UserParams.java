/*
 * Holds a user's id, session id and auth token in memory; saveUserAuthToken and satUserAuthToken
 * both just set the token, and clearUserAuthToken sets it to null.
 */
package com.belsatix.bigyotta.client.core.file.handlers.impl;

public class UserParams {
	
	private String userAuthToken;
	private int uid;
	private String sessionID;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void saveUserAuthToken(String userAuthToken) {
		this.userAuthToken = userAuthToken;
	}
	
	public void satUserAuthToken(String userAuthToken) {
		this.userAuthToken = userAuthToken;
	}

	public String getUserAuthToken() {

		return userAuthToken;
	}

	public void clearUserAuthToken() {

		saveUserAuthToken(null);
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

}
