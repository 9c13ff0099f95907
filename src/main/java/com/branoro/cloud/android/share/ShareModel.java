/*
 * Maps share rows between ShareItem objects, the sc_share SQLite table and a content URI under
 * DrasalioProvider. Column names are grouped into type sets that are handed to the AbsData
 * constructors, so the base class knows how to read each column from a Cursor or store it when
 * built from an item. The item constructor and update copy the same twelve fields, storing the
 * auth object as its JSON dump. BUILDER gives DatabaseHelper the table schema.
 */
package com.branoro.cloud.android.share;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.drasalio.android.utils.SQLUtility;

import com.branoro.cloud.android.AbsData;
import com.branoro.cloud.android.DrasalioProvider;
import com.branoro.cloud.android.utils.DatabaseHelper;
import com.branoro.cloud.client.model.ShareItem;

import java.util.HashSet;

class ShareModel extends AbsData {
	//table name
	static final String TABLE_NAME = "sc_share";
	final public static String CONTENT_NAME = "share";
	//db column names
	public static final String UID= "uid";
	public static final String GID = "gid";
	public static final String FID = "fid";
	public static final String PARENT = "parent";
	public static final String SHAREID = "shareId";
	public static final String NAME = "name";
	public static final String AUTH = "auth";
	public static final String DLCNT = "dlCnt";
	public static final String VIEWCNT = "viewCnt";
	public static final String SAVECNT = "saveCnt";
	public static final String PREVIEWONLY = "previewOnly";
	public static final String CTIME = "ctime";
	//internal
	protected final static HashSet<String> COLUMNS_INT = new HashSet<String>();
	protected final static HashSet<String> COLUMNS_LONG = new HashSet<String>();
	protected final static HashSet<String> COLUMNS_STR = new HashSet<String>();
	protected final static HashSet<String> COLUMNS_BOOL = new HashSet<String>();
	static {
		COLUMNS_INT.add("_id");
		COLUMNS_LONG.add(UID);
		COLUMNS_LONG.add(GID);
		COLUMNS_LONG.add(FID);
		COLUMNS_LONG.add(PARENT);
		COLUMNS_STR.add(SHAREID);
		COLUMNS_STR.add(NAME);
		COLUMNS_STR.add(AUTH);
		COLUMNS_INT.add(DLCNT);
		COLUMNS_INT.add(VIEWCNT);
		COLUMNS_INT.add(SAVECNT);
		COLUMNS_INT.add(PREVIEWONLY);
		COLUMNS_LONG.add(CTIME);		
	};	
	/**
	 * Built on the first call to getContentUri and reused afterwards.
	 */
	static private Uri sContentUri = null;
	/**
	 * Builds a model from the cursor's current row.
	 */
	public ShareModel(Cursor cur) {
		super(cur, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
	}
	/**
	 * item.auth must not be null, since dump() is called on it to fill the AUTH text column.
	 */
	ShareModel(ContentResolver cr, ShareItem item) {
		super(COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        setLong(UID, item.uid);
        setLong(GID, item.gid);
        setLong(FID, item.fid);
        setLong(PARENT, item.parent);
        setString(SHAREID, item.shareId);
        setString(NAME, item.name);
        setString(AUTH, item.auth.dump());
        setInt(DLCNT, item.dlCnt);
        setInt(VIEWCNT, item.viewCnt);
        setInt(SAVECNT, item.saveCnt);
        setInt(PREVIEWONLY, item.previewOnly);
        setLong(CTIME, item.ctime);
	}
	@Override
	protected Uri getBaseUri() {
		return getContentUri();
	}
	static Uri getContentUri() {
		if(sContentUri == null) {
			sContentUri = Uri.withAppendedPath(DrasalioProvider.getContentUri(), CONTENT_NAME);
		}
		return sContentUri;
	}

	/**
	 * Overwrites all twelve fields with the same mapping as the item constructor; the two must
	 * change together when a column is added.
	 */
	void update(ShareItem item) {
		setLong(UID, item.uid);
        setLong(GID, item.gid);
        setLong(FID, item.fid);
        setLong(PARENT, item.parent);
        setString(SHAREID, item.shareId);
        setString(NAME, item.name);
        setString(AUTH, item.auth.dump());
        setInt(DLCNT, item.dlCnt);
        setInt(VIEWCNT, item.viewCnt);
        setInt(SAVECNT, item.saveCnt);
        setInt(PREVIEWONLY, item.previewOnly);
        setLong(CTIME, item.ctime);
		
	}
	/**
	 * Schema: _id autoincrements; shareId, name, auth and ctime are NOT NULL with no default, so a
	 * row without them is rejected, while the three counters and previewOnly may be null.
	 */
	static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {
		@Override
		public void createTable(Context context, SQLiteDatabase db) {
			StringBuilder sb = new StringBuilder();
			sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");			
			sb.append(UID).append(" LONG NOT NULL DEFAULT 0, ");
			sb.append(GID).append(" LONG NOT NULL DEFAULT 0, ");
			sb.append(FID).append(" LONG NOT NULL DEFAULT 0, ");
			sb.append(PARENT).append(" LONG NOT NULL DEFAULT 0, ");
			sb.append(SHAREID).append(" TEXT NOT NULL, ");
			sb.append(NAME).append(" TEXT NOT NULL, ");
			sb.append(AUTH).append(" TEXT NOT NULL, ");
			sb.append(DLCNT).append(" INTEGER  , ");
			sb.append(SAVECNT).append(" INTEGER  , ");
			sb.append(VIEWCNT).append(" INTEGER  , ");
			sb.append(PREVIEWONLY).append(" INTEGER , ");
			// ctime is the last column, so it has no trailing comma.
			sb.append(CTIME).append(" LONG NOT NULL ");
			
			SQLUtility.createTable(db, TABLE_NAME, sb.toString());
		}	 
	};	
}
