package com.branoro.rest.request;

/**
 * Makes the cloud folder of an IM group: name is the group's title, imGroupName its id (the
 * local part of its jid).
 */
public class CreateIMGroupRequest {

    private String mideatest_sso_token;
    private String name;
    private String imGroupName;

    public CreateIMGroupRequest(String token, String name, String imGroupName) {
        this.mideatest_sso_token = token;
        this.name = name;
        this.imGroupName = imGroupName;
    }

    public void setMideatest_sso_token(String mideatest_sso_token) {
        this.mideatest_sso_token = mideatest_sso_token;
    }
}
