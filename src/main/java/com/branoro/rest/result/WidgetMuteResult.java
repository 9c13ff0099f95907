package com.branoro.rest.result;

/**
 * The identifiers of the modules whose messages the user has muted.
 */
public class WidgetMuteResult extends BaseResult {

  private String[] content;

  public String[] getContent() {
    return content;
  }
}
