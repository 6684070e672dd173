/*
 * Carries one access token, which Gson writes under the JSON key "accessToken" when the request is
 * serialized.
 */
package com.belsatix.bigyotta.client.common.model.request;

import com.google.gson.annotations.SerializedName;

public class TokenAuthorizeRequest {
  @SerializedName("accessToken")
  private String accessToken;

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }
}
