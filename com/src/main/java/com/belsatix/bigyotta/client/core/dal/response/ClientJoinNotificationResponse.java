/*
 * Response to a client join notification, holding a single timeout value.
 */
package com.belsatix.bigyotta.client.core.dal.response;

import com.google.gson.annotations.SerializedName;

public class ClientJoinNotificationResponse {

    /**
     * Boxed, so it is null if the server omits the key.
     */
    @SerializedName("nodeAliveTimeout")
    private Long nodeAliveTimeout;

    public Long getNodeAliveTimeout() {
        return nodeAliveTimeout;
    }

    public void setNodeAliveTimeout(Long nodeAliveTimeout) {
        this.nodeAliveTimeout = nodeAliveTimeout;
    }
}
