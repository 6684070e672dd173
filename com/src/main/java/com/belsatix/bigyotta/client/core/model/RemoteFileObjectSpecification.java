/*
 * A write-only Gson body describing one remote file. registerRemoteFileUpload sets every field and
 * sends it as the only element of the remoteFiles array.
 */
package com.belsatix.bigyotta.client.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * A remote file (URL) as it is registered with the cloud controller, which imports it itself.
 */
public class RemoteFileObjectSpecification {

    @SerializedName("id")
    private long id;
    @SerializedName("url")
    private String url;
    @SerializedName("size")
    private long size;
    /**
     * Passed through from the caller of registerRemoteFileUpload. It defaults to false if never
     * set.
     */
    @SerializedName("rangeSupported")
    private boolean rangeSupported;
    @SerializedName("sessionID")
    private String sessionID;
    /**
     * Same value the caller hands to registerRemoteFileUpload. In the local upload path this value
     * sits on the request instead of on each file.
     */
    @SerializedName("clientUploadSpeed")
    private double clientUploadSpeed;

    public void setId(long id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setRangeSupported(boolean rangeSupported) {
        this.rangeSupported = rangeSupported;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public void setClientUploadSpeed(double clientUploadSpeed) {
        this.clientUploadSpeed = clientUploadSpeed;
    }
}
