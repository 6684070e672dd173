/*
 * Plain bean that pairs a user session id with a list of upload states, each shown in toString;
 * the setter keeps the list reference it is given and the getter returns that same reference.
 */
package com.belsatix.bigyotta.client.core.dto;

import java.util.List;

public class HeartBeat {
    private String userSessionId;
    private List<UploadState> activeUploads;

    public String getUserSessionId() {
        return userSessionId;
    }

    public void setUserSessionId(String userSessionId) {
        this.userSessionId = userSessionId;
    }

    public List<UploadState> getActiveUploads() {
        return activeUploads;
    }

    public void setActiveUploads(List<UploadState> ongoingUploads) {
        this.activeUploads = ongoingUploads;
    }

    @Override
    public String toString() {
        return "HeartBeat{" +
                "userSessionId='" + userSessionId + '\'' +
                ", activeUploads=" + activeUploads +
                '}';
    }
}
