/*
 * Names four upload actions; each constant's title is the same text as its own name.
 */
package com.belsatix.bigyotta.client.common.model.response;

public enum UploadActions {

  PAUSE("PAUSE"), RESUME("RESUME"), RELOAD("RELOAD"), DISABLED("DISABLED");

  private final String title;

  UploadActions(String desc){
    title = desc;
  }

  public String getTitle() {
    return title;
  }

}
