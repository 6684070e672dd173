/*
 * Answer to requestNodeHostname. BigYottaSpeedTester reads hostname only when nodeStatus is
 * non-zero.
 */
package com.belsatix.bigyotta.client.core.dal.response;

import com.google.gson.annotations.SerializedName;

public class BduNodeHostnameResponse {

    @SerializedName("nodeStatus")
    private int nodeStatus;
    @SerializedName("hostname")
    private String hostname;

    public int getNodeStatus() {
        return nodeStatus;
    }

    public String getHostname() {
        return hostname;
    }
}
