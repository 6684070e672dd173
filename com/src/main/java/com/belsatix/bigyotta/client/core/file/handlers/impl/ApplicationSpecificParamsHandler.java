/*
 * Holds per-session values in one Spring component so callers read them from a shared bean instead
 * of passing them through calls: session id, user id, auth token, node alive timeout and client
 * upload speed. The fields are plain and unsynchronised, and they hold null or zero until a setter
 * runs.
 */
package com.belsatix.bigyotta.client.core.file.handlers.impl;

import org.springframework.stereotype.Component;

/**
 * Stores a set of common params to avoid setting multiple variables through a call chain.
 */
@Component
public class ApplicationSpecificParamsHandler {
    private String sessionID;

    private int uid;

    private String userAuthToken;

    private long nodeAliveTimeout;

    private double clientUploadSpeed;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void saveUserAuthToken(String userAuthToken) {
        this.userAuthToken = userAuthToken;
    }

    /**
     * Same effect as saveUserAuthToken; both overwrite the single token field.
     */
    public void satUserAuthToken(String token) {
        this.userAuthToken = token;
    }

    public String getUserAuthToken() {
        return userAuthToken;
    }

    /**
     * Goes through saveUserAuthToken with null, so getUserAuthToken returns null afterwards.
     */
    public void clearUserAuthToken() {
        saveUserAuthToken(null);
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public long getNodeAliveTimeout() {
        return nodeAliveTimeout;
    }

    public void setNodeAliveTimeout(long nodeAliveTimeout) {
        this.nodeAliveTimeout = nodeAliveTimeout;
    }

    public double getClientUploadSpeed() {
        return clientUploadSpeed;
    }

    public void setClientUploadSpeed(double clientUploadSpeed) {
        this.clientUploadSpeed = clientUploadSpeed;
    }
}
