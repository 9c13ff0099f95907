package com.branoro.rest.result;

import com.google.gson.JsonElement;

/**
 * One service-account reply item. type is "text" (result {"text":...}), "news" (result is one rich
 * text object) or "mult" (result is an array of rich texts), so result stays a raw JSON element.
 */
public class ServiceContentResult {

  private String type;
  private JsonElement result;

  public String getType() {
    return type;
  }

  public JsonElement getResult() {
    return result;
  }
}
