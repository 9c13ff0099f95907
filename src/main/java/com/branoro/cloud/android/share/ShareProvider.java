/*
 * Sub-provider under DrasalioProvider that serves the share table from its own database file.
 * registerMatch must run before registerSQLiteOpenHelper: it adds "share" and "share/#" to the
 * shared UriMatcher with codes offset by the parent's base code and records how they map to the
 * local SHARE and SHARE_ID constants, and registerSQLiteOpenHelper then gives one DatabaseHelper
 * to every recorded code. The query, insert, update, delete and getType methods translate the
 * global code back through mMatchMap, and the table methods pick the table from mTableMap, narrow
 * single-item URIs by _id and notify observers when rows change.
 */
package com.branoro.cloud.android.share;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.drasalio.android.log.Log;
import cn.drasalio.android.utils.SQLUtility;

import com.branoro.cloud.android.AbsSubProvider;
import com.branoro.cloud.android.DrasalioProvider;
import com.branoro.cloud.android.utils.DatabaseHelper;
import com.branoro.cloud.android.utils.InsertIgnoreHelper;

public class ShareProvider extends AbsSubProvider<DrasalioProvider> {
	 private static final int DB_VERSION = 11;
	 private static final String LOG_TAG = "ShareProvider"; 
	 private static final String DATABASE = "scshare.db";
	 /**
	  * mMatchMap maps global matcher codes to SHARE or SHARE_ID; mTableMap maps those local codes
	  * to a table name.
	  */
	 private final SparseIntArray mMatchMap = new SparseIntArray();
	 private final SparseArray<String> mTableMap = new SparseArray<String>();
	 private final static int SHARE = 1;
	 private final static int SHARE_ID = 2;
	 private DatabaseHelper mOpenHelper;
	public ShareProvider(DrasalioProvider parent, String authority) {
		super(parent, authority);
		mTableMap.put(SHARE, ShareModel.TABLE_NAME);
		mTableMap.put(SHARE_ID, ShareModel.TABLE_NAME);		
	}
	@Override
	protected void registerSQLiteOpenHelper(SparseArray<SQLiteOpenHelper> outHelpers) {
		 if(mOpenHelper == null) {
			 // The helper is created once and reused until shutdown closes it and clears the
			 // field.
			 mOpenHelper = new DatabaseHelper(mContext, DATABASE, DB_VERSION, ShareModel.BUILDER);
		 }
		 // Iterates the codes recorded by registerMatch; called before it, no helper would be
		 // registered.
		 final int N = mMatchMap.size();
		 for(int i = 0; i < N; ++i) {
			 final int k = mMatchMap.keyAt(i);
			 outHelpers.put(k, mOpenHelper);
		 }
	}
	@Override
	protected void shutdown() {
		if(mOpenHelper != null) {
			mOpenHelper.close();
			mOpenHelper = null;
		}
	}
	
	@Override
	public Cursor query(SQLiteDatabase db, int match, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Converts the global code to SHARE or SHARE_ID; SparseIntArray.get returns 0 for an
		// unregistered code.
		match = mMatchMap.get(match);		
		Cursor c = null;		
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String tbl = mTableMap.get(match);
		if(tbl != null) {
	        qb.setTables(tbl);
		}
        switch(match) {
        // SHARE_ID adds an _id filter and falls through into SHARE, so a URI ending in /7 runs the
        // same query with _id=7 combined with any caller selection.
        case SHARE_ID:
        {
        	long id = ContentUris.parseId(uri);
        	selection = SQLUtility.and("_id=" + id, selection);
        }
        case SHARE:
			c = qb.query(
					db,
					projection,
					selection,
					selectionArgs,
					null,
					null,
					sortOrder);
        	break;        	
        }
        // Ties the cursor to this URI so the notifyChange calls in insert, update and delete let
        // it be refreshed.
        c.setNotificationUri(mResolver, uri);
        return c;
	}

