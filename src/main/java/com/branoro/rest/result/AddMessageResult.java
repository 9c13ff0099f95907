package com.branoro.rest.result;

/**
 * The id the server gave a recorded @-mention message.
 */
public class AddMessageResult extends BaseResult {

  private Content content;

  public Content getContent() {
    return content;
  }

  public static class Content {
    private String id;

    public String getId() {
      return id;
    }
  }
}
