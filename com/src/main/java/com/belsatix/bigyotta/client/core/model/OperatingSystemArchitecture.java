/*
 * Pairs each architecture constant with its bit width; for example, x64 gives 64.
 */
package com.belsatix.bigyotta.client.core.model;

public enum OperatingSystemArchitecture {

  x64(64), x32(32);

  private int arch;

  OperatingSystemArchitecture(int arch) {
    this.arch = arch;
  }

  public int getArchitectureValue() {
    return arch;
  }
}
