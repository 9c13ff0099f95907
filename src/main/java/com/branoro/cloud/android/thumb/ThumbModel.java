/*
 * Maps rows of the thumbnail table, keyed by file id, which hold the cached thumbnail's path,
 * sha1, owning account and access counts, using AbsData's typed column sets. getThumb loads the
 * row for a file id, or builds a new unsaved model carrying only that id. updatePath and
 * updateAccess change fields in memory, and the caller persists them. BUILDER supplies the table
 * schema, and cleanByAccount deletes an account's rows through the content resolver.
 */
package com.branoro.cloud.android.thumb;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.drasalio.android.utils.SQLUtility;

import com.branoro.cloud.android.AbsData;
import com.branoro.cloud.android.DrasalioProvider;
import com.branoro.cloud.android.utils.DatabaseHelper;

import java.util.HashSet;

public class ThumbModel extends AbsData {
	public static final String DATABASE = "scthumb.db";
	
	public static final int DATABASE_VERSION = 1;
	
	public static final String TABLE_NAME = "sc_thumb";
	
	public static final String CONTENT_NAME = "thumb";
	
	static final String FID = "fid";
	
	static final String SHA1 = "sha1";
	
	static final String PATH = "path";
	
	static final String ACCESS_TIME = "access_time";
	
	static final String ACCESS_NUM = "access_num";

	static final String ACCOUNT = "account";
	
	private static Uri sContentUri = null;
	
	/**
	 * These sets tell AbsData which type to use for each column when reading cursors and values,
	 * so every column must sit in the set that matches its SQL type.
	 */
	private static final HashSet<String> COLUMNS_INT = new HashSet<String>(); 
	
	private static final HashSet<String> COLUMNS_STR = new HashSet<String>(); 
	
	private static final HashSet<String> COLUMNS_LONG = new HashSet<String>(); 
	
	private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>(); 
	
	/**
	 * Selection on fid, built once and used with the file id as its single argument.
	 */
	private static final String WHERE = SQLUtility.getSelection(FID);
	
	
	static {
		COLUMNS_INT.add(_ID);
		COLUMNS_LONG.add(FID);
		COLUMNS_STR.add(SHA1);
		COLUMNS_STR.add(PATH);
		COLUMNS_LONG.add(ACCESS_TIME);
		COLUMNS_INT.add(ACCESS_NUM);
		// The account is stored as the int hash of its name, so it belongs with the int columns.
		COLUMNS_INT.add(ACCOUNT);
	}
	
	/**
	 * Used only by getThumb, for a file id that has no row yet.
	 */
	private ThumbModel(long fileId) {
		super(false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
		setLong(FID, fileId);
	}
	
	public ThumbModel(Cursor cursor) {
		super(cursor, false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
	}
	
	@Override
	protected Uri getBaseUri() {
		return getContentUri();
	}
	
	/**
	 * Built on first use from the parent provider's content URI with CONTENT_NAME appended, then
	 * reused.
	 */
	static Uri getContentUri() {
		if(sContentUri == null) {
			sContentUri = Uri.withAppendedPath(DrasalioProvider.getContentUri(), CONTENT_NAME);
		}
		return sContentUri;
	}
	
	void updatePath(String account, String path) {
		// A null account maps to 0. cleanByAccount uses the same mapping, so cleaning with null
		// finds rows saved for a null account.
		setInt(ACCOUNT, account != null ? account.hashCode() : 0);
		setString(PATH, path);
	}
	
	void updateAccess() {
		// Adds one access and stamps the time in seconds; for example, 1,700,000,000,123 ms
		// becomes 1,700,000,000.
		setInt(ACCESS_NUM, getInt(ACCESS_NUM) + 1);
		setLong(ACCESS_TIME, System.currentTimeMillis() / 1000);
	}
	
	static void cleanByAccount(ContentResolver resolver, String account) {
		// The argument is the string form of the same hash that updatePath stores.
		resolver.delete(getContentUri(), SQLUtility.getSelection(ACCOUNT), 
				new String[] {String.valueOf(account != null ? account.hashCode() : 0)});
	}
	
	public final static DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {
		@Override
		public void createTable(Context context,
				SQLiteDatabase db) {
			StringBuilder args = new StringBuilder();
			args.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			// fid has no unique constraint, so getThumb reads only the first row the query
			// returns.
			args.append(FID).append(" LONG NOT NULL, ");
			args.append(SHA1).append(" TEXT , ");
			args.append(PATH).append(" TEXT, ");
			args.append(ACCOUNT).append(" INTEGER, ");
			args.append(ACCESS_TIME).append(" LONG, ");
			args.append(ACCESS_NUM).append(" INTEGER DEFAULT 0");
			
			SQLUtility.createTable(db, TABLE_NAME, args.toString());
		}
	};

	public static ThumbModel getThumb(ContentResolver resolver, long fid) {
		ThumbModel model = null;
		// A negative id returns null without querying.
		if(fid >= 0) {
			Cursor cursor = null;
			try {
				cursor = resolver.query(getContentUri(), null, WHERE, new String[] {fid + ""}, null);
				// Any exception here, including one from a null cursor, is printed and leaves
				// model null.
				if(cursor.moveToFirst()) {
					model = new ThumbModel(cursor);
				}
				else {
					// When no row exists, the returned model has only fid set and is not yet
					// stored.
					model = new ThumbModel(fid);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				if(cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		return model;
	}
}
