/*
 * Request body for an upload step. It names the upload token, the file name and MD5 of the whole
 * file, and a list of MD5 strings, all added to GenericRequest and sent under matching Gson keys.
 */
package com.belsatix.bigyotta.client.core.dal.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BduUploadRequest extends GenericRequest {
    @SerializedName("uploadToken")
    private String uploadToken;
    @SerializedName("filename")
    private String filename;
    @SerializedName("fileMD5")
    private String fileMD5;
    /**
     * The setter stores the caller's list reference without copying it, so later changes to that
     * list show up when the request is serialized.
     */
    @SerializedName("bduMD5List")
    private List<String> bduMD5List;


    public String getUploadToken() {
        return uploadToken;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }

    /**
     * The setter comes before the getter here, unlike the other pairs in this class; order has no
     * effect on serialization.
     */
    public void setBduMD5List(List<String> bduMD5List) {
        this.bduMD5List = bduMD5List;
    }

    public List<String> getBduMD5List() {
        return bduMD5List;
    }
}
