/*
 * Lists three external providers, each with a fixed lowercase description string returned by
 * getDescription.
 */
package com.belsatix.bigyotta.client.core.model;

public enum ExternalProvider {

  FACEBOOK("facebook"), GOOGLE("google"), GITHUB("github");

  private String description;

  ExternalProvider(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }
}
