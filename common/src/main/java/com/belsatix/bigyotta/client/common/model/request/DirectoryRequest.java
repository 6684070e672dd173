/*
 * Carries one base directory string as a bean with a getter and a setter.
 */
package com.belsatix.bigyotta.client.common.model.request;

public class DirectoryRequest {
  private String baseDir;

  public String getBaseDir() {
    return baseDir;
  }

  public void setBaseDir(String baseDir) {
    this.baseDir = baseDir;
  }
}
