/*
 * Serves the sc_group table inside DrasalioProvider's authority. registerMatch gives the parent's
 * UriMatcher two match codes: one for the whole table (including any deeper path) and one for a
 * single row. registerSQLiteOpenHelper binds both codes to one DatabaseHelper. query, insert,
 * update and delete translate the parent's code back to the local GROUP or GROUP_ID kind through
 * mMatchMap. Writes are carried out only when the Binder calling pid equals this process's pid,
 * and each successful write notifies its URI. Queries finish their selection through FileReq and
 * may start DrasalioService with GROUP_REFRESH. call() runs the rebuild and delete-by-gid methods
 * one at a time under a lock.
 */
package com.branoro.cloud.android.group;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.drasalio.android.log.Log;
import cn.drasalio.android.utils.ContextUtils;
import cn.drasalio.android.utils.SQLUtility;

import com.branoro.cloud.android.AbsSubProvider;
import com.branoro.cloud.android.FileReq;
import com.branoro.cloud.android.DrasalioProvider;
import com.branoro.cloud.android.DrasalioService;
import com.branoro.cloud.android.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Sub-provider for the group table under DrasalioProvider's authority. Only this process may insert,
 * update or delete. Queries from other processes are also registered for change notifications.
 */
public class GroupProvider extends AbsSubProvider<DrasalioProvider> {
    private static final String LOG_TAG = GroupProvider.class.getSimpleName();
    
    private static final boolean LOGD = false;
    // DB
    private static final boolean LOGV = false;
    private static final String DATABASE = "scgroup.db";
    /**
     * Passed with GroupModel.BUILDER to DatabaseHelper, which opens scgroup.db at this version.
     */
    public static final int DB_VERSION = 1;
    
    // Types
    private final String mBaseDirType;
    private final String mBaseItemType;
    // Ids
    
    private static final int GROUP = 1;
    /**
     * Local kinds, separate from the codes the parent matcher hands out; mMatchMap links the two.
     */
    private static final int GROUP_ID = 2;
    
    
    /** extra */
    public static final String EXTRA_CALL_FILES = "files";
    
    // Method - Function
    
    public static final String CALL_REBUILD_DB   = "rebuild_db";
    /**
     * Deletes the groups whose gids are set to the extra {@link #EXTRA_CALL_FILES}.
     */
    public static final String CALL_GROUP_DELETES   = "deletes_group";
    
    
    /**
     * Ids used in call(); CALL_MAP maps each public method name to one of them.
     */
    private static final int CALL_ID_REBUILD_DB = 1;
    private static final int CALL_ID_GROUP_DELETES = 2;

    private static final HashMap<String, Integer> CALL_MAP = new HashMap<String, Integer>();
    /**
     * Holds the same names as CALL_MAP's keys and is returned by getCallMathed() so the parent can
     * route these methods here.
     */
    private static final String[] CALL_ARRAY;
    
    static {
        CALL_MAP.put(CALL_REBUILD_DB, CALL_ID_REBUILD_DB);
        CALL_MAP.put(CALL_GROUP_DELETES, CALL_ID_GROUP_DELETES);

        // List
        CALL_ARRAY = new ArrayList<String>(CALL_MAP.keySet()).toArray(
                new String[CALL_MAP.size()]);
    }
    
    /**
     * Created once in registerSQLiteOpenHelper; shutdown() closes it and sets it back to null.
     */
    private DatabaseHelper mOpenHelper;
    
    private final ReentrantLock mCallLock = new ReentrantLock();
    /**
     * Captured at construction and compared with Binder.getCallingPid() to tell this process's
     * callers from others.
     */
    private final int mPid = android.os.Process.myPid();
    
    // Url mMatcher
    final private SparseIntArray mMatchMap;
    /**
     * Both kinds resolve to sc_group; an unknown kind yields null, and every such case throws
     * before the table is used.
     */
    private final SparseArray<String> mTableMap;
    /*********************************************************************************************/
    /*                                       Activities                                          */
    /*********************************************************************************************/
    public GroupProvider(DrasalioProvider parent, String authority) {
        super(parent, authority);
        
        mMatchMap = new SparseIntArray();
        mTableMap = new SparseArray<String>();
        
        // Base data type
        mBaseDirType = "vnd.android.cursor.dir/" + authority + ".";
        // getType appends "group" to these, giving a dir type for the table and an item type for
        // one row.
        mBaseItemType = "vnd.android.cursor.item/" + authority + ".";
        mTableMap.put(GROUP, GroupModel.TABLE_NAME);
        mTableMap.put(GROUP_ID, GroupModel.TABLE_NAME);
    }

