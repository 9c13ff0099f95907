package com.branoro.rest.request;

/**
 * Subscribes the user to, or unsubscribes the user from, the service account sid.
 */
public class SubcriptionRequest extends BaseRequest {

    private String appKey;
    private String username;
    private String sid;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }
}
