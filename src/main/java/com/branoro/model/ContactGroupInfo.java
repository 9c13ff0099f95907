/*
 * Serializable holder pairing a group name with one contact entry and a member count; it only
 * stores what callers set and has no persistence or logic of its own.
 */
package com.branoro.model;

import com.lannonix.unicorn.xmpp.interfaces.RyContactEntry;

import java.io.Serializable;

public class ContactGroupInfo implements Serializable {

	private String groupName;
	private RyContactEntry contactEntry; // 当前帐号

	/**
	 * Set only through setGroupCount; nothing here keeps it in step with any real list of members.
	 */
	private int groupCount; //当前组人数

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public RyContactEntry getContactEntry() {
		return contactEntry;
	}

	public void setContactEntry(RyContactEntry contactEntry) {
		this.contactEntry = contactEntry;
	}


	public int getGroupCount() {
		return groupCount;
	}

	public void setGroupCount(int groupCount) {
		this.groupCount = groupCount;
	}
}
