package com.branoro.rest.request;

/**
 * Changes the user's module mute list: the identifiers in on are muted, those in off unmuted.
 * Either may be null.
 */
public class WidgetPostSettingRequest extends BaseRequest {

    private String username;
    private String appKey;
    private String[] on;
    private String[] off;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setOn(String[] on) {
        this.on = on;
    }

    public void setOff(String[] off) {
        this.off = off;
    }
}
