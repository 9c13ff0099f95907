/*
 * A read-only holder: the shown code has no setters or constructors, so content and the three
 * strings inside Content are filled from outside, and the getters return them unchanged.
 */
package com.branoro.rest.result;

/**
 * Extra directory numbers and the office address of a user.
 */
public class UserDetailResult extends BaseResult {

  private Content content;

  public Content getContent() {
    return content;
  }

  public static class Content {
    private String insideCornet;
    private String mideaCornet;
    private String address;

    public String getInsideCornet() {
      return insideCornet;
    }

    public String getMideaCornet() {
      return mideaCornet;
    }

    public String getAddress() {
      return address;
    }
  }
}
