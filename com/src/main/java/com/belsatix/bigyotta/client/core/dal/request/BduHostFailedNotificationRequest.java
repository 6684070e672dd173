/*
 * Request body that adds one token to whatever GenericRequest already carries.
 */
package com.belsatix.bigyotta.client.core.dal.request;

public class BduHostFailedNotificationRequest extends GenericRequest {
    private String bduToken;

    public String getBduToken() {
        return bduToken;
    }

    public void setBduToken(String bduToken) {
        this.bduToken = bduToken;
    }
}
