/*
 * Feedback body filled field by field through its setters; nothing is validated or defaulted, so a
 * field never set stays null.
 */
package com.branoro.rest.request;

/**
 * A user's feedback comment, with the picked quick option (null when none) and the device it came
 * from.
 */
public class FeedbackRequest extends BaseRequest {

    private String appKey;
    private String userName;
    private String osName;
    private String osVersion;
    private String appVersion;
    private String facilityId;
    private String facilityName;
    /**
     * Leave unset or pass null when no quick option applies; content holds the typed comment
     * either way.
     */
    private String quickId;
    private String content;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setFacilityId(String facilityId) {
        this.facilityId = facilityId;
    }

    public void setFacilityName(String facilityName) {
        this.facilityName = facilityName;
    }

    public void setQuickId(String quickId) {
        this.quickId = quickId;
    }

    /**
     * The text is stored as given, without trimming or length checks.
     */
    public void setContent(String content) {
        this.content = content;
    }
}
