/*
 * Serves one SQLite database through content URIs for two tables plus a read-only left join of
 * notes onto transfers. registerMatch hands out consecutive matcher codes starting at the offset
 * it is given and records, in mMatchMap, which local code each one stands for. Each query, insert,
 * update, delete and getType call first turns the incoming code back into a local code and then
 * looks up the table expression in mTableMap. registerSQLiteOpenHelper reads mMatchMap, so
 * registerMatch must run first or the shared helper is registered for no code. Successful writes
 * notify the resolver on the request URI.
 */
package com.branoro.cloud.android.trans;

import android.content.ContentResolver;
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

public class TransProvider extends AbsSubProvider<DrasalioProvider> {
    private static final String LOG_TAG = TransProvider.class.getSimpleName();
    private final static String DATABASE = "sctrans.db";
    private final static int DB_VERSION = 11;

    /**
     * Used as a URI path segment and a MIME suffix only; the SQL for the join is the table
     * expression stored in mTableMap.
     */
    private static final String TABLE_NOTE_LEFTJOIN_TRANS = "note_leftjoin_trans";

    /**
     * Local codes, independent of the matcher codes, which are shifted by the registration offset.
     */
    private static final int TRANS = 1;
    private static final int TRANS_ID = 2;
    private static final int NOTE = 3;
    private static final int NOTE_ID = 4;
    private static final int NOTE_LEFTJOIN_TRANS = 5;
    private DatabaseHelper mOpenHelper;

    /**
     * Maps matcher code (offset + n) to local code. SparseIntArray.get returns 0 for a missing
     * key, and 0 matches no case below, so unknown codes reach the default branches.
     */
    private final SparseIntArray mMatchMap  = new SparseIntArray();
    /**
     * The single-row codes share the table name of their list codes; the row is picked by an added
     * _id clause.
     */
    private final SparseArray<String> mTableMap = new SparseArray<String>();

    public TransProvider(DrasalioProvider parent, String authority) {
        super(parent, authority);

        mTableMap.put(TRANS, "sc_trans");
        mTableMap.put(TRANS_ID, "sc_trans");
        mTableMap.put(NOTE, "sc_note");
        mTableMap.put(NOTE_ID, "sc_note");
        // Yields " sc_note left join sc_trans on sc_note .lpath=sc_trans .local_path ", so every
        // note row appears, paired with any transfer whose local_path equals its lpath and with
        // null transfer columns otherwise.
        mTableMap.put(NOTE_LEFTJOIN_TRANS,
                String.format(" %s left join %s on %s .%s=%s .%s ", "sc_note", "sc_trans", "sc_note", "lpath",
                        "sc_trans", "local_path"));
    }

    @Override
    protected boolean isSupportBulkInsert(int match) {
        // bulkInsert ignores the match and always writes sc_trans, so every URI takes the same
        // path here.
        return true;
    }

