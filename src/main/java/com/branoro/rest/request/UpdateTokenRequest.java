package com.branoro.rest.request;

/**
 * Token refresh with the user's credentials; password is DES-encrypted with the app key.
 */
public class UpdateTokenRequest extends BaseRequest {

    private String appKey;
    private String username;
    private String password;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
