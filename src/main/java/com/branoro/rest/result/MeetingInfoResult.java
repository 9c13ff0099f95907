/*
 * Holds one meeting's details: subject, creator, place, start and finish times as strings,
 * reminder settings, and the attendee, copy-recipient and host lists, each kept as a pair of
 * strings (identifiers and display names). Every getter and setter only reads or assigns its
 * field, with no validation or conversion. Callers must keep each identifier string in step with
 * its names string, because nothing here links them. toString renders the whole object as JSON
 * through Gson, so log output shows every set field at once.
 */
package com.branoro.rest.result;

import com.google.gson.Gson;

public class MeetingInfoResult {
	/**
	 * Free-form string; no set of allowed values is checked here.
	 */
	private String type;
	private String fdId;
	private String docSubject;
	/**
	 * The reminder settings (this one, fdBeforeStartTimeRemind and fdIsRemind) are independent
	 * fields, so a reminder time can be stored while fdIsRemind is false.
	 */
	private String fdRemindDistanceTime;
	private String docCreator;
	/**
	 * Primitive fields such as this one start as false or 0 on a new instance, while the String
	 * fields start as null.
	 */
	private boolean foldPlaceFlag;
	private String fdPlace;
    private String fdKmMeetingMainAttendPerson; //编号
	private String fdKmMeetingMainAttendPersonNames; //姓名
    private String fdOtherAttendPerson;	//其它列席
    private String fdKmMeetingMainCopyPerson; //抄报人编号
    private String fdKmMeetingMainCopyPersonNames; //抄报人姓名
    private String fdEmcee; //主持人编号
    private String fdEmceeNames; //主持人姓名
	private String fdQuanShiLinked;//编号
	private String docContent;//内容
	/**
	 * Kept as an int, while the similarly named fdQuanShiMeetingFlag is a separate boolean;
	 * setting one never changes the other.
	 */
	private int fdStartQuanShiFlag;//是否开启权势会议
	private String otherRemarkDetails;//内容
	private String fdBeforeStartTimeRemind;
	/**
	 * Start and finish times are kept as raw strings and never parsed here, so format and
	 * start-before-finish checks are up to the caller.
	 */
	private String fdStartDateTime;
	private String fdNotifyType;
    private boolean fdQuanShiMeetingFlag;
    private String fdFinishDateTime;
    private boolean fdIsRemind;
    private boolean editflag;
	public String getFdQuanShiLinked() {
		return fdQuanShiLinked;
	}

	public void setFdQuanShiLinked(String fdQuanShiLinked) {
		this.fdQuanShiLinked = fdQuanShiLinked;
	}

	public String getFdKmMeetingMainAttendPerson() {
		return fdKmMeetingMainAttendPerson;
	}

	public void setFdKmMeetingMainAttendPerson(String fdKmMeetingMainAttendPerson) {
		this.fdKmMeetingMainAttendPerson = fdKmMeetingMainAttendPerson;
	}

	public String getFdKmMeetingMainAttendPersonNames() {
		return fdKmMeetingMainAttendPersonNames;
	}

	public void setFdKmMeetingMainAttendPersonNames(
			String fdKmMeetingMainAttendPersonNames) {
		this.fdKmMeetingMainAttendPersonNames = fdKmMeetingMainAttendPersonNames;
	}

	public String getFdOtherAttendPerson() {
		return fdOtherAttendPerson;
	}

	public void setFdOtherAttendPerson(String fdOtherAttendPerson) {
		this.fdOtherAttendPerson = fdOtherAttendPerson;
	}

	public String getFdKmMeetingMainCopyPersonNames() {
		return fdKmMeetingMainCopyPersonNames;
	}

	public void setFdKmMeetingMainCopyPersonNames(
			String fdKmMeetingMainCopyPersonNames) {
		this.fdKmMeetingMainCopyPersonNames = fdKmMeetingMainCopyPersonNames;
	}

	public String getFdKmMeetingMainCopyPerson() {
		return fdKmMeetingMainCopyPerson;
	}

	public void setFdKmMeetingMainCopyPerson(String fdKmMeetingMainCopyPerson) {
		this.fdKmMeetingMainCopyPerson = fdKmMeetingMainCopyPerson;
	}

