/*
 * Response carrying the list of tokens returned by an upload step.
 */
package com.belsatix.bigyotta.client.core.dal.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BduUploadResponse {

    @SerializedName("bduTokens")
    private List<String> bduTokens;

    public List<String> getBduTokens() {
        return bduTokens;
    }

    public void setBduTokens(List<String> bduTokens) {
        this.bduTokens = bduTokens;
    }

    /**
     * Builds the text with List.toString, for example "bduTokens: [a, b];", or "bduTokens: null;"
     * when the key was absent.
     */
    @Override
    public String toString() {
        return "bduTokens: " + bduTokens + ";";
    }
}
