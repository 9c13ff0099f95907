package com.branoro.widget.sidebar;

import java.io.Serializable;

/**
 * A name with its pinyin and index letter, ordered by PinyinComparator and indexed by the Sidebar.
 */
public class SortModel implements Serializable {

	private String name;
	private String pinyin;
	private String letters;
	private int num;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getLetters() {
		return letters;
	}

	public void setLetters(String letters) {
		this.letters = letters;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}
}