	/**
	 * Boolean properties use the is-prefixed getter form, so the getter for fdIsRemind reads
	 * isFdIsRemind.
	 */
	public boolean isFdIsRemind() {
		return fdIsRemind;
	}

	public void setFdIsRemind(boolean fdIsRemind) {
		this.fdIsRemind = fdIsRemind;
	}

	public String getFdId() {
		return fdId;
	}

	public void setFdId(String fdId) {
		this.fdId = fdId;
	}


	public String getFdNotifyType() {
		return fdNotifyType;
	}

	public void setFdNotifyType(String fdNotifyType) {
		this.fdNotifyType = fdNotifyType;
	}

	public boolean isFoldPlaceFlag() {
		return foldPlaceFlag;
	}

	public void setFoldPlaceFlag(boolean foldPlaceFlag) {
		this.foldPlaceFlag = foldPlaceFlag;
	}

	public boolean isFdQuanShiMeetingFlag() {
		return fdQuanShiMeetingFlag;
	}

	public void setFdQuanShiMeetingFlag(boolean fdQuanShiMeetingFlag) {
		this.fdQuanShiMeetingFlag = fdQuanShiMeetingFlag;
	}

	public String getFdEmcee() {
		return fdEmcee;
	}

	public void setFdEmcee(String fdEmcee) {
		this.fdEmcee = fdEmcee;
	}

	public String getFdPlace() {
		return fdPlace;
	}

	public void setFdPlace(String fdPlace) {
		this.fdPlace = fdPlace;
	}

	public String getDocContent() {
		return docContent;
	}

	public void setDocContent(String docContent) {
		this.docContent = docContent;
	}

	public String getFdFinishDateTime() {
		return fdFinishDateTime;
	}

	public void setFdFinishDateTime(String fdFinishDateTime) {
		this.fdFinishDateTime = fdFinishDateTime;
	}

	public boolean isEditflag() {
		return editflag;
	}
	public void setEditflag(boolean editflag) {
		this.editflag = editflag;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getFdRemindDistanceTime() {
		return fdRemindDistanceTime;
	}
	public void setFdRemindDistanceTime(String fdRemindDistanceTime) {
		this.fdRemindDistanceTime = fdRemindDistanceTime;
	}
	public int getFdStartQuanShiFlag() {
		return fdStartQuanShiFlag;
	}
	public void setFdStartQuanShiFlag(int fdStartQuanShiFlag) {
		this.fdStartQuanShiFlag = fdStartQuanShiFlag;
	}

	public String getFdStartDateTime() {
		return fdStartDateTime;
	}
	public void setFdStartDateTime(String fdStartDateTime) {
		this.fdStartDateTime = fdStartDateTime;
	}
	public String getFdBeforeStartTimeRemind() {
		return fdBeforeStartTimeRemind;
	}
	public void setFdBeforeStartTimeRemind(String fdBeforeStartTimeRemind) {
		this.fdBeforeStartTimeRemind = fdBeforeStartTimeRemind;
	}
	public String getDocCreator() {
		return docCreator;
	}
	public void setDocCreator(String docCreator) {
		this.docCreator = docCreator;
	}
	public String getFdEmceeNames() {
		return fdEmceeNames;
	}
	public void setFdEmceeNames(String fdEmceeNames) {
		this.fdEmceeNames = fdEmceeNames;
	}
	public String getDocSubject() {
		return docSubject;
	}
	public void setDocSubject(String docSubject) {
		this.docSubject = docSubject;
	}
	public String getOtherRemarkDetails() {
		return otherRemarkDetails;
	}
	public void setOtherRemarkDetails(String otherRemarkDetails) {
		this.otherRemarkDetails = otherRemarkDetails;
	}
	/**
	 * A new Gson is built on each call and serialises every field. By default Gson leaves out null
	 * fields, so unset strings vanish while primitives always appear. For example, an instance
	 * with only docSubject set to "A" prints "docSubject":"A" next to "foldPlaceFlag":false and
	 * "fdStartQuanShiFlag":0.
	 */
	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