    @Override
    protected String[] getCallMathed() {
        return CALL_ARRAY;
    }

    @Override
    protected int registerMatch(UriMatcher matcher, int code_start) {
        // Takes consecutive codes from code_start: with code_start 10, the table gets 10 and
        // group/# gets 11, and the return value 2 lets the parent continue at 12.
        int matchCount = 0;
        
        int groupMatch = code_start + matchCount++;
        int groupIdMatch = code_start + matchCount++;
        
        // Map
        mMatchMap.put(groupMatch, GROUP);
        mMatchMap.put(groupIdMatch, GROUP_ID);
        
        String authority = mAuthority;

        // 结点
        matcher.addURI(authority, GroupModel.CONTENT_NAME, groupMatch);
        matcher.addURI(authority, GroupModel.CONTENT_NAME + "/#", groupIdMatch);

        // 匹配所有的子路径
        StringBuilder path = new StringBuilder(GroupModel.CONTENT_NAME);
        for (int i = 0; i <= 127; i ++) {
            path.append("/*");
            matcher.addURI(authority, path.toString(), groupMatch);
        }

        // Number of registered match codes
        return matchCount;
    }

    @Override
    protected void registerSQLiteOpenHelper(SparseArray<SQLiteOpenHelper> helpers) {
        // Reuses the existing helper, so repeated registration never opens a second connection to
        // scgroup.db.
        DatabaseHelper helper = mOpenHelper;
        if (helper == null) {
            helper = new DatabaseHelper(mContext, DATABASE, DB_VERSION, GroupModel.BUILDER);
            mOpenHelper = helper;
        }

        // Every code this sub-provider owns gets the same helper, which lets the parent open the
        // right database for any group URI.
        int size = mMatchMap.size();
        for (int i = 0; i < size; i ++) {
            int match = mMatchMap.keyAt(i);
            helpers.put(match, helper);
        }
    }

