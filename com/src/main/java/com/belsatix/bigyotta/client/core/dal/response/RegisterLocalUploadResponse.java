/*
 * Response to local upload registration. It returns the upload token and two sizes, under Gson
 * keys that match the field names.
 */
package com.belsatix.bigyotta.client.core.dal.response;

import com.google.gson.annotations.SerializedName;

public class RegisterLocalUploadResponse {
    @SerializedName("uploadToken")
    private String uploadToken;
    /**
     * Both sizes are boxed Integers, which stay null when the key is missing; unboxing a null into
     * an int throws a NullPointerException.
     */
    @SerializedName("bduSize")
    private Integer bduSize;
    @SerializedName("usfSize")
    private Integer usfSize;

    public String getUploadToken() {
        return uploadToken;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }

    public Integer getBduSize() {
        return bduSize;
    }

    public void setBduSize(Integer bduSize) {
        this.bduSize = bduSize;
    }

    public Integer getUsfSize() {
        return usfSize;
    }

    public void setUsfSize(Integer usfSize) {
        this.usfSize = usfSize;
    }
}
