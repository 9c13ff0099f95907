package com.branoro.widget.sidebar;

import java.io.Serializable;

/**
 * A phone-book entry: its number with the SortModel used to order it.
 */
public class ContactSortModel implements Serializable {

	private String number;
	private SortModel sortModel;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public SortModel getSortModel() {
		return sortModel;
	}

	public void setSortModel(SortModel sortModel) {
		this.sortModel = sortModel;
	}
}
