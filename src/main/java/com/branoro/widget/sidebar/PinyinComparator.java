/*
 * Orders SortModel entries by their pinyin string and puts every entry whose letters are "#" after
 * all other entries.
 */
package com.branoro.widget.sidebar;

import java.util.Comparator;

public class PinyinComparator implements Comparator<SortModel> {

	public int compare(SortModel o1, SortModel o2) {
		String s1=o1.getLetters(), s2=o2.getLetters();
		// Two "#" entries compare equal, so their pinyin is never compared.
		if (s1.equals("#")) {
			return "#".equals(s2) ? 0 : 1;
		}
		else if("#".equals(s2)){
			return -1;
		}
		return o1.getPinyin().compareTo(o2.getPinyin());
	}

}
