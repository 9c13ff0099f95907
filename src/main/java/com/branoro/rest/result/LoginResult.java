package com.branoro.rest.result;

import com.branoro.model.UserInfo;

/**
 * Login reply. The client methods declare LoginResult<LoginResult.Content>, so Gson builds the
 * content as Content.
 */
public class LoginResult<T extends LoginResult.BaseContent> extends BaseResult {

  private T content;

  public T getContent() {
    return content;
  }

  /**
   * The session the server opened: session key, web cookie, SSO token and role tags. accessToken
   * and secretKey are only sent when the request asked for a device key (keygen).
   */
  public static class BaseContent {
    private String sessionKey;
    private String cookie;
    private String ssoToken;
    private String rolesTag;
    private String accessToken;
    private String secretKey;

    public String getSessionKey() {
      return sessionKey;
    }

    public String getCookie() {
      return cookie;
    }

    public String getSsoToken() {
      return ssoToken;
    }

    public String getRolesTag() {
      return rolesTag;
    }

    public String getAccessToken() {
      return accessToken;
    }

    public String getSecretKey() {
      return secretKey;
    }
  }

  public static class Content extends BaseContent {
    private UserInfo userInfo;

    public UserInfo getUserInfo() {
      return userInfo;
    }
  }
}
