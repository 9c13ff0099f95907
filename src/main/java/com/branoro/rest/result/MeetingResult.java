package com.branoro.rest.result;

/**
 * One row of the meeting list. title is URL-encoded, the times are "yyyy-MM-dd HH:mm:ss",
 * statusName is the server's state text and fdStartQuanShiFlag is 0 until the conference call has
 * been started.
 */
public class MeetingResult {

  private String fdId;
  private String title;
  private String statusName;
  private String fdStartDateTime;
  private String fdFinishDateTime;
  private String emceeLoginName;
  private int fdStartQuanShiFlag;

  public String getFdId() {
    return fdId;
  }

  public String getTitle() {
    return title;
  }

  public String getStatusName() {
    return statusName;
  }

  public String getFdStartDateTime() {
    return fdStartDateTime;
  }

  public String getFdFinishDateTime() {
    return fdFinishDateTime;
  }

  public String getEmceeLoginName() {
    return emceeLoginName;
  }

  public int getFdStartQuanShiFlag() {
    return fdStartQuanShiFlag;
  }
}
