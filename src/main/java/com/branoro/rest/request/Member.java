package com.branoro.rest.request;

/**
 * A group member to add: the user's jid and its affiliation (e.g. "member").
 */
public class Member {

    private String jid;
    private String affiliation;

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setAffiliation(String affiliation) {
        this.affiliation = affiliation;
    }
}
