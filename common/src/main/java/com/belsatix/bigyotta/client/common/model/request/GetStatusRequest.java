/*
 * Holds the list of file ids, as Long values, for a status request body.
 */
package com.belsatix.bigyotta.client.common.model.request;

import java.util.List;

public class GetStatusRequest {
  private List<Long> fileIds;

  public void setFileIds(List<Long> fileIds) {
    this.fileIds = fileIds;
  }

  public List<Long> getFileIds() {
    return fileIds;
  }
}
