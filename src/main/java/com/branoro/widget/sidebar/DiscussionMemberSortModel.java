/*
 * Holds a discussion member's jid string together with the SortModel that places that member in a
 * sorted list.
 */
package com.branoro.widget.sidebar;

public class DiscussionMemberSortModel{
	
	private String jid;
	private SortModel sortModel;
	
	public String getJid() {
		return jid;
	}
	public void setJid(String jid) {
		this.jid = jid;
	}
	public SortModel getSortModel() {
		return sortModel;
	}
	public void setSortModel(SortModel sortModel) {
		this.sortModel = sortModel;
	}



}
