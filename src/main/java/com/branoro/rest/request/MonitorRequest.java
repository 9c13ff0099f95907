/*
 * Module open and close report body, filled field by field through setters; fields never set stay
 * null.
 */
package com.branoro.rest.request;

/**
 * Reports that the user opened (action "login") or left (action "logout") a module.
 */
public class MonitorRequest extends BaseRequest {

    private String username;
    private String identifier;
    private String widgetVersion;
    private String appKey;
    private String appVersion;
    /**
     * Free text; no set of values is enforced.
     */
    private String platform;
    /**
     * Takes "login" when the module is opened and "logout" when it is left; the string is not
     * checked here, so any other value is stored as is.
     */
    private String action;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setWidgetVersion(String widgetVersion) {
        this.widgetVersion = widgetVersion;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
