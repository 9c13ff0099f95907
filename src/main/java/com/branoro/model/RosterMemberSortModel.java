/*
 * Serializable pair of a jid string and a SortModel, reached only through getters and setters and
 * holding no logic of its own.
 */
package com.branoro.model;

import com.branoro.widget.sidebar.SortModel;

import java.io.Serializable;

public class RosterMemberSortModel implements Serializable {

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
