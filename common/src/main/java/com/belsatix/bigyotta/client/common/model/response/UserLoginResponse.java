/*
 * Holds the login answer Gson reads from JSON: a status code, a user id, a token, a session id and
 * an email, each exposed only through a getter.
 */
package com.belsatix.bigyotta.client.common.model.response;

import com.google.gson.annotations.SerializedName;

public class UserLoginResponse {
  @SerializedName("status")
  private Integer status;
  @SerializedName("uid")
  private Integer uid;
  @SerializedName("token")
  private String token;
  @SerializedName("sessionID")
  private String sessionID;
  @SerializedName("email")
  private String email;

  public Integer getStatus() {
    return status;
  }

  public Integer getUid() {
    return uid;
  }

  public String getToken() {
    return token;
  }

  public String getSessionID() {
    return sessionID;
  }

  public String getEmail() {
    return email;
  }

  /**
   * Keeps token and sessionID out of the text, so printing the object doesn't show them.
   */
  @Override
  public String toString() {
    return "status: " + status + "; uid: " + uid + "; email: " + email + ";";
  }
}