    @Override
    protected void registerSQLiteOpenHelper(SparseArray<SQLiteOpenHelper> openHelpers) {
        // The helper is created once and shared by all of this provider's codes.
        if(mOpenHelper == null)
            mOpenHelper = new DatabaseHelper(mContext, DATABASE, DB_VERSION, TransModel.BUILDER,NoteModel.BUILDER);

        // Registers the same helper under each matcher code; with an empty mMatchMap the count is
        // 0 and nothing is registered.
        final int count = mMatchMap.size();
        for(int i=0; i<count; i++) {
            final int id = mMatchMap.keyAt(i);
            openHelpers.put(id, mOpenHelper);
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
    public Cursor query(final SQLiteDatabase db, int match_id, Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {

        final int match = mMatchMap.get(match_id);

        Cursor result = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        final String tableName = mTableMap.get(match);
        if(tableName != null)
            qb.setTables(tableName);

        // The single-row cases have no break, so after adding their _id clause they fall into the
        // shared query. For note/42 with selection "title=?", "_id=42" is combined with "title=?"
        // through SQLUtility.and, and the query runs on sc_note.
        switch(match) {
            case TRANS_ID:
            case NOTE_ID: {
                long id = ContentUris.parseId(uri);
                selection = SQLUtility.and("_id="+id, selection);
            }
            case TRANS:
            case NOTE:
            case NOTE_LEFTJOIN_TRANS:
                result = qb.query(db, projection, selection,selectionArgs,
                        null, null, sortOrder);
                break;
        }

        // Lets observers of the returned cursor hear later notifyChange calls on this URI.
        result.setNotificationUri(mResolver, uri);
        return result;
    }

    @Override
    public Uri insert(final SQLiteDatabase db, int match_id, Uri uri, ContentValues values) {
        final int match = mMatchMap.get(match_id);
        final String tableName = mTableMap.get(match);
        Uri result = null;
        // Only the list URIs accept inserts; single-row and join URIs throw.
        switch(match) {
            case TRANS:
            case NOTE:
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // SQLiteDatabase.insert returns -1 on failure, in which case no notification is sent and
        // null is returned.
        long rowId = db.insert(tableName, null, values);
        if(rowId > 0) {
            mResolver.notifyChange(uri, null, false);
            result = ContentUris.withAppendedId(uri, rowId);
        }
        return result;
    }

    @Override
    public int update(final SQLiteDatabase db, int match_id, Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {

        final int match = mMatchMap.get(match_id);
        final String tableName = mTableMap.get(match);
        switch(match) {
            case TRANS:
            case NOTE:
                break;
            case TRANS_ID:
            case NOTE_ID: {
                long id = ContentUris.parseId(uri);
                selection = SQLUtility.and("_id="+id, selection);
                break;
            }

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        int count = db.update(tableName, values, selection, selectionArgs);
        if(count > 0) {
            // The two-argument notifyChange, unlike the other writers, leaves network sync at its
            // default.
            mResolver.notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int bulkInsert(final SQLiteDatabase db, int match, Uri uri, ContentValues[] values) {
        int count = 0;
        // The whole batch runs in one transaction.
        db.beginTransaction();
        try {
            InsertIgnoreHelper iih = new InsertIgnoreHelper(db, "sc_trans");
            for(int i=0; i<values.length; i++) {
                ContentValues value = values[i];
                long id = iih.replace(value);
                // Counts each row for which the helper's replace returned a non-negative id.
                if(id >= 0)
                    count++;
            }
            // Marked successful only after the loop; on SQLException the transaction ends
            // unmarked, so all rows roll back, count is reset to 0 and no notification is sent.
            db.setTransactionSuccessful();
        } catch(SQLException e) {
            Log.e(LOG_TAG, "bulkInsert", e);
            count = 0;
        } finally {
            db.endTransaction();
        }
        if(count > 0)
            mResolver.notifyChange(uri, null, false);
        return count;
    }

    @Override
    public int delete(final SQLiteDatabase db, int match_id, Uri uri, String selection, String[] selectionArgs) {
        final int match = mMatchMap.get(match_id);
        final String tableName = mTableMap.get(match);
        switch(match) {
            case TRANS:
            case NOTE:
                break;

            case TRANS_ID:
            case NOTE_ID: {
                long id = ContentUris.parseId(uri);
                selection = SQLUtility.and("_id="+id, selection);
                break;
            }

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        int count = db.delete(tableName, selection, selectionArgs);
        if(count > 0) {
            mResolver.notifyChange(uri, null, false);
        }

        return count;
    }

    @Override
    protected int registerMatch(UriMatcher matcher, int offset) {
        // Codes are taken in declaration order; with offset 10 they are 10 to 14 for trans,
        // trans/#, note, note/# and the join, and 5 is returned as the number used.
        int count = 0;
        final int trans = offset + count++;
        final int trans_id = offset + count++;
        final int note = offset + count++;
        final int note_id = offset + count++;
        final int note_leftjoin_trans = offset + count++;

        mMatchMap.put(trans, TRANS);
        mMatchMap.put(trans_id, TRANS_ID);
        mMatchMap.put(note, NOTE);
        mMatchMap.put(note_id, NOTE_ID);
        mMatchMap.put(note_leftjoin_trans, NOTE_LEFTJOIN_TRANS);

        matcher.addURI(mAuthority, TransModel.CONTENT_NAME, trans);
        // "#" matches one numeric path segment, which ContentUris.parseId later reads as the row
        // id.
        matcher.addURI(mAuthority, TransModel.CONTENT_NAME+"/#", trans_id);
        matcher.addURI(mAuthority, "note", note);
        matcher.addURI(mAuthority, "note/#", note_id);
        matcher.addURI(mAuthority, TABLE_NOTE_LEFTJOIN_TRANS, note_leftjoin_trans);
        return count;
    }

    @Override
    public String getType(Uri uri, int match_id) {
        final int match = mMatchMap.get(match_id);
        String result = null;
        switch(match) {
            case TRANS:
                // List codes get the dir base type and single-row codes the item base type, each
                // with the suffix "authority.name".
                result = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + mAuthority + "." + TransModel.CONTENT_NAME;
                break;

            case TRANS_ID:
                result = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + mAuthority + "." + TransModel.CONTENT_NAME;
                break;

            case NOTE:
                result = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + mAuthority + ".note";
                break;
            case NOTE_ID:
                result = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + mAuthority + ".note";
                break;
            case NOTE_LEFTJOIN_TRANS:
                result = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + mAuthority + "." + TABLE_NOTE_LEFTJOIN_TRANS;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return result;
    }
}
