/*
 * Authentication payload that does not extend GenericRequest. It has setters only and uses
 * snake_case keys such as new_user, user_email and uid, while the token key stays plain.
 */
package com.belsatix.bigyotta.client.core.dal.request;

import com.google.gson.annotations.SerializedName;

public class ExternalAuthRequest {

    /**
     * newUser is a String rather than a boolean, so it is serialized as a JSON string.
     */
    @SerializedName("new_user")
    String newUser;
    @SerializedName("user_email")
    String userEmail;
    @SerializedName("uid")
    String userUuid;
    @SerializedName("token")
    String token;

    public void setNewUser(String newUser) {
        this.newUser = newUser;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
