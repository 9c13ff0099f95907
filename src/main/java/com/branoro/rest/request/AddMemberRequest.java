/*
 * Member-add body for one group chat: each setter fills one field, and any field never set stays
 * null.
 */
package com.branoro.rest.request;

import java.util.List;

/**
 * Adds members to the group chat group@server.
 */
public class AddMemberRequest extends BaseRequest {

    private String group;
    private String server;
    private List<Member> members;

    public void setGroup(String group) {
        this.group = group;
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Keeps the caller's list itself.
     */
    public void setMembers(List<Member> members) {
        this.members = members;
    }
}
