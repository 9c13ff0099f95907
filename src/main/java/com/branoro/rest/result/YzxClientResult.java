/*
 * Content pairs a client number with its password; only getters are shown, so both values are
 * filled from outside and read back unchanged.
 */
package com.branoro.rest.result;

/**
 * The voice-call (Yunzhixun) client account of the user.
 */
public class YzxClientResult extends BaseResult {

  private Content content;

  public Content getContent() {
    return content;
  }

  public static class Content {
    private String clientNumber;
    private String clientPwd;

    public String getClientNumber() {
      return clientNumber;
    }

    public String getClientPwd() {
      return clientPwd;
    }
  }
}
