/*
 * Holds a user's id, session id and token as a serializable bean with plain accessors.
 */
package com.belsatix.bigyotta.client.core.model;

import java.io.Serializable;

public class UserEntity implements Serializable {

  private static final long serialVersionUID = -2352236156532198659L;

  /**
   * This is Integer rather than int, so the id stays null until set. A caller unboxing it into an
   * int then gets a NullPointerException.
   */
  private Integer ur_uid;
  private String ur_session_id;
  private String ur_token;

  public Integer getUr_uid() {
    return ur_uid;
  }

  public void setUr_uid(Integer ur_uid) {
    this.ur_uid = ur_uid;
  }

  public String getUr_session_id() {
    return ur_session_id;
  }

  public void setUr_session_id(String ur_session_id) {
    this.ur_session_id = ur_session_id;
  }

  public String getUr_token() {
    return ur_token;
  }

  public void setUr_token(String ur_token) {
    this.ur_token = ur_token;
  }
}
