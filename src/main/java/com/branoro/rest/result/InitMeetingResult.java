package com.branoro.rest.result;

/**
 * The meeting server's answer to a new meeting: status 0 means created, desc is the message to
 * show.
 */
public class InitMeetingResult {

  private int status;
  private String desc;

  public int getStatus() {
    return status;
  }

  public String getDesc() {
    return desc;
  }
}
