/*
 * Answer to registerUser and resetPassword. It has no setters, so Gson fills both fields from the
 * JSON.
 */
package com.belsatix.bigyotta.client.core.dal.response;

import com.google.gson.annotations.SerializedName;

public class RegistrationResponse {

    @SerializedName("status")
    private int status;
    @SerializedName("errorMessage")
    private String errorMessage;

    public int getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
