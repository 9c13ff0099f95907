/*
 * Describes the note table and its content URI for the generic AbsData row model. Each note row
 * records a local path, an optional remote path, an upload state, a note type and the owning
 * account. Subclasses pass their own column sets to the constructors, and getBaseUri ties each
 * instance to the note URI. BUILDER creates the table on a fresh install, and again when the
 * schema moves from version 1 to 2.
 */
package com.branoro.cloud.android.trans;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.drasalio.android.utils.SQLUtility;

import com.branoro.cloud.android.AbsData;
import com.branoro.cloud.android.DrasalioProvider;
import com.branoro.cloud.android.utils.DatabaseHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * 存储所有便签信息
 */
public class NoteModel extends AbsData {
    protected static final String CONTENT_NAME = "note";
    protected static final String TABLE_NAME = "sc_note";

    public static final String LPATH = "lpath";
    public static final String RPATH = "rpath";

    /**
     * Integer column that holds one of the TRANSTATE_ values below; its table default of 0 makes
     * new rows start as not uploaded.
     */
    public static final String TRANSTATE = "transtate";

    /**
     * The values are not in progress order: uploading is 2 while uploaded is 1, so compare against
     * the constants rather than with < or >.
     */
    public static final int TRANSTATE_UNUPLOAD = 0;//未上传
    public static final int TRANSTATE_UPLOADING = 2;//上传
    public static final int TRANSTATE_UPLOADED = 1;//已传

    public static final String ACCOUNT = "account";

    public static final String NOTETYPE = "notetype";

    public static final String NOTE_TEXT = "text";
    public static final String NOTE_PHOTO = "photo";
    public static final String NOTE_VOICE = "voice";

    /**
     * Column names grouped by type, with TRANSTATE as the only integer column; the constructors
     * here take their sets from the caller instead.
     */
    private static final Set<String> COLUMNS_INT = new HashSet<String>();
    private static final Set<String> COLUMNS_STR = new HashSet<String>();
    static {
        COLUMNS_STR.add(LPATH);
        COLUMNS_STR.add(RPATH);
        COLUMNS_INT.add(TRANSTATE);
        COLUMNS_STR.add(ACCOUNT);
        COLUMNS_STR.add(NOTETYPE);
    }
    private static Uri sContentUri = null;

    protected NoteModel(boolean keepOnlyMyColumns,
                        Set<String> str_columns,
                        Set<String> int_columns,
                        Set<String> long_columns,
                        Set<String> bool_columns) {
        super(keepOnlyMyColumns, str_columns, int_columns, long_columns, bool_columns);
    }

    protected NoteModel(Cursor c,
                        boolean keepOnlyMyColumns,
                        Set<String> str_columns,
                        Set<String> int_columns,
                        Set<String> long_columns,
                        Set<String> bool_columns) {
        super(c, keepOnlyMyColumns, str_columns, int_columns, long_columns, bool_columns);
    }

    protected NoteModel(Set<String> str_columns, Set<String> int_columns, Set<String> long_columns,
                        Set<String> bool_columns) {
        super(str_columns, int_columns, long_columns, bool_columns);
    }

    /**
     * Built on the first call by appending CONTENT_NAME to the provider's root URI, then reused
     * from the static field.
     */
    public static Uri getContentUri() {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(DrasalioProvider.getContentUri(), CONTENT_NAME);
        }
        return sContentUri;
    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }

    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {
        @Override
        public void createTable(Context context, SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            // LPATH, NOTETYPE and ACCOUNT are NOT NULL, so every row must supply them; RPATH may
            // be null.
            sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(LPATH).append(" TEXT  NOT NULL, ");
            sb.append(RPATH).append(" TEXT ,");
            sb.append(TRANSTATE).append(" INTEGER DEFAULT 0, ");
            sb.append(NOTETYPE).append(" TEXT NOT NULL, ");
            sb.append(ACCOUNT).append(" TEXT NOT NULL");

            SQLUtility.createTable(db, TABLE_NAME, sb.toString());
        }

        @Override
        public boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the step from version 1 to 2 is handled, by creating the table from scratch;
            // any other pair returns false and runs no SQL.
            if (oldVersion == 1 && newVersion == 2) {
                createTable(null, db);
            } else {
                return false;
            }
            return true;
        }
    };
}
