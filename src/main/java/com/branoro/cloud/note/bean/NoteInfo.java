/*
 * Holds one note row (database id, account, local and remote paths, note type and transfer state),
 * set directly or read from a cursor.
 */
package com.branoro.cloud.note.bean;

import android.database.Cursor;

public class NoteInfo {

	public long id;
	public String account;
	public String lpath;
	public String rpath;
	public String notetype;
	public int transtate;

	public NoteInfo() {

	}

	/**
	 * Reads the cursor's current row by column name; a null cursor leaves every field at its
	 * default.
	 */
	public NoteInfo(Cursor cr) {
		if (cr != null) {
			this.id = cr.getLong(cr.getColumnIndex("_id"));
			this.account = cr.getString(cr.getColumnIndex("account"));
			this.lpath = cr.getString(cr.getColumnIndex("lpath"));
			this.rpath = cr.getString(cr.getColumnIndex("rpath"));
			this.notetype = cr.getString(cr.getColumnIndex("notetype"));
			this.transtate = cr.getInt(cr.getColumnIndex("transtate"));
		}

	}
}
