/*
 * Carries a file id and a byte count. The count is fixed at construction, while setId can still
 * replace the id afterwards.
 */
package com.belsatix.bigyotta.client.core.model;

public class ProgressUpdateEntity {

  private long fileId;
  private long bytesTransferred;

  public ProgressUpdateEntity(long fileId, long bytesTransferred) {
    this.fileId = fileId;
    this.bytesTransferred = bytesTransferred;
  }

  public long getFileId() {
    return fileId;
  }

  public void setId(long fileId) {
    this.fileId = fileId;
  }

  public long getBytesTransferred() {
    return bytesTransferred;
  }
}