	@Override
	public Uri insert(SQLiteDatabase db, int match, Uri uri,
			ContentValues values) {
		match = mMatchMap.get(match);
		final String tbl = mTableMap.get(match);
		Uri newUri = null;
		long id;
		switch(match) {
		// Only the collection URI accepts inserts. SQLiteDatabase.insert returns -1 on failure,
		// which leaves newUri null with no notification; success returns the URI with the new id
		// appended.
		case SHARE:		
			id = db.insert(tbl, null, values);
			if(id > 0) {
				mResolver.notifyChange(uri, null, false);
				newUri = ContentUris.withAppendedId(uri, id);				
			}
			return newUri;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}	
	}
	@Override
	public int update(SQLiteDatabase db, int match, Uri uri,
			ContentValues values, String selection, String[] selectionArgs) {
		match = mMatchMap.get(match);
		final String tbl = mTableMap.get(match);
		switch(match) {
		// Same fall-through as in query: a single-item URI only adds the _id filter before the
		// shared update below.
		case SHARE_ID:
		{
			long id = ContentUris.parseId(uri);
			selection = SQLUtility.and("_id=" + id, selection);
		}
		case SHARE:
			break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		int r = db.update(tbl, values, selection, selectionArgs);
		if(r > 0 ) {
			mResolver.notifyChange(uri, null);
		}
		return r;
	}
	/**
	 * Ignores match and writes every row to the share table through InsertIgnoreHelper.replace in
	 * one transaction, counting rows with a non-negative id. An SQLException skips
	 * setTransactionSuccessful, so endTransaction rolls the whole batch back, the count becomes 0
	 * and no notification is sent.
	 */
	@Override
	public int bulkInsert(SQLiteDatabase db, int match, Uri uri, ContentValues[] values_array) {
		int cnt = 0;
		db.beginTransaction();
		try {	
			final InsertIgnoreHelper iih = new InsertIgnoreHelper(db, ShareModel.TABLE_NAME);
			final int n = values_array.length;
			for (int i = 0; i < n; i++) {
				ContentValues values = values_array[i];				
				long rowId = iih.replace(values);
				if (rowId >= 0) {					
					cnt++;					
				}
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			cnt = 0;
			Log.e(LOG_TAG, "bulkInsert", e);
		} finally {
			db.endTransaction();
		}		
		if (cnt > 0) {
			mResolver.notifyChange(uri, null, false);
		}
		return cnt;
	}
	@Override
	public int delete(SQLiteDatabase db, int match, Uri uri, String selection, String[] selectionArgs) {
		match = mMatchMap.get(match);
		final String tbl = mTableMap.get(match);
		switch(match) {
		// Same fall-through: a single-item URI only narrows the delete by _id.
		case SHARE_ID:
		{
			long id = ContentUris.parseId(uri);
			selection = SQLUtility.and("_id=" + id, selection);
		}
		case SHARE:
			break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		int r = db.delete(tbl, selection, selectionArgs);
		if(r > 0 ) {
			mResolver.notifyChange(uri, null, false);
		}
		return r;
	}

	/**
	 * Example: with a base code of 40, 40 maps to SHARE for "share" and 41 to SHARE_ID for
	 * "share/#"; returns 2, the number of codes used.
	 */
	@Override
	protected int registerMatch(UriMatcher matcher, int code) {
		final String auth = this.mAuthority;
		int c = 0;
		mMatchMap.put(c + code, SHARE);
		matcher.addURI(auth, "share", c + code);
		c++;
		mMatchMap.put(c + code, SHARE_ID);
		matcher.addURI(auth, "share/#", c + code);		
		return c + 1;
	}
	@Override
	public String getType(Uri uri, int match) {
		match = mMatchMap.get(match);
		String mime_type = null;
        switch(match) {
            case SHARE:
            	mime_type = "vnd.android.cursor.dir/" + mAuthority +".share";
                break;
            case SHARE_ID:
            	mime_type ="vnd.android.cursor.item/" +mAuthority +".share";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return mime_type;
	}

}
