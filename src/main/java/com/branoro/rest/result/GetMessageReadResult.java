package com.branoro.rest.result;

/**
 * How many of the mentioned users there are and how many have read the message.
 */
public class GetMessageReadResult extends BaseResult {

  private Content content;

  public Content getContent() {
    return content;
  }

  public static class Content {
    private int totalCount;
    private int readCount;

    public int getTotalCount() {
      return totalCount;
    }

    public int getReadCount() {
      return readCount;
    }
  }
}
