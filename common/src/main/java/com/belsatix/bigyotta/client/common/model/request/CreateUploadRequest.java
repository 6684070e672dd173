/*
 * Carries a list of file strings as a bean with a getter and a setter.
 */
package com.belsatix.bigyotta.client.common.model.request;

import java.util.List;

public class CreateUploadRequest {
  private List<String> files;

  public List<String> getFiles() {
    return files;
  }

  public void setFiles(List<String> files) {
    this.files = files;
  }

  @Override
  public String toString() {
    // A null list prints as "files: null;".
    return "files: " + files + ";";
  }
}
