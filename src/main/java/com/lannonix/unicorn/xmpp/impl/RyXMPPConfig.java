/*
 * Reads and writes string values by key in the config table of one user's database, which the
 * helper opens with type other. get passes false as the helper's last argument and put passes
 * true. Both do nothing useful when the helper returns no database.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;

/**
 * Values of one user kept in the config table of the user's other.db (own presence,
 * organization version, ...).
 */
class RyXMPPConfig {

    /**
     * Returns the value column of the first row whose key matches, or null when the database is
     * unavailable or no row has that key.
     */
    static String get(RyDatabaseHelper helper, String jid, String key) {
        SQLiteDatabase database = helper.getUserDatabase(jid, RyDatabaseHelper.Type.other, false);
        if (database == null) {
            return null;
        }
        Cursor cursor = database.query("config", new String[] {"value"}, "key = ?", new String[] {key}, null, null,
                null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    static void put(RyDatabaseHelper helper, String jid, String key, String value) {
        SQLiteDatabase database = helper.getUserDatabase(jid, RyDatabaseHelper.Type.other, true);
        if (database == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE deletes any row that clashes on a unique column before inserting, so
        // writing an existing key replaces its value rather than failing.
        database.insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
