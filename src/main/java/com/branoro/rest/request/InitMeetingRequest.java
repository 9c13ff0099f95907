/*
 * Plain bean holding every field of a new meeting, read and written through paired getters and
 * setters with no checks or conversion. Start and finish are split into separate date and time
 * strings, so the caller composes them. Nothing here compares them, so a finish before the start
 * passes through unchanged. The two booleans and two ints default to false and 0 until set.
 */
package com.branoro.rest.request;

/**
 * The fields of a new meeting, as MeetingBean hands them to MeetingRestClient.initMeeting. Dates are
 * "yyyy-MM-dd", times "HH:mm"; attendees are uids each followed by ";"; the remind values are hours.
 */
public class InitMeetingRequest {

    private String docSubject;
    private String fdOtherHoldPlace;
    private String fdStartDate;
    /**
     * Hour and minute text such as "09:30"; with equal dates, start "09:30" and finish "10:30"
     * span one hour. The string is not parsed here.
     */
    private String fdStartTime;
    private String fdFinishDate;
    private String fdFinishTime;
    private String loginName;
    private String fdEmcee;
    private boolean fdQuanShiMeetingFlag;
    /**
     * Two attendees u1 and u2 give "u1;u2;", so the last entry is also followed by ";".
     */
    private String fdKmMeetingMainAttendPerson;
    private String fdOtherAttendPerson;
    private String fdKmMeetingMainCopyPerson;
    private String docContent;
    /**
     * When false, the two remind hour values below are still carried as set; nothing here clears
     * them.
     */
    private boolean fdIsRemind;
    /**
     * Defaults to 0; negative or large values are kept as given. For example,
     * setFdBeforeStartTimeRemind(2) stores 2, which is read back as 2 hours.
     */
    private int fdBeforeStartTimeRemind;
    /**
     * Defaults to 0 like the one above and is kept as given.
     */
    private int fdRemindDistanceTime;
    private String fdNotifyType;
    /**
     * A free string stored as given; nothing here restricts its values.
     */
    private String method;

    /**
     * Each getter returns the stored reference or value unchanged, so a field never set reads back
     * as null, false or 0.
     */
    public String getDocSubject() {
        return docSubject;
    }

    public void setDocSubject(String docSubject) {
        this.docSubject = docSubject;
    }

    public String getFdOtherHoldPlace() {
        return fdOtherHoldPlace;
    }

    public void setFdOtherHoldPlace(String fdOtherHoldPlace) {
        this.fdOtherHoldPlace = fdOtherHoldPlace;
    }

    public String getFdStartDate() {
        return fdStartDate;
    }

    public void setFdStartDate(String fdStartDate) {
        this.fdStartDate = fdStartDate;
    }

    public String getFdStartTime() {
        return fdStartTime;
    }

    public void setFdStartTime(String fdStartTime) {
        this.fdStartTime = fdStartTime;
    }

    public String getFdFinishDate() {
        return fdFinishDate;
    }

    public void setFdFinishDate(String fdFinishDate) {
        this.fdFinishDate = fdFinishDate;
    }

    public String getFdFinishTime() {
        return fdFinishTime;
    }

    public void setFdFinishTime(String fdFinishTime) {
        this.fdFinishTime = fdFinishTime;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getFdEmcee() {
        return fdEmcee;
    }

    public void setFdEmcee(String fdEmcee) {
        this.fdEmcee = fdEmcee;
    }

    public boolean isFdQuanShiMeetingFlag() {
        return fdQuanShiMeetingFlag;
    }

    public void setFdQuanShiMeetingFlag(boolean fdQuanShiMeetingFlag) {
        this.fdQuanShiMeetingFlag = fdQuanShiMeetingFlag;
    }

    public String getFdKmMeetingMainAttendPerson() {
        return fdKmMeetingMainAttendPerson;
    }

    public void setFdKmMeetingMainAttendPerson(String fdKmMeetingMainAttendPerson) {
        this.fdKmMeetingMainAttendPerson = fdKmMeetingMainAttendPerson;
    }

    public String getFdOtherAttendPerson() {
        return fdOtherAttendPerson;
    }

    public void setFdOtherAttendPerson(String fdOtherAttendPerson) {
        this.fdOtherAttendPerson = fdOtherAttendPerson;
    }

    public String getFdKmMeetingMainCopyPerson() {
        return fdKmMeetingMainCopyPerson;
    }

    public void setFdKmMeetingMainCopyPerson(String fdKmMeetingMainCopyPerson) {
        this.fdKmMeetingMainCopyPerson = fdKmMeetingMainCopyPerson;
    }

    public String getDocContent() {
        return docContent;
    }

    public void setDocContent(String docContent) {
        this.docContent = docContent;
    }

    public boolean isFdIsRemind() {
        return fdIsRemind;
    }

    public void setFdIsRemind(boolean fdIsRemind) {
        this.fdIsRemind = fdIsRemind;
    }

    public int getFdBeforeStartTimeRemind() {
        return fdBeforeStartTimeRemind;
    }

    public void setFdBeforeStartTimeRemind(int fdBeforeStartTimeRemind) {
        this.fdBeforeStartTimeRemind = fdBeforeStartTimeRemind;
    }

    public int getFdRemindDistanceTime() {
        return fdRemindDistanceTime;
    }

    public void setFdRemindDistanceTime(int fdRemindDistanceTime) {
        this.fdRemindDistanceTime = fdRemindDistanceTime;
    }

    public String getFdNotifyType() {
        return fdNotifyType;
    }

    public void setFdNotifyType(String fdNotifyType) {
        this.fdNotifyType = fdNotifyType;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
