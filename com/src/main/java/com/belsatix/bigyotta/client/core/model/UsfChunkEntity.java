/*
 * Describes one chunk as a mutable, serializable bean. It holds its own id, a bc id, an upload id,
 * a status, sizes and a start/end pair. compareTo orders chunks by uc_id, so sorted collections
 * hold them in ascending id order. toString uses Guava's MoreObjects helper.
 */
package com.belsatix.bigyotta.client.core.model;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

/*
 * this class represents USF chunk to be sent
 * */
public class UsfChunkEntity implements Comparable<UsfChunkEntity>, Serializable {

  private static final long serialVersionUID = 774597276871250103L;
  /**
   * uc_bc_id is an int like BduChunkEntity's bc_id, and uc_uf_id is a long like its bc_uf_id,
   * matching the id types used in the other entities.
   */
  private int uc_id;
  private int uc_bc_id;
  private long uc_uf_id;
  private int uc_uf_status;
  private long uc_uf_size;
  private long uc_uf_bytes_transferred;

  private long uc_start;
  private long uc_end;

  public int getUc_id() {
    return uc_id;
  }

  public void setUc_id(int uc_id) {
    this.uc_id = uc_id;
  }

  public int getUc_bc_id() {
    return uc_bc_id;
  }

  public void setUc_bc_id(int uc_bc_id) {
    this.uc_bc_id = uc_bc_id;
  }

  public long getUc_uf_id() {
    return uc_uf_id;
  }

  public void setUc_uf_id(long uc_uf_id) {
    this.uc_uf_id = uc_uf_id;
  }

  public int getUc_uf_status() {
    return uc_uf_status;
  }

  public void setUc_uf_status(int uc_uf_status) {
    this.uc_uf_status = uc_uf_status;
  }

  public long getUc_uf_size() {
    return uc_uf_size;
  }

  public void setUc_uf_size(long uc_uf_size) {
    this.uc_uf_size = uc_uf_size;
  }

  /**
   * Orders by ascending uc_id. With ids 3 and 5, 3 - 5 = -2, so the chunk with id 3 comes first.
   * All other fields are ignored, so two chunks with the same id compare as 0 even when they
   * differ otherwise.
   */
  @Override public int compareTo(UsfChunkEntity o) {
    return this.uc_id - o.getUc_id();
  }

  @Override public String toString() {
    // The label is the fully qualified class name, so output starts with the package path rather
    // than the simple class name.
    return MoreObjects.toStringHelper(this.getClass().getName())
        .add("uc_id", uc_id)
        .add("uc_bc_id", uc_bc_id)
        .add("uc_uf_id", uc_uf_id)
        .add("uc_uf_status", uc_uf_status)
        .add("uc_uf_size", uc_uf_size)
        .add("uc_uf_bytes_transferred", uc_uf_bytes_transferred)
        .add("uc_start", uc_start)
        .add("uc_end", uc_end)
        .toString();
  }

  public long getUc_start() {
    return uc_start;
  }

  public void setUc_start(long uc_start) {
    this.uc_start = uc_start;
  }

  public long getUc_end() {
    return uc_end;
  }

  public void setUc_end(long uc_end) {
    this.uc_end = uc_end;
  }

  public long getUc_uf_bytes_transferred() {
    return uc_uf_bytes_transferred;
  }

  public void setUc_uf_bytes_transferred(long uc_uf_bytes_transferred) {
    this.uc_uf_bytes_transferred = uc_uf_bytes_transferred;
  }
}
