/*
 * Response to remote upload registration, carrying only the upload token the server assigns.
 */
package com.belsatix.bigyotta.client.core.dal.response;

import com.google.gson.annotations.SerializedName;

public class RegisterRemoteUploadResponse {
    @SerializedName("uploadToken")
    private String uploadToken;

    public String getUploadToken() {
        return uploadToken;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }
}
