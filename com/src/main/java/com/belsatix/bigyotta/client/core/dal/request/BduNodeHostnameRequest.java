/*
 * Request body that adds one token to GenericRequest, sent under the JSON key bduToken through its
 * Gson SerializedName annotation.
 */
package com.belsatix.bigyotta.client.core.dal.request;

import com.google.gson.annotations.SerializedName;

public class BduNodeHostnameRequest extends GenericRequest {

    @SerializedName("bduToken")
    private String bduToken;

    public String getBduToken() {
        return bduToken;
    }

    public void setBduToken(String bduToken) {
        this.bduToken = bduToken;
    }
}
