/*
 * Request body that registers a local upload. It carries the array of local files, speed figures,
 * OS bitness, platform and a version string on top of GenericRequest. It also has a session id and
 * a client speed, which have no SerializedName annotation.
 */
package com.belsatix.bigyotta.client.core.dal.request;

import com.google.gson.annotations.SerializedName;
import com.belsatix.bigyotta.client.core.model.LocalFileEntity;

public class RegisterLocalUploadRequest extends GenericRequest {
    @SerializedName("localFiles")
    private LocalFileEntity[] localFiles;
    @SerializedName("maxUploadSpeed")
    private long maxUploadSpeed;
    @SerializedName("availUploadSpeed")
    private long availUploadSpeed;
    /**
     * A primitive int, so an unset value is serialized as 0.
     */
    @SerializedName("osBits")
    private int osBits;
    @SerializedName("platform")
    private String platform;
    @SerializedName("byVersion")
    private String byVersion;
    /**
     * Without SerializedName, Gson keys this field and clientUploadSpeed by their Java names,
     * sessionID and clientUploadSpeed.
     */
    private String sessionID;
    /**
     * A double, unlike the long speed fields above, so fractional values are kept.
     */
    private double clientUploadSpeed;

    public LocalFileEntity[] getLocalFiles() {
        return localFiles;
    }

    public void setLocalFiles(LocalFileEntity[] localFiles) {
        this.localFiles = localFiles;
    }

    public long getMaxUploadSpeed() {
        return maxUploadSpeed;
    }

    public void setMaxUploadSpeed(long maxUploadSpeed) {
        this.maxUploadSpeed = maxUploadSpeed;
    }

    public long getAvailUploadSpeed() {
        return availUploadSpeed;
    }

    public void setAvailUploadSpeed(long availUploadSpeed) {
        this.availUploadSpeed = availUploadSpeed;
    }

    public int getOsBits() {
        return osBits;
    }

    public void setOsBits(int osBits) {
        this.osBits = osBits;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getByVersion() {
        return byVersion;
    }

    public void setByVersion(String byVersion) {
        this.byVersion = byVersion;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public double getClientUploadSpeed() {
        return clientUploadSpeed;
    }

    public void setClientUploadSpeed(double clientUploadSpeed) {
        this.clientUploadSpeed = clientUploadSpeed;
    }
}
