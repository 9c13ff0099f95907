package com.branoro.rest.result;

/**
 * A refreshed web cookie and SSO token for the current session.
 */
public class UpdateTokenResult extends BaseResult {

  private Content content;

  public Content getContent() {
    return content;
  }

  public static class Content {
    private String cookie;
    private String ssoToken;

    public String getCookie() {
      return cookie;
    }

    public String getSsoToken() {
      return ssoToken;
    }
  }
}
