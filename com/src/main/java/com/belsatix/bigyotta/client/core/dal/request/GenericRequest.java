package com.belsatix.bigyotta.client.core.dal.request;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the requests to the cloud controller: carries the token the request is made with.
 */
public class GenericRequest {

    /**
     * Usually the user auth token; some calls put the upload token or the user's email here.
     */
    @SerializedName("token")
    private String token;

    public void setToken(String token) {
        this.token = token;
    }
}
