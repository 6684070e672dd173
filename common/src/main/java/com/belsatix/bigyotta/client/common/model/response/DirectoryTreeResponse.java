/*
 * Mutable holder for one entry of a directory tree: its full path, its base name and whether it is
 * a directory, each set through a setter.
 */
package com.belsatix.bigyotta.client.common.model.response;

public class DirectoryTreeResponse {
  private String filePath;
  private String baseName;
  private boolean directory;

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public String getBaseName() {
    return baseName;
  }

  public void setBaseName(String baseName) {
    this.baseName = baseName;
  }

  public boolean isDirectory() {
    return directory;
  }

  public void setDirectory(boolean directory) {
    this.directory = directory;
  }

  /**
   * Leaves baseName out of the text, so two entries that differ only in base name print alike.
   */
  @Override
  public String toString() {
    return "filePath: " + filePath + "; directory: " + directory + ";";
  }
}
