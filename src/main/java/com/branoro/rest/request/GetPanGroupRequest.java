package com.branoro.rest.request;

/**
 * Asks for the company's shared cloud group.
 */
public class GetPanGroupRequest {

    private String mideatest_sso_token;

    public void setMideatest_sso_token(String mideatest_sso_token) {
        this.mideatest_sso_token = mideatest_sso_token;
    }
}
