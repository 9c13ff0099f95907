/*
 * Converts list positions to section indices and section indices back to list positions.
 */
package com.branoro.widget.sidebar;

public interface SectionIndex {
	public int getSectionByPosition(int position);
	public int getPositionBySection(int section);
}
