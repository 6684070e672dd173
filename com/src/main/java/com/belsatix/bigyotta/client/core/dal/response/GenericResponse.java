package com.belsatix.bigyotta.client.core.dal.response;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of every cloud controller answer: error code 1 means the request failed, data holds the answer.
 */
public class GenericResponse<T> {

    @SerializedName("errorCode")
    private int errorCode;
    /**
     * Typed by the caller's TypeToken; Gson leaves it null when the answer has no data.
     */
    @SerializedName("data")
    private T data;

    public int getErrorCode() {
        return errorCode;
    }

    public T getData() {
        return data;
    }
}
