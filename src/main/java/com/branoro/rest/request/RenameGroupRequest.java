package com.branoro.rest.request;

/**
 * Renames the cloud folder (fid) of an IM group.
 */
public class RenameGroupRequest {

    private String mideatest_sso_token;
    private long fid;
    private String name;

    public RenameGroupRequest(long fid, String name) {
        this.fid = fid;
        this.name = name;
    }

    public void setMideatest_sso_token(String mideatest_sso_token) {
        this.mideatest_sso_token = mideatest_sso_token;
    }
}
