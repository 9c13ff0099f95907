package com.branoro.rest.request;

/**
 * Looks up the folder of an IM group (byImName, key = the group's name), or the IM group of a
 * folder (key = the folder's fid).
 */
public class SearchGroupRequest {

    private String mideatest_sso_token;
    private boolean byImName;
    private String key;

    public SearchGroupRequest(boolean byImName, String key) {
        this.byImName = byImName;
        this.key = key;
    }

    public void setMideatest_sso_token(String mideatest_sso_token) {
        this.mideatest_sso_token = mideatest_sso_token;
    }
}
