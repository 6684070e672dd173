/*
 * Holds the update details Gson reads from JSON: a version number, a download URL and a
 * force-update flag. It has getters only, so its values come from deserialization.
 */
package com.belsatix.bigyotta.client.common.model.response;

import com.google.gson.annotations.SerializedName;

public class ApplicationUpdateInfoResponse {
  @SerializedName("versionNumber")
  private String versionNumber;
  @SerializedName("downloadUrl")
  private String downloadUrl;
  /**
   * Kept as an int rather than a boolean, so the JSON value must be numeric; getIsForceUpdate
   * returns it unconverted.
   */
  @SerializedName("isForceUpdate")
  private int isForceUpdate;

  public String getVersionNumber() {
    return versionNumber;
  }

  public String getDownloadUrl() {
    return downloadUrl;
  }

  public int getIsForceUpdate() {
    return isForceUpdate;
  }
}
