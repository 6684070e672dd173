/*
 * Carries an email and a password as a bean with getters and setters, and bean validation checks
 * both fields.
 */
package com.belsatix.bigyotta.client.common.model.request;

import javax.validation.constraints.NotEmpty;

public class AuthorizeRequest {
  /**
   * Validation fails on a null or empty value and reports this message.
   */
  @NotEmpty(message = "Email is required")
  private String email;
  @NotEmpty(message = "Password is required")
  private String password;

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
