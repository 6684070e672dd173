/*
 * Notification body for a cancelled file upload. It adds a file id and an upload token to
 * GenericRequest.
 */
package com.belsatix.bigyotta.client.core.dal.request;

import com.google.gson.annotations.SerializedName;

public class FileUploadCancelledNotificationRequest extends GenericRequest {
    /**
     * A boxed Long, so it is null until set; Gson skips null fields by default instead of sending
     * them.
     */
    @SerializedName("fileId")
    private Long fileId;
    @SerializedName("uploadToken")
    private String uploadToken;

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }
}
