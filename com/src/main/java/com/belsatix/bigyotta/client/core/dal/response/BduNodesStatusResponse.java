/*
 * Response that splits string identifiers into two lists, those needing re-upload and those whose
 * upload completed.
 */
package com.belsatix.bigyotta.client.core.dal.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BduNodesStatusResponse {
    @SerializedName("needReupload")
    private List<String> needReupload;
    @SerializedName("uploadCompleted")
    private List<String> uploadCompleted;

    public List<String> getNeedReupload() {
        return needReupload;
    }

    public void setNeedReupload(List<String> needReupload) {
        this.needReupload = needReupload;
    }

    public List<String> getUploadCompleted() {
        return uploadCompleted;
    }

    public void setUploadCompleted(List<String> uploadCompleted) {
        this.uploadCompleted = uploadCompleted;
    }
}
