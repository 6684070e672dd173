/*
 * Collects one whole-file MD5 string plus an ordered list of per-part MD5 strings. addBduMD5
 * appends in call order, and getBduMD5 reads back by that position.
 */
package com.belsatix.bigyotta.client.core.model;

import java.util.ArrayList;
import java.util.List;

public class FileMD5CheckSum {

  private String fileMD5;
  private List<String> bduMD5list;

  /**
   * bduNum only sets the list's initial capacity, and the list starts empty. A negative value
   * makes ArrayList throw IllegalArgumentException.
   */
  public FileMD5CheckSum(int bduNum) {
    this.bduMD5list = new ArrayList<>(bduNum);
  }

  /**
   * Returns the live list, so a caller's edits change this object.
   */
  public List<String> getBduMD5list() {
    return bduMD5list;
  }

  public void setBduMD5list(List<String> bduMD5list) {
    this.bduMD5list = bduMD5list;
  }

  public String getFileMD5() {
    return fileMD5;
  }

  public void setFileMD5(String fileMD5) {
    this.fileMD5 = fileMD5;
  }

  public void addBduMD5(String bduMD5) {
    this.bduMD5list.add(bduMD5);
  }

  /**
   * Throws IndexOutOfBoundsException for an index not yet added.
   */
  public String getBduMD5(int index) {
    return bduMD5list.get(index);
  }

  @Override public String toString() {
    final StringBuilder sb = new StringBuilder("FileMD5CheckSum{");
    sb.append("fileMD5='").append(fileMD5).append('\'');
    sb.append(", bduMD5list=").append(bduMD5list);
    sb.append('}');
    return sb.toString();
  }
}
