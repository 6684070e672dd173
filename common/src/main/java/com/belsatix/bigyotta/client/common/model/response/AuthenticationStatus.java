/*
 * Maps numeric authentication result codes from the server to statuses, each with a display
 * message. Codes that match no constant fall back to FAIL.
 */
package com.belsatix.bigyotta.client.common.model.response;

import java.util.Arrays;

public enum AuthenticationStatus {
  SUCCESS(0, "Authentication SUCCESS"),
  FAIL(-1, "Authentication failed"),
  MAINTENANCE(6, "Authentication server is down."),
  /**
   * This message contains HTML tags, so it reads correctly only where HTML is rendered.
   */
  AUTH_INVALID_CREDENTIALS(11, "The email address or password is incorrect.<br>" +
          "Please make sure you are using the same email and password you use to log in to your account at <a href=\"http://dna-portal.example\">dna-portal.example.</a>");

  private final Integer code;
  private final String description;

  AuthenticationStatus(Integer code, String description) {
    this.code = code;
    this.description = description;
  }

  /**
   * Scans all values for an equal code. For example, 11 gives AUTH_INVALID_CREDENTIALS and 42
   * gives FAIL. Codes are distinct, so findAny can only find the single match. A null code throws
   * NullPointerException, because equals is called on it.
   */
  public static AuthenticationStatus getStatus(Integer code) {
    return Arrays.asList(AuthenticationStatus.values()).stream()
            .filter(authenticationStatus -> code.equals(authenticationStatus.getCode()))
            .findAny().orElseGet(() -> AuthenticationStatus.FAIL);
  }

  public Integer getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }
}
