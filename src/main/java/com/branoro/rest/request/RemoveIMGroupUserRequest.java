package com.branoro.rest.request;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes users' (by uid) access to an IM group's cloud folder away.
 */
public class RemoveIMGroupUserRequest {

    private String mideatest_sso_token;
    private String imGroupName;
    private List<String> users = new ArrayList<String>();

    public RemoveIMGroupUserRequest(String imGroupName) {
        this.imGroupName = imGroupName;
    }

    public void addUser(String uid) {
        users.add(uid);
    }

    public void setMideatest_sso_token(String mideatest_sso_token) {
        this.mideatest_sso_token = mideatest_sso_token;
    }
}
