/*
 * Names the supported operating systems with short alias strings, plus an UNSUPPORTED fallback
 * entry.
 */
package com.belsatix.bigyotta.client.core.model;

public enum OperatingSystem {

  WINDOWS("win"), MACOS("osx"), LINUX("linux"), UNSUPPORTED("");

  private String alias;

  OperatingSystem(String alias) {
    this.alias = alias;
  }

  public String getAlias() {
    return alias;
  }
}
