package com.branoro.rest.result;

/**
 * Reply of the group-message assistant to a recorded message. code 1 means success.
 */
public class RecordMsgResult {

  private int code;

  public int getCode() {
    return code;
  }
}
