package com.belsatix.bigyotta.client.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * A local file as it is registered for upload with the cloud controller.
 */
public class LocalFileEntity {

    @SerializedName("id")
    private long id;
    @SerializedName("name")
    private String name;
    @SerializedName("size")
    private long size;
    @SerializedName("ssb")
    private String ssb;

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setSsb(String ssb) {
        this.ssb = ssb;
    }
}
