/*
 * A write-only request body that carries the client's version, operating system and architecture,
 * serialized by Gson under the annotated names.
 */
package com.belsatix.bigyotta.client.core.dal.request;

import com.google.gson.annotations.SerializedName;

public class ApplicationUpdateInfoRequest {

    @SerializedName("version")
    private String version;
    @SerializedName("os")
    private String os;
    /**
     * A primitive, so it stays 0 until setArch is called and is never null.
     */
    @SerializedName("arch")
    private int arch;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setArch(int arch) {
        this.arch = arch;
    }
}
