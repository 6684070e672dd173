/*
 * Carries one boxed file identifier, which may be null, and toString prints it as "fileId:
 * value;".
 */
package com.belsatix.bigyotta.client.common.model.request;

public class SingleFileRequest {
  private Long fileId;

  public Long getFileId() {
    return fileId;
  }

  public void setFileId(Long fileId) {
    this.fileId = fileId;
  }

  @Override
  public String toString() {
    return "fileId: " + fileId + ";";
  }
}