    @Override
    public String getType(Uri uri, int match_id) {

        String ret;
        // SparseIntArray.get returns 0 for a code that is not mapped, and 0 falls to the default
        // branch, which throws.
        int nMatch = mMatchMap.get(match_id);
        switch(nMatch) {
            case GROUP:
                ret = mBaseDirType + GroupModel.CONTENT_NAME;
                break;
            case GROUP_ID:
                ret = mBaseItemType + GroupModel.CONTENT_NAME;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        return ret;
    }

    @Override
    protected void shutdown() {
        super.shutdown();
        // Clearing the field lets a later registration create a fresh helper instead of reusing a
        // closed one.
        SQLiteOpenHelper helper = mOpenHelper;
        if (helper != null) {
            helper.close();
            mOpenHelper = null;
        }
    }

    private boolean isCallingFromSelf() {
        // Outside a Binder transaction getCallingPid() returns this process's own pid, so direct
        // in-process calls count as self.
        return Binder.getCallingPid() == mPid;
    }

    /*********************************************************************************************/
    /*                                          Query                                            */
    /*********************************************************************************************/
    @Override
    public Cursor query(SQLiteDatabase db, int match_id, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int nMatch = mMatchMap.get(match_id);
        // Performs the actual query.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();        
        // Determine the update table.
        String table = mTableMap.get(nMatch);
        if (table != null) {
            qb.setTables(table);
        }
        
        switch (nMatch) {
        // Query all.
            case GROUP: {
                break;
            }
            case GROUP_ID: {
                // parseId reads the last path segment: .../group/5 gives "_id=5", which is ANDed
                // with the caller's selection.
                long nGroupId = ContentUris.parseId(uri);
                // 按ID查询
                String gidSelect = "_id=" + nGroupId;
                selection = SQLUtility.and(gidSelect, selection);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        // Build the select round 2: Build the select by outside action.
        FileReq req = new FileReq(uri);
        // FileReq builds the final selection and arguments from the URI and the selection so far;
        // only its results are passed to the database.
        req.computeQueryGroup(mResolver, null, selection, selectionArgs, false);
        
        // Performs the actual query.
        Cursor c = qb.query(db, projection,
                req.getSelection(), req.getSelectionArgs(),
                null, null, null, null);
        
        // Register if content changed, not "self"
        if (!isCallingFromSelf()) {
            // Only cursors handed to other processes watch the group content URI and are told when
            // writes notify.
            c.setNotificationUri(mResolver, GroupModel.getContentUri());
        }
        
        checkForRefresh(req);
        
        return c;
    }

    private void checkForRefresh(FileReq req) {
        // A request with no refresh rule is treated as AUTO; only NOT_DO skips starting the
        // service. GroupSyncHelper passes NOT_DO so its own reads do not start another refresh.
        FileReq.ActionRule rule = req.refresh;
        if (rule == null) {
            rule = FileReq.ActionRule.AUTO;
        }

        if (!FileReq.ActionRule.NOT_DO.equals(rule)) {
            // AUTO / DO
            // Then notify the service check path.
            final Context context = mContext;

            final Intent intent = new Intent(context, DrasalioService.class);
            intent.setAction(GroupServiceImpl.GROUP_REFRESH);
            intent.setData(req.uri);
            // The package makes the intent explicit to this app's package.
            intent.setPackage(ContextUtils.getPackageName());
            context.startService(intent);
        }
    }
    
    /*********************************************************************************************/
    /*                                         Insert                                            */
    /*********************************************************************************************/
    @Override
    public Uri insert(SQLiteDatabase db, int match_id, Uri uri, ContentValues initialValues) {
        // URL match
        int nMatch = mMatchMap.get(match_id);
        // Callers from other processes get null and nothing is written.
        if (!isCallingFromSelf()) {
            return null;
        }
                
        Uri ret = null;
        boolean ignoreNotify = false;
        
        SQLiteDatabase localDb = db;

        // Determine the update table.
        String table = mTableMap.get(nMatch);
        
        switch (nMatch) {
        // Query all.
            case GROUP: {
                // insert group
                long nId = localDb.insert(table, null, initialValues);
                if (nId > 0) {
                    // A new row 7 gives .../group/7, which is both returned and used for the
                    // notification.
                    ret = ContentUris.withAppendedId(uri, nId);
                }
                
                // 通知改变
                if (nId > 0 && ret != null && !ignoreNotify) {
                    mResolver.notifyChange(ret, null, false);
                }
                break;
            }
            case GROUP_ID: {
                // A row URI already names an existing _id, so inserting through it is refused.
                throw new IllegalArgumentException("URI not support insert: " + uri);
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        return ret;
    }
    
    /*********************************************************************************************/
    /*                                         Update                                            */
    /*********************************************************************************************/
    @Override
    public int update(SQLiteDatabase db, int match_id, Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Callers from other processes get 0 and nothing changes.
        if (!isCallingFromSelf()) {
            return 0;
        }
        
        Uri notifyUri = uri;
        int ret = 0;
        boolean ignoreNotify = false;
        
        int nMatch = mMatchMap.get(match_id);
        SQLiteDatabase localDb = db;

        String table = mTableMap.get(nMatch);
        String finalSelection;
        String[] finalSelectionArgs = selectionArgs;

        switch (nMatch) {
            // Query all.
            case GROUP: {
                // 没有参数
                finalSelection = selection;
                break;
            }
            case GROUP_ID: {
                // 按ID更新
                long nGroupId = ContentUris.parseId(uri);
                String gidSelect = "_id=" + nGroupId;
                finalSelection = SQLUtility.and(gidSelect, selection);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // On the table URI a null selection updates every row.
        ret = localDb.update(table, values, finalSelection, finalSelectionArgs);
        
        // 通知改变
        if (ret > 0 && notifyUri != null && !ignoreNotify) {
            // Notifies only when at least one row changed, using the URI the caller passed.
            mResolver.notifyChange(notifyUri, null, false);
        }
        
        return ret;
    }
    
    /*********************************************************************************************/
    /*                                         Delete                                            */
    /*********************************************************************************************/
    @Override
    public int delete(SQLiteDatabase db, int match_id, Uri uri, String selection, String[] selectionArgs) {
        // Callers from other processes get 0 and nothing is deleted.
        if (!isCallingFromSelf()) {
            return 0;
        }
        
        int ret = 0;
        int nMatch = mMatchMap.get(match_id);
        SQLiteDatabase localDb = db;

        String table = mTableMap.get(nMatch);
        Uri notifyUri = uri;
        boolean ignoreNotify = false;
        String finalSelection;

        switch (nMatch) {
         // Query all.
            case GROUP: {
                // 没有参数
                finalSelection = selection;
                break;
            }
            case GROUP_ID: {
                // 按ID删除
                long nGroupId = ContentUris.parseId(uri);
                String gidSelect = "_id=" + nGroupId;
                finalSelection = SQLUtility.and(gidSelect, selection);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        // On the table URI a null selection deletes every row; the returned count drives the
        // notification below.
        ret = localDb.delete(table, finalSelection, selectionArgs);
        
        // 通知改变
        if (ret > 0 && notifyUri != null && !ignoreNotify) {
            mResolver.notifyChange(notifyUri, null, false);
        }
        return ret;
    }

    /*********************************************************************************************/
    /*                                        Call Mothod                                        */
    /*********************************************************************************************/
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle ret = null;
        
        // Binder calls can arrive on several threads; the lock keeps a rebuild and a batch of
        // deletes from running at the same time.
        mCallLock.lock();
        try {
            // Here, user should make sure the method name is fine.
            int call_id = CALL_MAP.get(method);
            
            switch (call_id) {
                case CALL_ID_REBUILD_DB:
                    ret = rebuildDB();
                    break;
                case CALL_ID_GROUP_DELETES:
                    // Missing extras pass a null array to deletesGroup.
                    deletesGroup(extras == null ? null : extras.getLongArray(EXTRA_CALL_FILES));
                    break;
                default:
                    ret = super.call(method, arg, extras);
            }
            
        } finally {
            mCallLock.unlock();
        }
        
        return ret;
    }
    
    /**
     * Drops and recreates sc_group in one transaction. On SQLException the transaction is not
     * marked successful, so endTransaction rolls back and the old table stays. The change
     * notification and the service start still run afterwards. Requires mOpenHelper to have been
     * registered.
     */
    private Bundle rebuildDB() {
        final SQLiteOpenHelper helper = mOpenHelper;
        final SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        
        try {
            // 丢弃数据库
            db.execSQL("DROP TABLE IF EXISTS " + GroupModel.TABLE_NAME);
            
            // 创建数据库
            helper.onCreate(db);
            
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Rebuild DB failed.", e);
        } finally {
            db.endTransaction();
        }
        
        // 释放内存
        SQLiteDatabase.releaseMemory();
        
        // 通知改变
        mResolver.notifyChange(GroupModel.getContentUri(), null, false);
        
        // 通知服务
        {
            // Tells DrasalioService through ACTION_MAIN with "data_cleared" that stored data was
            // wiped.
            Intent intent = new Intent(DrasalioService.ACTION_MAIN);
            intent.putExtra("data_cleared", true);
            intent.setPackage(ContextUtils.getPackageName());
            mContext.startService(intent);
        }
        return null;
    }
    
    /**
     * Deletes one gid at a time through delete(), using the first match code mapped to GROUP, so
     * each removal also notifies the table URI. delete() still checks the calling pid, so rows are
     * removed only when call() came from this process.
     */
    private Bundle deletesGroup(long[] gids) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        for (long gid : gids) {
            // Builds a selection on the gid column whose single argument is that gid's string
            // form.
            String selection = SQLUtility.getSelection(GroupModel.GID);
            String[] selectionArgs = new String[] {String.valueOf(gid)};
            delete(db, mMatchMap.keyAt(mMatchMap.indexOfValue(GROUP)), GroupModel.getContentUri(), selection, selectionArgs);
        }
        return null;
    }
}
