package com.branoro.cloud.android.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Writes rows into one table for a bulk insert; a row that clashes with a unique key replaces
 * the old one.
 */
public class InsertIgnoreHelper {

    private final SQLiteDatabase mDb;
    private final String mTable;

    public InsertIgnoreHelper(SQLiteDatabase db, String table) {
        mDb = db;
        mTable = table;
    }

    /**
     * @return the row id, or -1 when the row could not be written
     */
    public long replace(ContentValues values) {
        return mDb.insertWithOnConflict(mTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
