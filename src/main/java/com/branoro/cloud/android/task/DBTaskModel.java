/*
 * Row model for a table of sync-task records keyed by file id, type and extra text. It is used to
 * decide when a sync is stale and to stamp each sync's start and end. Values live in the typed
 * columns declared here. The row is loaded from the content provider once, before the first
 * commit. commitStart stores a task time; commitEnd clears it and stores the outcome;
 * isNeedRefresh compares the last success time with a per-type expiry.
 */
package com.branoro.cloud.android.task;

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

public class DBTaskModel extends AbsData {
    static final String TABLE_NAME = "sc_task";
    static final String CONTENT_NAME = "task";
    /**
     * The long literal matters: 45*24*3600000 is 3,888,000,000, which exceeds the int range.
     */
    private static final long EXPIRE_TIME = 45l * 24 * 3600000; // 45 days
    /**
     * Applies only to TYPE_FILEDIFF, so such records turn stale within seconds.
     */
    private static final long CURSOR_EXPIRE_TIME = 5000; // 5s

    public static final int TYPE_METADATA = 1;
    public static final int TYPE_FILEDIFF = 2;
    public static final int TYPE_GROUPFILELIST = 3;
    /**
     * The accepted type range is checked in syncWithDB, and TYPE_MIN is also the column default.
     */
    private static final int TYPE_MIN = TYPE_METADATA;
    private static final int TYPE_MAX = TYPE_GROUPFILELIST;

    public static final String FID = "fid";
    public static final String TYPE = "type";
    public static final String EXTRA = "extra";
    public static final String UPDATE_TIME = "update_time";
    public static final String TASK_TIME = "task_time";
    public static final String SUCCESS = "success";

    /**
     * Matches fid, type and extra in that order, the same order as the selection arguments built
     * in syncWithDB.
     */
    private static final String WHERE = SQLUtility.getSelectionAnd(FID, TYPE, EXTRA);
    /**
     * Built on first use from the provider URI plus CONTENT_NAME.
     */
    private static Uri sContentUri = null;
    private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
    private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
    private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
    private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();

    static Uri getContentUri() {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(DrasalioProvider.getContentUri(),
                    CONTENT_NAME);
        }
        return sContentUri;
    }

    static {
        // Declares each column's type for AbsData: fid and both times are longs, success is a
        // boolean.
        COLUMNS_INT.add("_id");
        COLUMNS_LONG.add(FID);
        COLUMNS_INT.add(TYPE);
        COLUMNS_STR.add(EXTRA);
        COLUMNS_LONG.add(UPDATE_TIME);
        COLUMNS_LONG.add(TASK_TIME);
        COLUMNS_BOOL.add(SUCCESS);
    }

    /**
     * TASK_TIME 0 means no run is in progress, and UPDATE_TIME 0 means no recorded success, which
     * isNeedRefresh treats as stale.
     */
    static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(
            TABLE_NAME) {
        @Override
        public void createTable(Context context, SQLiteDatabase db) {
            final StringBuilder sb = new StringBuilder();
            sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(FID).append(" LONG NOT NULL, ");
            sb.append(TYPE).append(" INTEGER NOT NULL DEFAULT ")
                    .append(TYPE_MIN).append(", ");
            sb.append(EXTRA).append(" TEXT, ");
            sb.append(UPDATE_TIME).append(" LONG NOT NULL DEFAULT 0, ");
            sb.append(TASK_TIME).append(" LONG NOT NULL DEFAULT 0, ");
            sb.append(SUCCESS).append(" INTEGER NOT NULL DEFAULT 0");
            SQLUtility.createTable(db, TABLE_NAME, sb.toString());
        }
    };

    /**
     * Set once a query has been made, even when no row matched, so later commits do not query
     * again.
     */
    private boolean queryed;

    public DBTaskModel(long fid, int type, String extra) {
        super(false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        setLong(FID, fid);
        setInt(TYPE, type);
        setString(EXTRA, extra);
        queryed = false;
    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }

    /**
     * Throws IllegalArgumentException when fid is -1 or type lies outside 1..3. A null extra is
     * queried as an empty string. The first matching row is loaded into this model; with no match
     * the model keeps its constructor values.
     */
    public void syncWithDB(Context context) {
        final long fid = getLong(FID);
        final int type = getInt(TYPE);
        final String extra = getString(EXTRA);

        if (fid != -1L && type >= TYPE_MIN
                && type <= TYPE_MAX) {
            final ContentResolver cr = context.getContentResolver();
            Cursor c = null;
            try {
                c = cr.query(getContentUri(), null, WHERE, new String[] {
                        "" + fid, String.valueOf(type), (extra == null ? "" : extra) }, null);
                if (c.moveToFirst()) {
                    reload(c, false);
                }
            } finally {
                try {
                    c.close();
                } catch (final Exception e) {
                }
            }
        } else {
            throw new IllegalArgumentException();
        }
        queryed = true;
    }

    private void syncIfNot(Context context) {
        if (!queryed) {
            syncWithDB(context);
        }
    }

    /**
     * A nonzero task time marks a run in progress, which commitEnd relies on.
     */
    public synchronized void commitStart(Context context) {
        syncIfNot(context);
        setLong(TASK_TIME, System.currentTimeMillis());
        commitChange(context.getContentResolver());
    }

    /**
     * The outcome is stored only for a stored row that was started; a success also stamps
     * UPDATE_TIME, which resets the staleness clock. The row is committed in every case.
     */
    public synchronized void commitEnd(Context context, boolean success) {
        syncIfNot(context);
        if (isStarted()) {
            setLong(TASK_TIME, 0);
            setBoolean(SUCCESS, success);
            if (success) {
                setLong(UPDATE_TIME, System.currentTimeMillis());
            }
        }
        commitChange(context.getContentResolver());
    }

    /**
     * A positive id means the row exists in the table.
     */
    private boolean isStarted() {
        return getId() > 0 && getLong(TASK_TIME) != 0;
    }

    /**
     * Stale when no row exists or the last success is older than the expiry. For example, a
     * FILEDIFF record updated 6000 ms ago is stale (6000 > 5000), while a metadata record from 10
     * days ago is not.
     */
    public synchronized boolean isNeedRefresh() {
        final int type = getInt(TYPE);
        final long expireTime = type == DBTaskModel.TYPE_FILEDIFF ? CURSOR_EXPIRE_TIME
                : DBTaskModel.EXPIRE_TIME;
        return getId() < 0
                || System.currentTimeMillis() - getLong(UPDATE_TIME) > expireTime;
    }
}
