/*
 * Base for one slice of a content provider, built from a parent provider and an authority. Each
 * CRUD method receives an already opened SQLiteDatabase and the UriMatcher code that was matched,
 * so a slice registers its own codes and database helpers and serves only those. Optional hooks
 * default to no call method names, no bulk insert and no batch codes.
 */
package com.branoro.cloud.android;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;

public abstract class AbsSubProvider<T extends ContentProvider> {
    protected final Context mContext;
    protected final String mAuthority;
    protected final String DIR_BASE_TYPE;
    protected final String ITEM_BASE_TYPE;
    protected final ContentResolver mResolver;
    protected final T mParent;

    /**
     * parent.getContext() must already be non-null, so build slices only after the parent has been
     * attached to its context.
     */
    public AbsSubProvider(T parent, String authority) {
        mParent = parent;
        mContext = parent.getContext();
        mResolver = mContext.getContentResolver();
        mAuthority = authority;
        // Example: authority "a.b" gives "vnd.android.cursor.dir/a.b" for collections and the
        // matching item prefix for single rows.
        DIR_BASE_TYPE = "vnd.android.cursor.dir/" + authority;
        ITEM_BASE_TYPE = "vnd.android.cursor.item/" + authority;
    }

    /**
     * 返回Call Method Name用于匹配相关Call
     * 
     * @return
     */
    protected String[] getCallMathed() {
        return null;
    }

    /**
     * 子类覆盖该方法使得能支持批量插入
     * 
     * @param match
     * @return
     */
    protected boolean isSupportBulkInsert(int match) {
        return false;
    }

    /**
     * 子类覆盖该方法,使得子类能够支持指定的applyBatch操作
     * 
     * @return
     */
    protected int[] getMatchForApplyBatch() {
        return null;
    }

    protected void onCreate() {

    }

    protected void shutdown() {

    }

    /**
     * Throws unless a subclass overrides it; the same holds for applyBatch below.
     */
    public int bulkInsert(SQLiteDatabase db, int match, Uri uri, ContentValues[] values) {
        throw new UnsupportedOperationException(getClass().getSimpleName()
                + " not support bulkInsert");
    }

    public ContentProviderResult[] applyBatch(SQLiteDatabase db, int match, ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
       throw new UnsupportedOperationException(getClass().getSimpleName()
                + " not support applyBatch");
    }

    public Bundle call(String method, String arg, Bundle extras) {
        return null;
    }

    protected abstract int registerMatch(UriMatcher m, int code);

    /**
     * Subclasses place their SQLiteOpenHelper instances into helpers, which is keyed by int.
     */
    protected abstract void registerSQLiteOpenHelper(SparseArray<SQLiteOpenHelper> helpers);

    public abstract String getType(Uri uri, int match);

    public abstract Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values);

    public abstract Cursor query(SQLiteDatabase db, int match, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder);

    public abstract int delete(SQLiteDatabase db, int match, Uri uri, String selection,
            String[] selectionArgs);

    public abstract int update(SQLiteDatabase db, int match, Uri uri, ContentValues values,
            String selection, String[] selectionArgs);
}
