/*
 * Serves "task" and "task/#" URIs over the sc_task table, which lives in its own SQLite database,
 * as one sub-provider of a parent provider. Query, insert, update and delete resolve the parent's
 * match code to a local code, and then to the table and an optional _id filter. Writes from
 * another process are ignored, not rejected. A batch is committed in chunks and, between chunks,
 * waits while a busy flag is set. call() sets that flag busy or idle, or rebuilds the table; a
 * message on a database thread resets it to idle if no idle call arrives.
 */
package com.branoro.cloud.android.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.drasalio.android.log.Log;
import cn.drasalio.android.utils.ContextUtils;
import cn.drasalio.android.utils.SQLUtility;

import com.branoro.cloud.android.AbsSubProvider;
import com.branoro.cloud.android.DrasalioProvider;
import com.branoro.cloud.android.DrasalioService;
import com.branoro.cloud.android.utils.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class SyncTaskProvider extends AbsSubProvider<DrasalioProvider> {

    private final static String LOG_TAG = SyncTaskProvider.class.getSimpleName();
    
    private static final boolean LOGD = false;
    private static final boolean LOGV = false;
    
    public static final int DB_VERSION = 10;
    private final static String DATABASE = "sctask.db";
    
    /**
     * Chunk size for applyBatch: the current transaction is committed before each operation whose
     * index plus one is a multiple of 200, that is before operations 199, 399 and so on.
     */
    private final static int BULK_SIZE = 200;

    public static final String CALL_REBUILD_DB = "rebuild";
    
    public static final String CALL_STATUS_BUSY = "status_busy";
    public static final String CALL_STATUS_IDEL = "status_idle";
    
    private static final int CALL_ID_REBUILD_DB = 1;
    private static final int CALL_ID_STATUS_BUSY = 2;
    private static final int CALL_ID_STATUS_IDEL = 3;
    
    /**
     * Maps call() method names to small ids; a name not in the map yields null, which call() turns
     * into 0 and passes on to the parent class.
     */
    private static final HashMap<String, Integer> CALL_MAP = new HashMap<String, Integer>();
    static {
        CALL_MAP.put(CALL_REBUILD_DB, CALL_ID_REBUILD_DB);
        CALL_MAP.put(CALL_STATUS_BUSY, CALL_ID_STATUS_BUSY);
        CALL_MAP.put(CALL_STATUS_IDEL, CALL_ID_STATUS_IDEL);
    }
    
    private static final int MSG_IDLE_TIMEOUT = 1;
    /**
     * Created in onCreate on the database thread's looper; stateIdle dereferences it, so the busy
     * and idle calls need onCreate to have run first.
     */
    private Handler mHandler;
    /**
     * Guards mInIdle and the scheduling of the idle timeout, so the flag and the pending message
     * change together.
     */
    private final Object mLocker = new Object();
    
    private DatabaseHelper mOpenHelper;
    
    /**
     * Starts idle, so waitForIdle returns at once until a busy call arrives.
     */
    private boolean mInIdle = true;
    
    /**
     * Milliseconds after the last busy call before the state falls back to idle on its own.
     */
    private static final long IDLE_TIMEOUT = 5000;

    /**
     * Serialises call(), so a rebuild and a state change never run at the same time.
     */
    private final ReentrantLock mCallLock = new ReentrantLock();
    /**
     * Captured once and compared with Binder.getCallingPid() to tell calls from this process apart
     * from calls from other processes.
     */
    private final int mPid = android.os.Process.myPid();
    
    // MATCH CODE
    private static final int TASK = 1;
    private static final int TASK_ID = 2;
    
    /**
     * Translates the parent's offset-based match codes to TASK or TASK_ID; SparseIntArray.get
     * returns 0 for an unknown key, and 0 reaches the default branch of every switch.
     */
    private final SparseIntArray mMatchMap = new SparseIntArray();
    
    /**
     * Both local codes map to the same table; the item code differs only by the _id filter added
     * later.
     */
    private final SparseArray<String> mTableMap = new SparseArray<String>();
    
    private final String mBaseDirType;
    private final String mBaseItemType;
    
    public SyncTaskProvider(DrasalioProvider parent, String authority) {
        super(parent, authority);
        // For an authority "a", this gives "vnd.android.cursor.dir/a." and getType later appends
        // "task".
        mBaseDirType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + authority + ".";
        mBaseItemType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + authority + ".";
        
        mTableMap.put(TASK, "sc_task");
        mTableMap.put(TASK_ID, "sc_task");
    }
    
    @Override
    protected void onCreate() {
        super.onCreate();
        
        // Idle timeouts are delivered on the looper of the thread that DBThread.startThread()
        // returns, not on the caller's thread.
        DBThread dbThread = DBThread.startThread();
        mHandler = new Handler(dbThread.getLooper()){
            
            @Override
            public void handleMessage(Message msg){
                switch(msg.what){
                // Clears a busy state that was never followed by an idle call, so batches are not
                // held back forever.
                case MSG_IDLE_TIMEOUT:
                    stateIdle(true);
                    return;
                }
                super.handleMessage(msg);
            }
        };
    }
    
    @Override
    protected int registerMatch(UriMatcher matcher, int offset) {
        
        // 返回注册的匹配码数量
        int count = 0;
        // With offset 10, the list URI gets code 10, the item URI gets code 11, and 2 is returned.
        final int task = offset + count++;
        final int task_id = offset + count++;
        
        mMatchMap.put(task, TASK);
        mMatchMap.put(task_id, TASK_ID);
        
        final String authority = this.mAuthority;
        
        matcher.addURI(authority, "task", task);
        // "#" matches a numeric segment only, so "task/7" matches and "task/x" does not.
        matcher.addURI(authority, "task/#", task_id);
    
        return count;
    }

    @Override
    protected void registerSQLiteOpenHelper(SparseArray<SQLiteOpenHelper> helpers) {
        
        // The helper is created once and reused; shutdown closes it and sets it to null, so the
        // next registration builds a new one.
        DatabaseHelper helper = mOpenHelper;
        if (helper == null) {
            helper = new DatabaseHelper(mContext, DATABASE, DB_VERSION, DBTaskModel.BUILDER);
            mOpenHelper = helper;
        }
        
        int size = mMatchMap.size();
        // Each of this provider's codes is bound to the same helper, so the parent opens this
        // database for both URIs.
        for(int i = 0; i < size; ++i){
            int code = mMatchMap.keyAt(i);
            helpers.put(code, helper);
        }
    }

    @Override
    protected void shutdown() {
        super.shutdown();
        
        if(mOpenHelper != null){
            mOpenHelper.close();
            mOpenHelper = null;
        }
    }
    
    @Override
    public String getType(Uri uri, int match_id) {
        
        String type = null;
        
        final int match = mMatchMap.get(match_id);
        
        switch (match) {
	        case TASK: {
	            type = mBaseDirType + "task";
	            break;
	        }
	        case TASK_ID:{
	            type = mBaseItemType + "task";
	            break;
	        }
	        default: {
	            throw new IllegalArgumentException("Unknown URI: "+uri);
	        }
        }
        
        return type;
    }

    @Override
    public Cursor query(SQLiteDatabase db, int match_id, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        
        final int match = mMatchMap.get(match_id);
        
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        final String tableName = mTableMap.get(match);
        if(tableName != null){
            qb.setTables(tableName);
        }
        
        switch (match) {
        
	        // Falls through to TASK on purpose: "task/7" adds _id=7 to the caller's selection and
	        // then runs the same query as the list URI.
	        case TASK_ID:{
	            final long id = ContentUris.parseId(uri);
	            selection = SQLUtility.and("_id="+id, selection);
	        }
            case TASK: {
                break;
            }
	        default: {
	            throw new IllegalArgumentException("Unknown URI: "+uri);
	        }
        }
        
        final Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        
        return c;
    }
    
    @Override
    public Uri insert(SQLiteDatabase db, int match_id, Uri uri, ContentValues values) {
        
        Uri retUri = null;
        
        boolean didUpdate = false;
        
        // A caller from another process gets null back, with no insert and no exception.
        if(isCallingFromSelf()) {      // 只允许自己调用
            
            final int match = mMatchMap.get(match_id);
            final String tableName = mTableMap.get(match);
            
            switch (match) {
                case TASK: {
                    
                    // Only a positive row id counts as success; otherwise null is returned and
                    // observers are not notified.
                    final long rowId = SQLUtility.insertWithOnConflict(db, tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    
                    if (rowId > 0) {
                        retUri = ContentUris.withAppendedId(uri, rowId);
                        
                        didUpdate = true;
                    }
                    break;
                }
                case TASK_ID: {
                    throw new IllegalArgumentException("URI not support insert: " + uri);
                }
                default: {
                    throw new IllegalArgumentException("Unknown URI: " + uri);
                }
            }
            
            // The third argument, false, asks not to sync the change to the network.
            if (didUpdate && uri != null) {
                // Notify any observers
                mResolver.notifyChange(uri, null, false);
            }
        }
        
        return retUri;
    }
    
    @Override
    public int update(SQLiteDatabase db, int match_id, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        
        int count = 0;
        
        // A caller from another process gets 0 and nothing is changed.
        if(!isCallingFromSelf()) return count;      // 只允许自己调用
        
        final Uri notifyUri = uri;
        final int match = mMatchMap.get(match_id);
        final String tableName = mTableMap.get(match);
        
        Log.d(LOG_TAG, "update()"+notifyUri+"| match_id = "+match_id+"|match="+match+"|tableName="+tableName+"|selection="+selection);
        
        boolean ignoreNotify = false;
        
        switch (match) {
            case TASK_ID:{
                final long id = ContentUris.parseId(uri);
                selection = SQLUtility.and("_id="+id, selection);
                break;
            }
            case TASK: {
                break;
            }
            default:{
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
        
        final StringBuilder sb = new StringBuilder(120);
        sb.append("UPDATE ");
        sb.append("sc_task");
        sb.append(" SET ");
        
        final Set<Map.Entry<String, Object>> entrySet = values.valueSet();
        final Iterator<Map.Entry<String, Object>> entriesIter = entrySet.iterator();
        
        while(entriesIter.hasNext()){
            final Map.Entry<String, Object> entry = entriesIter.next();
            sb.append(entry.getKey());
            sb.append("=?");
            if(entriesIter.hasNext()){
                sb.append(", ");
            }
        }
        
        if(!TextUtils.isEmpty(selection)){
            sb.append(" WHERE ");
            sb.append(selection);
        }
        
        if(selectionArgs != null){
            for(int i=0; i<selectionArgs.length; ++i){
                sb.append(selectionArgs[i]);
            }
        }
        
        // The ContentValues are bound by the framework here; a TASK URI with an empty selection
        // updates every row.
        count = db.update(tableName, values, selection, selectionArgs);
        
        // Send the changed notification and return
        if(count > 0 && notifyUri != null && !ignoreNotify) {
            mResolver.notifyChange(notifyUri, null, false);
        }
        
        return count;
    }

    @Override
    public int delete(SQLiteDatabase db, int match_id, Uri uri, String selection, String[] selectionArgs){
        
        int count = 0;
        
        if(!isCallingFromSelf()) return count;      // 只允许自己调用
        
        final int match = mMatchMap.get(match_id);
        final String tableName = mTableMap.get(match);
        
        final Uri notifyUri = uri;
        
        boolean ignoreNotify = false;
        
        switch (match) {
            case TASK_ID:{
                final long id = ContentUris.parseId(uri);
                selection = SQLUtility.and("_id="+id, selection);
                break;
            }
            case TASK: {
                break;
            }
            default:{
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
        
        // For the list URI with a null selection, every row in sc_task is deleted.
        count = db.delete(tableName, selection, selectionArgs);
        
        // Send the changed notification and return
        if(count > 0 && notifyUri != null && !ignoreNotify) {
            mResolver.notifyChange(notifyUri, null, false);
        }
        
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(SQLiteDatabase db, int match_id, ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        
        final int numOperations = operations.size();
        // One slot per operation; after a failure the slot for the failed operation and all slots
        // after it stay null.
        final ContentProviderResult[] results = new ContentProviderResult[numOperations];
        
        final long start = System.currentTimeMillis();
        // 打开事务
        if (numOperations > 1) {
            db.beginTransaction();
        }
        
        int i = 0;
        try {
            for (i = 0; i < numOperations; i++) {
                
                try {
                    // At i = 199, operations 0 to 198 are committed, the thread waits for idle,
                    // and a new transaction is opened before operation 199 runs.
                    if ((i + 1) % BULK_SIZE == 0) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        // Blocks only when the batch comes from this process; see waitForIdle.
                        waitForIdle(); // 等待进入空闲状态
                        db.beginTransaction();// 检查点,继续事务                
                    }
                    // Earlier results are passed in so that an operation can refer back to rows
                    // inserted before it in the batch.
                    results[i] = operations.get(i).apply(mParent, results, i);
                } catch (SQLException e) {
                    Log.e(LOG_TAG, "DB applyBatch failed.", e); // 不抛异常
                    break;
                }
            }
        } finally {
            if (numOperations > 1) {
                // i is the index of the failed operation, or the count on success. If operation 0
                // fails, the transaction is rolled back; otherwise it is committed, including the
                // operations before a failure.
                if (i > 0) {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
            }
        }
        
        return results;
    }
    
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        
        Bundle bundle = null;
        
        mCallLock.lock();
        try{
            final Integer id = CALL_MAP.get(method);
            // An unknown method name becomes id 0, which matches no case and goes to the parent
            // class.
            switch(id != null ? id : 0){
                case CALL_ID_REBUILD_DB:
                    bundle = rebuildDB();
                    break;
                case CALL_ID_STATUS_BUSY:
                    stateIdle(false);
                    break;
                case CALL_ID_STATUS_IDEL:
                    stateIdle(true);
                    break;
                default:
                    bundle = super.call(method, arg, extras);
                    break;
            }
        }finally{
            mCallLock.unlock();
        }
        
        return bundle;
    }
    
    /**
     * Outside an incoming binder call, Binder.getCallingPid() returns this process's own pid, so
     * local direct calls also count as self.
     */
    private boolean isCallingFromSelf(){
        final int callerPid = Binder.getCallingPid();
        return callerPid == this.mPid;
    }
    
    private void stateIdle(boolean idle){
        synchronized(mLocker){
            // Going idle cancels a pending timeout. Going busy re-arms it, so busy calls at 0 s
            // and 3 s give an automatic idle at 8 s.
            if(idle){
                mHandler.removeMessages(MSG_IDLE_TIMEOUT);
            }else{
                
                mHandler.removeMessages(MSG_IDLE_TIMEOUT);
                final Message msg = mHandler.obtainMessage(MSG_IDLE_TIMEOUT);
                mHandler.sendMessageDelayed(msg, IDLE_TIMEOUT);    // 进入忙态,并设置超时
            }
            mInIdle = idle;
        }
    }
    
    /**
     * Polls the flag every 100 ms without holding the lock while sleeping. An interrupt is logged
     * and polling goes on.
     */
    private void waitForIdle(){
        // 忙态下循环等待,直到进入空闲状态
        final boolean callerFromSelf = isCallingFromSelf();
        if(callerFromSelf == false){
            return;
        }
        
        while(true){
            final boolean needWait;
            synchronized(mLocker){
                needWait = !mInIdle;
            }
            if(!needWait){
                break;
            }
            
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.w(LOG_TAG, "Sleep Thread failed.", e);
            }
        }
    }
    
    private Bundle rebuildDB() {

        // Relies on registerSQLiteOpenHelper having created the helper already.
        final DatabaseHelper dbHelper = mOpenHelper;
        
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        // Dropping and recreating the table in one transaction means a failure rolls back and the
        // old table is kept.
        db.beginTransaction();
        try {
            // 删除掉原先的表
            db.execSQL("DROP TABLE IF EXISTS sc_task");
            
            // 执行onCreate(), 重建表
            dbHelper.onCreate(db);
            
            // 成功
            db.setTransactionSuccessful();
            
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Rebuild DB failed.", e);
        } finally {
            db.endTransaction();
        }
        
        // Asks SQLite to free memory it does not need after the rebuild.
        SQLiteDatabase.releaseMemory();
        
        // 通知服务数据已清除
        final Intent intent = new Intent(DrasalioService.ACTION_MAIN);
        intent.putExtra("data_cleared", true);
        intent.setPackage(ContextUtils.getPackageName());
        mContext.startService(intent);
        
        return null;
    }
}
