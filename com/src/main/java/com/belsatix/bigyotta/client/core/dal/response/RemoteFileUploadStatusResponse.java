/*
 * Status response for a remote file upload. It maps capitalized JSON keys (PercentsCompleted,
 * Status, FailureReason, Name) onto fields whose names differ from those keys.
 */
package com.belsatix.bigyotta.client.core.dal.response;

import com.google.gson.annotations.SerializedName;

public class RemoteFileUploadStatusResponse {
    @SerializedName("PercentsCompleted")
    private double percentsCompleted;
    /**
     * The JSON key Status is bound to transferStatus, and Name is bound to customFileName further
     * down.
     */
    @SerializedName("Status")
    private String transferStatus;
    @SerializedName("FailureReason")
    private String failureReason;
    @SerializedName("Name")
    private String customFileName;

    public double getPercentsCompleted() {
        return percentsCompleted;
    }

    /**
     * Takes an int that widens to double, so values set through this setter are whole numbers.
     * Gson fills the field by reflection, so fractional values from the JSON are still kept.
     */
    public void setPercentsCompleted(int percentsCompleted) {
        this.percentsCompleted = percentsCompleted;
    }

    public String getTransferStatus() {
        return transferStatus;
    }

    public void setTransferStatus(String status) {
        this.transferStatus = status;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public String getCustomFileName() {
        return customFileName;
    }

    public void setCustomFileName(String customFileName) {
        this.customFileName = customFileName;
    }
}
