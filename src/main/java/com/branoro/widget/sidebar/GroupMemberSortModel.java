/*
 * Pairs an RyGroupChat.Member with the SortModel used to place that member in a sorted list,
 * through plain getters and setters with no checks.
 */
package com.branoro.widget.sidebar;

import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;

public class GroupMemberSortModel{
	
	private RyGroupChat.Member member;
	private SortModel sortModel;
	
	public RyGroupChat.Member getMember() {
		return member;
	}
	public void setMember(RyGroupChat.Member member) {
		this.member = member;
	}
	public SortModel getSortModel() {
		return sortModel;
	}
	public void setSortModel(SortModel sortModel) {
		this.sortModel = sortModel;
	}



}
