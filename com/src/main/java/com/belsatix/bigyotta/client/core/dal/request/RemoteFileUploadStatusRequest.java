/*
 * Request body that polls the status of a remote file upload. It pairs an upload token with a file
 * id on top of GenericRequest.
 */
package com.belsatix.bigyotta.client.core.dal.request;

import com.google.gson.annotations.SerializedName;

public class RemoteFileUploadStatusRequest extends GenericRequest {
    @SerializedName("uploadToken")
    private String uploadToken;
    /**
     * A boxed Long, so it may be null; Gson omits null fields by default.
     */
    @SerializedName("fileId")
    private Long fileId;

    public String getUploadToken() {
        return uploadToken;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }
}
