/*
 * Holds one chunk record as a mutable, serializable bean: an id, an upload id, a status, byte
 * counts, a hostname, a token, a start/end pair and an MD5 string. Every field has a plain getter
 * and setter with no checks. Callers fill it field by field, and any value is kept as given,
 * including null strings or an end below start. toString renders all ten fields for logging.
 */
package com.belsatix.bigyotta.client.core.model;

import java.io.Serializable;

public class BduChunkEntity implements Serializable {

  /**
   * The fixed serialVersionUID keeps serialized instances readable after edits to the class, as
   * long as the fields stay compatible. Changing it makes older serialized data fail with
   * InvalidClassException.
   */
  private static final long serialVersionUID = -2352236156545198659L;

  private int bc_id;
  private long bc_uf_id;
  private int bc_uf_status;
  private long bc_uf_bytes_transferred;
  private long bc_uf_size;
  private String bc_uf_hostname;
  private String bc_token;
  /**
   * bc_start and bc_end are stored independently, and nothing here orders them or ties them to
   * bc_uf_size.
   */
  private long bc_start;
  private long bc_end;
  private String bc_md5;

  public int getBc_id() {
    return bc_id;
  }

  public void setBc_id(int bc_id) {
    this.bc_id = bc_id;
  }

  public long getBc_uf_id() {
    return bc_uf_id;
  }

  public void setBc_uf_id(long bc_uf_id) {
    this.bc_uf_id = bc_uf_id;
  }

  public int getBc_uf_status() {
    return bc_uf_status;
  }

  public void setBc_uf_status(int bc_uf_status) {
    this.bc_uf_status = bc_uf_status;
  }

  public long getBc_uf_bytes_transferred() {
    return bc_uf_bytes_transferred;
  }

  public void setBc_uf_bytes_transferred(long bc_uf_bytes_transferred) {
    this.bc_uf_bytes_transferred = bc_uf_bytes_transferred;
  }

  public long getBc_uf_size() {
    return bc_uf_size;
  }

  public void setBc_uf_size(long bc_uf_size) {
    this.bc_uf_size = bc_uf_size;
  }

  public String getBc_uf_hostname() {
    return bc_uf_hostname;
  }

  public void setBc_uf_hostname(String bc_uf_hostname) {
    this.bc_uf_hostname = bc_uf_hostname;
  }

  public String getBc_token() {
    return bc_token;
  }

  public void setBc_token(String bc_token) {
    this.bc_token = bc_token;
  }

  public long getBc_start() {
    return bc_start;
  }

  public void setBc_start(long bc_start) {
    this.bc_start = bc_start;
  }

  public long getBc_end() {
    return bc_end;
  }

  public void setBc_end(long bc_end) {
    this.bc_end = bc_end;
  }

  public void setBc_md5(String bc_md5) {
    this.bc_md5 = bc_md5;
  }

  public String getBc_md5() {
    return bc_md5;
  }

  /**
   * String fields are wrapped in single quotes. A null one appears as 'null' because
   * StringBuilder.append writes that text for a null String.
   */
  @Override public String toString() {
    final StringBuilder sb = new StringBuilder("BduChunkEntity{");
    sb.append("bc_id=").append(bc_id);
    sb.append(", bc_uf_id=").append(bc_uf_id);
    sb.append(", bc_uf_status=").append(bc_uf_status);
    sb.append(", bc_uf_bytes_transferred=").append(bc_uf_bytes_transferred);
    sb.append(", bc_uf_size=").append(bc_uf_size);
    sb.append(", bc_uf_hostname='").append(bc_uf_hostname).append('\'');
    sb.append(", bc_token='").append(bc_token).append('\'');
    sb.append(", bc_start=").append(bc_start);
    sb.append(", bc_end=").append(bc_end);
    sb.append(", bc_md5='").append(bc_md5).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
