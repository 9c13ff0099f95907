/*
 * A MergeCursor that carries two row positions given at construction: the group cursor's first
 * row, which the adapter uses to resolve the group name column, and the main group row, which the
 * adapter hides. isGroupCursor tells sub-cursors apart by column count.
 */
package com.branoro.cloud.android.filebrowser.activity;

import android.database.Cursor;
import android.database.MergeCursor;

public class FileMergeCursor extends MergeCursor {

	private int mGidPos = 0;
	
	private int mMainGroupPos = -1;
	
	public FileMergeCursor(Cursor[] cursors,int pos,int mMainGroupPos) {
		super(cursors);
		mGidPos = pos;
		this.mMainGroupPos = mMainGroupPos;
	}
	
	public int getGidPos(){
	      return mGidPos;
	}
	
	public int getMainGroupPos(){
	      return mMainGroupPos;
	}
	
	
	// 群组游标的列数为5
	public boolean isGroupCursor(){
		return getColumnCount()==5;
	}

}
