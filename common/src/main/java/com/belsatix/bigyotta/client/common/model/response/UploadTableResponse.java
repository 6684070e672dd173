/*
 * Describes one upload for display: progress, title, status, speed, time left and action as text,
 * plus its id, owning user id and a terminate flag. The full constructor turns the UploadActions
 * value into its title and marks the upload as terminable. The empty constructor leaves every
 * object field null and terminate false. Only the full constructor sets id and userId, since
 * neither has a setter.
 */
package com.belsatix.bigyotta.client.common.model.response;

public class UploadTableResponse {
  private Long id;
  private Integer userId;
  private String progress;
  private String title;
  private String status;
  private String speed;
  private String timeLeft;
  private String action;
  private boolean terminate;

  public UploadTableResponse() {
  }

  public UploadTableResponse(Long id, Integer userId, String progress, String title, String status,
                             String speed, String timeLeft, UploadActions action) {
    this.id = id;
    this.userId = userId;
    this.progress = progress;
    this.title = title;
    this.status = status;
    this.speed = speed;
    this.timeLeft = timeLeft;
    // Only the action's title is kept, so a null action throws NullPointerException here.
    this.action = action.getTitle();
    // Every upload built by this constructor starts terminable; setTerminate can change that
    // later.
    this.terminate = true;
  }

  public Long getId() {
    return id;
  }

  public Integer getUserId() {
    return userId;
  }

  public String getProgress() {
    return progress;
  }

  public void setProgress(String progress) {
    this.progress = progress;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getSpeed() {
    return speed;
  }

  public void setSpeed(String speed) {
    this.speed = speed;
  }

  public String getTimeLeft() {
    return timeLeft;
  }

  public void setTimeLeft(String timeLeft) {
    this.timeLeft = timeLeft;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public boolean isTerminate() {
    return terminate;
  }

  public void setTerminate(boolean terminate) {
    this.terminate = terminate;
  }

  /**
   * Leaves out userId, action and terminate.
   */
  @Override
  public String toString() {
    return "File #" + id + "; title: " + title + "; status: " + status + "; progress: " + progress
        + "; speed: " + speed + "; time left: " + timeLeft + ";";
  }
}
