package com.branoro.rest.request;

/**
 * One mentioned user (uid) of an @-message and whether the user has read it (0 unread, 1 read).
 */
public class ListConfirm {

    private String user;
    private int read;

    public ListConfirm(String user, int read) {
        this.user = user;
        this.read = read;
    }

    public String getUser() {
        return user;
    }

    public int getRead() {
        return read;
    }
}
