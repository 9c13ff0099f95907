/*
 * Serves one SQLite table as a sub-provider under a parent ContentProvider, handling a directory
 * URI and a numeric item URI. The constructor reads the database name, version, table, content
 * path, schema builder and id column from public static fields of a BaseColumns class.
 * registerMatch gives the two URI codes, registerSQLiteOpenHelper maps both codes to one
 * DatabaseHelper, and query, update and delete narrow an item URI to its row id. shutdown closes
 * the helper.
 */
package com.branoro.cloud.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.SparseArray;

import java.lang.reflect.Field;

import cn.drasalio.android.utils.SQLUtility;

import com.branoro.cloud.android.utils.DatabaseHelper;

public class SimpleProvider<T extends ContentProvider> extends AbsSubProvider<T> {
    private final String DATABASE;

    private final int DATABASE_VERSION;

    private final String TABLE_NAME;

    private final String CONTENT_NAME;

    private final DatabaseHelper.DBBuilder BUILDER;

    private final String _ID;

    protected DatabaseHelper mOpenHelper;

    protected int MATCH_DIR;

    protected int MATCH_ITEM;

    /**
     * Each field is read with get(null), so all six must be public static members of cls; getInt
     * also requires DATABASE_VERSION to be an int.
     */
    public SimpleProvider(T mParent, String mAuthority, Class<? extends BaseColumns> cls) {
        super(mParent, mAuthority);
        try {
            Field db = cls.getField("DATABASE");
            DATABASE = (String) db.get(null);
            Field db_ver = cls.getField("DATABASE_VERSION");
            DATABASE_VERSION = db_ver.getInt(null);
            Field table = cls.getField("TABLE_NAME");
            TABLE_NAME = (String) table.get(null);
            Field mBuilder = cls.getField("BUILDER");
            BUILDER = (DatabaseHelper.DBBuilder) mBuilder.get(null);
            Field cname = cls.getField("CONTENT_NAME");
            CONTENT_NAME = (String) cname.get(null);
            Field _id = cls.getField("_ID");
            _ID = (String) _id.get(null);
        } catch (Exception e) {
            // Any lookup, access or cast failure ends up here, so a class missing one field cannot
            // be told apart from one with a field of the wrong type.
            throw new IllegalArgumentException("Target class should define DATABASE, DATABASE_VERSION, TABLE_NAME, BUILDER, CONTENT_NAME & _ID");
        }
    }

    @Override
    protected int registerMatch(UriMatcher matcher, int base) {
        // Takes two consecutive codes starting at base and returns 2 so the caller can move its
        // base on. For example, base 10 gives MATCH_DIR 10 and MATCH_ITEM 11.
        int offset = 0;
        MATCH_DIR = base + (offset++);
        MATCH_ITEM = base + (offset++);

        matcher.addURI(mAuthority, CONTENT_NAME, MATCH_DIR);
        matcher.addURI(mAuthority, CONTENT_NAME + "/#", MATCH_ITEM);
        return offset;
    }

    @Override
    protected void registerSQLiteOpenHelper(SparseArray<SQLiteOpenHelper> openHelpers) {
        // Both codes share one helper, created once and reused until shutdown sets it back to
        // null.
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(mContext, DATABASE, DATABASE_VERSION, BUILDER);
        }
        openHelpers.put(MATCH_DIR, mOpenHelper);
        openHelpers.put(MATCH_ITEM, mOpenHelper);
    }

    @Override
    protected void shutdown() {
        if (mOpenHelper != null) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
    }

    @Override
    public String getType(Uri uri, int match) {
        // Any code other than MATCH_DIR is given the item type.
        if (match == MATCH_DIR) {
            return DIR_BASE_TYPE + "." + CONTENT_NAME;
        } else {
            return ITEM_BASE_TYPE + "." + CONTENT_NAME;
        }
    }

    @Override
    public Cursor query(SQLiteDatabase db, int match, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For an item URI, the last path segment is parsed as the row id and passed with the
        // caller's selection to SQLUtility.and. For example, .../name/5 adds the condition _ID=5.
        if (match == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);
            selection = SQLUtility.and(_ID + "=" + id, selection);
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_NAME);

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        return c;
    }

    @Override
    public Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values) {
        // Inserts are only taken on the directory URI; the new row's URI is built from it below.
        if (match == MATCH_ITEM) {
            throw new IllegalArgumentException("Not support insert for URI: " + uri);
        }

        Uri itemUri = null;
        // replace inserts the row or replaces the one it conflicts with, and returns -1 on error;
        // in that case null is returned instead of an item URI.
        long rowId = db.replace(TABLE_NAME, null, values);
        if (rowId > 0) {
            itemUri = ContentUris.withAppendedId(uri, rowId);
        }
        return itemUri;
    }

    @Override
    public int update(SQLiteDatabase db, int match, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update and delete narrow an item URI to its row the same way query does, then return the
        // number of rows affected.
        if (match == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);
            selection = SQLUtility.and(_ID + "=" + id, selection);
        }

        return db.update(TABLE_NAME, values, selection, selectionArgs);
    }

    @Override
    public int delete(SQLiteDatabase db, int match, Uri uri, String selection, String[] selectionArgs) {
        if (match == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);
            selection = SQLUtility.and(_ID + "=" + id, selection);
        }

        return db.delete(TABLE_NAME, selection, selectionArgs);

    }

}
