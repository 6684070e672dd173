/*
 * Holds one upload record as a mutable, serializable bean. It stores ids, a name, start and end
 * timestamps, a token, two size settings, a status, a total size, bytes transferred, a type, a
 * uf_macos_ssb string and an MD5. Each field has a plain getter and setter with no checks or
 * derived values. Keeping fields consistent, such as uf_bytes_transfered against uf_size, is left
 * to callers. toString lists all fourteen fields.
 */
package com.belsatix.bigyotta.client.core.model;

import java.io.Serializable;
import java.sql.Timestamp;

public class UploadEntity implements Serializable {

  /**
   * The fixed serialVersionUID lets serialized records still load after edits to the class, as
   * long as the fields stay compatible. Changing it breaks reading older data.
   */
  private static final long serialVersionUID = 1873659173167530563L;

  private long uf_id;
  private int uf_uid;
  private String uf_name;
  /**
   * Both java.sql.Timestamp fields stay null until set. The getters and setters pass the same
   * object through, so mutating a returned Timestamp changes this record.
   */
  private Timestamp uf_start_dt;
  private Timestamp uf_end_dt;
  private String uf_upload_token;
  /**
   * uf_bdu_size and uf_usf_size are independent longs. Nothing here derives one from the other or
   * from uf_size.
   */
  private long uf_bdu_size;
  private long uf_usf_size;
  private int uf_status;
  private long uf_size;
  /**
   * Defaults to 0, and no setter compares it with uf_size, so a caller may store a value above the
   * total.
   */
  private long uf_bytes_transfered;
  private int uf_type;
  private String uf_macos_ssb;
  private String uf_md5;

  public long getUf_id() {
    return uf_id;
  }

  public void setUf_id(long uf_id) {
    this.uf_id = uf_id;
  }

  public int getUf_uid() {
    return uf_uid;
  }

  public void setUf_uid(int uf_uid) {
    this.uf_uid = uf_uid;
  }

  public String getUf_name() {
    return uf_name;
  }

  public void setUf_name(String uf_name) {
    this.uf_name = uf_name;
  }

  public Timestamp getUf_start_dt() {
    return uf_start_dt;
  }

  public void setUf_start_dt(Timestamp uf_start_dt) {
    this.uf_start_dt = uf_start_dt;
  }

  public Timestamp getUf_end_dt() {
    return uf_end_dt;
  }

  public void setUf_end_dt(Timestamp uf_end_dt) {
    this.uf_end_dt = uf_end_dt;
  }

  public long getUf_bdu_size() {
    return uf_bdu_size;
  }

  public void setUf_bdu_size(long uf_bdu_size) {
    this.uf_bdu_size = uf_bdu_size;
  }

  public long getUf_usf_size() {
    return uf_usf_size;
  }

  public void setUf_usf_size(long uf_usf_size) {
    this.uf_usf_size = uf_usf_size;
  }

  public String getUf_upload_token() {
    return uf_upload_token;
  }

  public void setUf_upload_token(String uf_upload_token) {
    this.uf_upload_token = uf_upload_token;
  }

  public int getUf_status() {
    return uf_status;
  }

  public void setUf_status(int uf_status) {
    this.uf_status = uf_status;
  }

  public long getUf_size() {
    return uf_size;
  }

  public void setUf_size(long uf_size) {
    this.uf_size = uf_size;
  }

  public long getUf_bytes_transfered() {
    return uf_bytes_transfered;
  }

  public void setUf_bytes_transfered(long uf_bytes_transfered) {
    this.uf_bytes_transfered = uf_bytes_transfered;
  }

  public int getUf_type() {
    return uf_type;
  }

  public void setUf_type(int uf_type) {
    this.uf_type = uf_type;
  }

  public String getUf_macos_ssb() {
    return uf_macos_ssb;
  }

  public void setUf_macos_ssb(String uf_macos_ssb) {
    this.uf_macos_ssb = uf_macos_ssb;
  }

  public String getUf_md5() {
    return uf_md5;
  }

  public void setUf_md5(String uf_md5) {
    this.uf_md5 = uf_md5;
  }

  /**
   * Timestamps print through Timestamp.toString without quotes, or as null when unset. String
   * fields are quoted, and a null one shows as 'null'.
   */
  @Override public String toString() {
    final StringBuilder sb = new StringBuilder("UploadEntity{");
    sb.append("uf_id=").append(uf_id);
    sb.append(", uf_uid=").append(uf_uid);
    sb.append(", uf_name='").append(uf_name).append('\'');
    sb.append(", uf_start_dt=").append(uf_start_dt);
    sb.append(", uf_end_dt=").append(uf_end_dt);
    sb.append(", uf_upload_token='").append(uf_upload_token).append('\'');
    sb.append(", uf_bdu_size=").append(uf_bdu_size);
    sb.append(", uf_usf_size=").append(uf_usf_size);
    sb.append(", uf_status=").append(uf_status);
    sb.append(", uf_size=").append(uf_size);
    sb.append(", uf_bytes_transfered=").append(uf_bytes_transfered);
    sb.append(", uf_type=").append(uf_type);
    sb.append(", uf_macos_ssb='").append(uf_macos_ssb).append('\'');
    sb.append(", uf_md5='").append(uf_md5).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
