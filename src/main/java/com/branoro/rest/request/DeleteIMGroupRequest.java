package com.branoro.rest.request;

/**
 * Removes the cloud folder of an IM group.
 */
public class DeleteIMGroupRequest {

    private String mideatest_sso_token;
    private String imGroupName;

    public DeleteIMGroupRequest(String imGroupName) {
        this.imGroupName = imGroupName;
    }

    public void setMideatest_sso_token(String mideatest_sso_token) {
        this.mideatest_sso_token = mideatest_sso_token;
    }
}
