/*
 * Serves file records from a local SQLite database as one sub-provider inside a larger content
 * provider. It registers its own URI patterns with the parent's matcher and keeps a map from those
 * shared codes to the kinds of URI it handles. Queries, inserts, updates, deletes and bulk work
 * then run against the sc_file table and send change notifications. Writes are accepted only from
 * this same process, and named call() methods run one at a time under a lock. A busy flag, set
 * through call() and cleared by a timer on a database thread, makes bulk writes pause between
 * chunks.
 */
package com.branoro.cloud.android.filesync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import cn.drasalio.android.utils.ContextUtils;
import cn.drasalio.android.utils.SQLUtility;

import com.branoro.cloud.android.AbsSubProvider;
import com.branoro.cloud.android.FileReq;
import com.branoro.cloud.android.FileReq.ActionRule;
import com.branoro.cloud.android.DrasalioProvider;
import com.branoro.cloud.android.DrasalioService;
import com.branoro.cloud.android.task.DBThread;
import com.branoro.cloud.android.utils.DatabaseHelper;
import com.branoro.cloud.client.model.SFileInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class FileProvider extends AbsSubProvider<DrasalioProvider> {
	public static final int DB_VERSION = 10;

	/**
	 * Number of rows or batch operations per transaction before bulkInsertFile and applyBatch
	 * commit and start a new one.
	 */
	private static final int BULK_SIZE = 200;

	/**
	 * Delay after the last busy signal before the handler marks the provider idle again, so
	 * waitForIdle can never block for longer than this without a fresh busy call.
	 */
	private static final long IDLE_TIMEOUT = 1000L * 5; // 5 sec.

	private static final String DATABASE = "scfile.db";

	private static final int MSG_IDLE_TIMEOUT = 1;

	/**
	 * Maps each public call() method name to its numeric id; filled once in the static block and
	 * read by call().
	 */
	private static final HashMap<String, Integer> CALL_MAP = new HashMap<String, Integer>();

	private static final String LOG_TAG = FileProvider.class.getSimpleName();

	private static final boolean LOGV = false;

	private static final boolean LOGD = false;

	/**
	 * Local URI kinds. These are the values in mMatchMap, not the codes the parent's matcher
	 * returns, so every entry point first translates its code through mMatchMap.
	 */
	private static final int FILE = 1;

	private static final int FILE_ID = 2;

	private static final int FILE_PARENT = 3;

	private static final int V_FILE_ALL = 10;

	private static final int V_FOLDER = 11;

	private static final int V_FILE = 12;

	private static IntentFilter FILE_CHNAGE_BROADCAST_FILTER = null;

	public static final String CALL_REBUILD_DB = "rebuild";

	public static final String CALL_REFRESH_FID = "refresh_fid";

	public static final String CALL_STATUS_BUSY = "status_busy";

	public static final String CALL_STATUS_IDEL = "status_idle";

	public static final String CALL_COPY = "copy";

	public static final String CALL_MOVE = "move";

	public static final String CALL_RENAME = "rename";

	public static final String CALL_DELETE = "delete";
	
	public static final String CALL_MKDIRS = "mkdir";

	public static final String CALL_DELETES = "deletes";

	private static final int CALL_ID_REBUILD_DB = 1;

	private static final int CALL_ID_REFRESH_FID = 2;

	private static final int CALL_ID_STATUS_BUSY = 3;

	private static final int CALL_ID_STATUS_IDEL = 4;

	private static final int CALL_ID_COPY = 6;

	private static final int CALL_ID_MOVE = 7;
	
	private static final int CALL_ID_MKDIRS = 10;

	private static final int CALL_ID_RENAME = 8;

	private static final int CALL_ID_DELETE = 9;

	private static final int CALL_ID_DELETES = 11;

	public static final String EXTRA_CALL_NAME = "name";

	public static final String EXTRA_CALL_MTIME = "mtime";
	
	public static final String EXTRA_CALL_CTIME = "ctime";

	public static final String EXTRA_CALL_PARENT = "parent";

	public static final String EXTRA_CALL_GID = "gid";

	public static final String EXTRA_CALL_FID = "fid";

	public static final String EXTRA_CALL_DES_DIR = "des_dir";

	public static final String EXTRA_CALL_DES_NAME = "des_name";

	public static final String EXTRA_CALL_ACCOUNT = "account";

	public static final String EXTRA_CALL_FILES = "files";

	/**
	 * Method names this sub-provider claims, given to the parent through getCallMathed; the order
	 * follows HashMap iteration, not the declarations above.
	 */
	private static final String[] CALL_ARRAY;

	static {
		CALL_MAP.put(CALL_REBUILD_DB, CALL_ID_REBUILD_DB);
		CALL_MAP.put(CALL_REFRESH_FID, CALL_ID_REFRESH_FID);
		CALL_MAP.put(CALL_STATUS_BUSY, CALL_ID_STATUS_BUSY);
		CALL_MAP.put(CALL_STATUS_IDEL, CALL_ID_STATUS_IDEL);
		CALL_MAP.put(CALL_COPY, CALL_ID_COPY);
		CALL_MAP.put(CALL_MOVE, CALL_ID_MOVE);
		CALL_MAP.put(CALL_DELETE, CALL_ID_DELETE);
		CALL_MAP.put(CALL_RENAME, CALL_ID_RENAME);
		CALL_MAP.put(CALL_MKDIRS, CALL_ID_MKDIRS);
		CALL_MAP.put(CALL_DELETES, CALL_ID_DELETES);
		CALL_ARRAY = (new ArrayList<String>(CALL_MAP.keySet()))
				.toArray(new String[CALL_MAP.size()]);
	}

	/**
	 * Created lazily in registerSQLiteOpenHelper and closed and cleared in shutdown; every private
	 * call helper reads it directly.
	 */
	private DatabaseHelper mOpenHelper;

	/**
	 * Runs on the DBThread looper created in onCreate; it only delivers the idle timeout message.
	 */
	private Handler mHandler;

	private final Object mLocker = new Object();

	/**
	 * Read and written only while holding mLocker, so stateIdle and waitForIdle see a consistent
	 * value.
	 */
	private boolean mInIdle = true;

	private final String mBaseDirType;

	private final String mBaseItemType;

	/**
	 * Makes call() run one request at a time, no matter which thread the request arrives on.
	 */
	private final ReentrantLock mCallLock = new ReentrantLock();

	/**
	 * Holds the parent-matcher code assigned to the FILE_PARENT patterns; the fid delete helpers
	 * pass it so delete() takes the FileReq branch.
	 */
	private int MATCH_ID_FID = 0;

	/**
	 * Captured once at construction and compared with Binder.getCallingPid() to tell in-process
	 * callers from others.
	 */
	private final int mPid = Process.myPid();

	/**
	 * Key is the code registered with the shared UriMatcher, value is one of the local kinds
	 * above.
	 */
	private final SparseIntArray mMatchMap = new SparseIntArray();

	/**
	 * Only the three file kinds have a table; the v_file kinds get null and are rejected by every
	 * operation.
	 */
	private final SparseArray<String> mTableMap = new SparseArray<String>();

	public FileProvider(DrasalioProvider parent, String authority) {
		super(parent, authority);

		// With authority "auth" this prefix becomes "vnd.android.cursor.dir/auth.", and getType
		// appends "file" to it.
		mBaseDirType = "vnd.android.cursor.dir/" + authority + ".";
		mBaseItemType = "vnd.android.cursor.item/" + authority + ".";

		mTableMap.put(FILE, "sc_file");
		mTableMap.put(FILE_ID, "sc_file");
        mTableMap.put(FILE_PARENT, "sc_file");
    }

	@Override
	protected int registerMatch(UriMatcher uriMather, int code) {
		int id = 0;
		// id++ is a post-increment, so code keeps the base value while id becomes 1.
		code += (id++);
		mMatchMap.put(code, FILE);
		uriMather.addURI(mAuthority, "file", code);

		code++;
		id++;
		mMatchMap.put(code, FILE_ID);
		uriMather.addURI(mAuthority, "file/#", code);

		code++;
		id++;
		mMatchMap.put(code, FILE_PARENT);
		uriMather.addURI(mAuthority, "parent", code);

		this.MATCH_ID_FID = code;

		StringBuilder parent = new StringBuilder("parent");
		for (int i = 0; i <= 127; i++) {
			parent.append("/*");
			uriMather.addURI(mAuthority, parent.toString(), code);
		}

		code++;
		id++;
		mMatchMap.put(code, V_FILE_ALL);
		uriMather.addURI(mAuthority, "v_file", code);

		code++;
		id++;
		mMatchMap.put(code, V_FOLDER);
		uriMather.addURI(mAuthority, "v_file/#", code);

		code++;
		id++;
		mMatchMap.put(code, V_FILE);
		uriMather.addURI(mAuthority, "v_file/#/#", code);
		return id;
	}

	@Override
	public String getType(Uri uri, int code) {
		switch (mMatchMap.get(code)) {
		case FILE:
			return mBaseDirType + "file";
		case FILE_ID:
			return mBaseItemType + "file";
		case FILE_PARENT: {
			FileReq req = new FileReq(uri);
			// depth 0..0 addresses the single item itself
			if ((req.depthFrom | req.depthTo) == 0) {
				return mBaseItemType + "file";
			}
			return mBaseDirType + "file";
		}
		case V_FILE_ALL:
		case V_FOLDER:
			return mBaseDirType + "file";
		case V_FILE:
			return mBaseItemType + "file";
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	protected void registerSQLiteOpenHelper(SparseArray<SQLiteOpenHelper> map) {
		DatabaseHelper helper = mOpenHelper;
		if (helper == null) {
			helper = new DatabaseHelper(mContext, DATABASE, DB_VERSION,
					FileModel.BUILDER);
			mOpenHelper = helper;
		}

		int length = mMatchMap.size();
		for (int i = 0; i < length; i++) {
			int key = mMatchMap.keyAt(i);
			map.put(key, helper);
		}
	}

	@Override
	protected String[] getCallMathed() {
		return CALL_ARRAY;
	}

	@Override
	protected boolean isSupportBulkInsert(int match) {
		match = mMatchMap.get(match);
		return (match == FILE);
	}

	/**
	 * Closing and clearing the helper lets a later registerSQLiteOpenHelper build a new one.
	 */
	protected void shutdown() {
		super.shutdown();

		if (mOpenHelper != null) {
			mOpenHelper.close();
			mOpenHelper = null;
		}
	}

	protected void onCreate() {
		super.onCreate();

		DBThread thread = DBThread.startThread();
		// Idle timeout messages are handled on the database thread, which is where the busy flag
		// is cleared after IDLE_TIMEOUT.
		mHandler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_IDLE_TIMEOUT:
					stateIdle(true);
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		};
	}

	/**
	 * Reads are open to any caller, unlike the write methods. A FILE_PARENT query also sets a
	 * notification URI and can start a background refresh.
	 */
	@Override
	public Cursor query(SQLiteDatabase db, int code, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		code = mMatchMap.get(code);

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		String table = mTableMap.get(code);
		if (table != null) {
			qb.setTables(table);
		}

		Cursor c = null;
		switch (code) {
		case FILE_ID:
 			// file/42 adds the condition _id=42, combined by SQLUtility.and with any caller
 			// selection, and then falls through to the plain table query.
 			long id = ContentUris.parseId(uri);
			selection = SQLUtility.and("_id=" + id, selection);
		case FILE:
			c = qb.query(db, projection, selection, selectionArgs, null, null,
					sortOrder);
			break;
		case FILE_PARENT:
			FileReq req = new FileReq(uri);

			req.computeQuery(mResolver, projection, selection, selectionArgs,
					false);

			c = qb.query(db, projection, req.getSelection(),
					req.getSelectionArgs(), null, null, sortOrder);

			// Cross-process queries watch the notify URI unless the request says NOT_DO;
			// in-process queries watch it only when the request says FORCE.
			if ((!isCallingFromSelf() && req.notifyByUri != ActionRule.NOT_DO)
					|| (req.notifyByUri == ActionRule.FORCE)) {
				Uri notifyUri = req.getNotifyUri(mResolver, c);
				c.setNotificationUri(mResolver, notifyUri);
			}

			// Runs after the cursor is built, so the refresh service is started even if the query
			// returns no rows.
			checkNeedRefresh(req);
			break;
		case V_FILE_ALL:
		case V_FOLDER:
		case V_FILE:
			throw new IllegalArgumentException("URI not support query: " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return c;
	}

	private void checkNeedRefresh(FileReq req) {
		// A request without a refresh rule is treated as AUTO, which starts a refresh just like
		// any other value except NOT_DO.
		ActionRule refresh = (req.refresh != null) ? req.refresh : ActionRule.AUTO;
		if (!ActionRule.NOT_DO.equals(refresh)) {
			Context context = mContext;
			Intent intent = new Intent(context, DrasalioService.class);
			intent.setAction(FileServiceImpl.ACTION_REFRESH);
			intent.setData(req.uri);

			// Limits the explicit service intent to this app's own package.
			intent.setPackage(ContextUtils.getPackageName());
			context.startService(intent);
		}
	}

	@Override
	public Uri insert(SQLiteDatabase db, int code, Uri uri,
			ContentValues values) 
	{
		Uri result = null;
		code = mMatchMap.get(code);
		
		if (!isCallingFromSelf()) {
			return result;
		}
       
		String table = mTableMap.get(code);

		boolean notifyChange = false;
		switch (code) {
		case FILE: {
			// With CONFLICT_IGNORE a row that clashes with an existing one is skipped; the id is
			// then not positive, so no URI is returned and no notification is sent.
			long id = SQLUtility.insertWithOnConflict(db, table, null, values,
					SQLiteDatabase.CONFLICT_IGNORE);
			if (id > 0) {
				result = ContentUris.withAppendedId(uri, id);
			}

			// The values must hold a numeric parent, since it is unboxed to build the notification
			// URI for that folder and row.
			long parent = values.getAsLong("parent");
			Uri notifyUri = FileModel.generateNotifyUri(parent, id);
			if (id > 0 && notifyUri != null && !notifyChange) {
				mResolver.notifyChange(notifyUri, null, false);
			}
			break;
		}
		case FILE_ID:
		case V_FILE_ALL:
		case V_FOLDER:
		case V_FILE:
			throw new IllegalArgumentException("URI not support insert: " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		return result;
	}

	@Override
    public int update(SQLiteDatabase db, int code, Uri uri,
            ContentValues values, String selection, String[] selectionArgs) 
    {
        int result = 0;
        if (!isCallingFromSelf()) {
            return result;
        }
        code = mMatchMap.get(code);

        Uri notifyUri = uri;
        String table = mTableMap.get(code);

        boolean notifyChange = false;
        switch (code) {
        case FILE:
            break;
        case FILE_ID: {
            long id = ContentUris.parseId(uri);
            selection = SQLUtility.and("_id=" + id, selection);
            break;
        }
        case V_FILE_ALL:
        case V_FOLDER:
        case V_FILE:
            throw new IllegalArgumentException("URI not support update: " + uri);
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        result = db.update(table, values, selection, selectionArgs);
        
        // Both supported kinds replace the request URI with the catch-all notify URI, so observers
        // of any folder are told.
        if(code == FILE_ID || code == FILE){
            notifyUri = FileModel.generateNotifyUri(null, null);
        }

        if (result > 0 && notifyUri != null && !notifyChange) {
            mResolver.notifyChange(notifyUri, null, false);
        }

        return result;
    }

	@Override
	public int delete(SQLiteDatabase db, int code, Uri uri, String selection,
			String[] selectionArgs) {
		int result = 0;
		if (!isCallingFromSelf()) {
			return result;
		}

		int matchId = code;
		code = mMatchMap.get(code);
		String table = mTableMap.get(code);
		Uri notifyUri = null;
		boolean notifyChange = false;
		switch (code) {
		case FILE_ID: {
			long id = ContentUris.parseId(uri);
			selection = SQLUtility.and("_id=" + id, selection);
		}
		case FILE: {
			Set<Long> parents = new HashSet<Long>();
			if (selection != null) {
				// The original matcher code is passed because query() translates it through
				// mMatchMap again. The rows must be read before db.delete below, while they still
				// exist.
				Cursor cursor = query(db, matchId, uri, null, selection,
						selectionArgs, null);
				try {
					if (cursor != null) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							long parent = cursor.getLong(cursor.getColumnIndex("parent"));
							parents.add(parent);
							cursor.moveToNext();
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			
			
			// If every affected row shares one parent, only that folder is notified; several
			// parents, or a null selection that deletes every row, fall back to the catch-all URI.
			if (parents.size() == 1) {
				notifyUri = FileModel.generateNotifyUri(parents.iterator().next(), null);
			} else {
				notifyUri = FileModel.generateNotifyUri(null, null);
			}
			
			result = db.delete(table, selection, selectionArgs);
			break;
		}
		case FILE_PARENT: {
			FileReq req = new FileReq(uri);
			req.computeQuery(mResolver, null, selection, selectionArgs, true);
			result = db.delete(table, req.getSelection(),
					req.getSelectionArgs());
			notifyUri = req.getNotifyUri(mResolver, null);
			break;
		}
		case V_FILE_ALL:
		case V_FOLDER:
		case V_FILE:
			throw new IllegalArgumentException("URI not support delete: " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		if (result > 0 && notifyUri != null && !notifyChange) {
			mResolver.notifyChange(notifyUri, null, false);
		}

		return result;
	} 

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Unlocked in the finally block, so an exception thrown by a helper still frees the next
		// call.
		mCallLock.lock();
		try {
			Integer callId = CALL_MAP.get(method);
			switch (callId) {
			case CALL_ID_REBUILD_DB:
				return rebuildDB();
			case CALL_ID_REFRESH_FID:
				if (!TextUtils.isEmpty(arg)) {
					return refreshFid(arg);
				}
				break;
			case CALL_ID_STATUS_BUSY:
				stateIdle(false);
				break;
			case CALL_ID_STATUS_IDEL:
				stateIdle(true);
				break;
			case CALL_ID_MKDIRS: {
				// Copies every extra into a plain map so SFileInfo can read the directory fields
				// from it.
				if (!TextUtils.isEmpty(arg) && extras != null) {
					Set<String> keys = extras.keySet();
					Map<String, Object> info = new HashMap<String, Object>();
					for (String key : keys) {
						info.put(key, extras.get(key));
					}
					createDir(info);
				}
				// continues with the rename below
			}
			case CALL_ID_RENAME: {
				// arg is the fid to match. A missing des_name gives null, and a missing mtime
				// gives 0 from Bundle.getLong.
				if (!TextUtils.isEmpty(arg) && extras != null) {
					String destName = extras.getString(EXTRA_CALL_DES_NAME);
					long mtime = extras.getLong(EXTRA_CALL_MTIME);
					return rename(arg, destName, mtime);
				}
				break;
			}
			case CALL_ID_DELETE: {
				// arg only has to be non-empty; the row is chosen by the gid and fid extras, and
				// each of them is 0 when absent.
				if (!TextUtils.isEmpty(arg) && extras != null) {
					long gid = extras.getLong(EXTRA_CALL_GID);
					long fid = extras.getLong(EXTRA_CALL_FID);
					return delete(gid, fid);
				}
				break;
			}
			case CALL_ID_DELETES: {
				long[] files = (extras == null) ? null : extras.getLongArray(EXTRA_CALL_FILES);
				// A missing gid extra becomes 0 through getLong, and null only when there are no
				// extras at all.
				Long gid = (extras == null) ? null : extras.getLong(EXTRA_CALL_GID);
				if (files != null) {
					return deletes(gid, files);
				}
				break;
			}
			case CALL_ID_COPY: {
				String src = arg;
				String des_dir = (extras == null) ? null : extras.getString(EXTRA_CALL_DES_DIR);
				String des_name = (extras == null) ? null : extras.getString(EXTRA_CALL_DES_NAME);

				if (!TextUtils.isEmpty(src) && TextUtils.isEmpty(des_dir) && !TextUtils.isEmpty(des_name)) {
				}
				break;
			}

			case CALL_ID_MOVE: {
				// All extras become the file description; copy() then updates the row whose fid
				// matches it.
				if (!TextUtils.isEmpty(arg) && extras != null) {
					Set<String> keys = extras.keySet();
					Map<String, Object> info = new HashMap<String, Object>();
					for (String key : keys) {
						info.put(key, extras.get(key));
					}
					return copy(info);
				}
				break;
			}
			default:
				return super.call(method, arg, extras);
			}
			return null;
		} finally {
			mCallLock.unlock();
		}
	}

	/**
	 * Builds the column values for one directory row from the supplied fields and hands them to
	 * bulkInsert with the file kind and content URI.
	 */
	private Bundle createDir(Map<String, Object> info) {
		SFileInfo fi = new SFileInfo(info);

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		ArrayList<ContentValues> list = new ArrayList<ContentValues>(1);
		FileModel group = new FileModel(mResolver, fi);
		list.add(group.getUncommitedValues(false));

		ContentValues[] copy = new ContentValues[list.size()];
		copy = list.toArray(copy);
		bulkInsert(db, FILE, FileModel.getContentUri(), copy);

		return null;
	}

	/**
	 * Sets name and mtime on the rows whose fid column equals the given string, through the normal
	 * update path and its notification.
	 */
	private Bundle rename(String uri, String destName, long mtime) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", destName);
		values.put("mtime", mtime);
		String where = SQLUtility.getSelection("fid");
		String[] args = { uri };
		update(db, FILE, FileModel.getContentUri(), values, where, args);
		return null;
	}

	private Bundle delete(long gid, long fid) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// The URI is built with ActionRule.NOT_DO, so the FileReq delete does not start a refresh.
		Uri uri = FileReq.generateUri(gid, fid, fid, 0, 127,
				1, ActionRule.NOT_DO);
		delete(db, MATCH_ID_FID, uri, null, null);
		return null;
	}

	/**
	 * Runs one FILE_PARENT delete per fid with the same gid, so each deleted item sends its own
	 * notification.
	 */
	private Bundle deletes(long gid, long[] fids) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		for(long key : fids){
			Uri uri = FileReq.generateUri(gid, key, key, 0, 127,
					1, ActionRule.NOT_DO);
			delete(db, MATCH_ID_FID, uri, null, null);
		}
		
		return null;
	}

	/**
	 * Turns the file description into column values through FileModel and writes them over the row
	 * whose fid matches, using update() and its catch-all notification.
	 */
	private Bundle copy(Map<String, Object> info) {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		SFileInfo from = new SFileInfo(info);
		FileModel fm =  new FileModel(mResolver, from);
		ContentValues values = fm.getUncommitedValues(false);
		String where = SQLUtility.getSelection("fid");
		String fid = from.getFid() + "";
		String[] args = { fid };
		update(db, FILE, FileModel.getContentUri(), values, where, args);
		return null;
	}

	/**
	 * arg must be a content URI string. Only strings that the parent's matcher maps to a
	 * FILE_PARENT code start a refresh; anything else, including a string that matches nothing and
	 * so maps to 0, is logged.
	 */
	private Bundle refreshFid(String arg) {
		Uri uri = null;
		if (!TextUtils.isEmpty(arg)) {
			uri = Uri.parse(arg);
		}

		if (uri != null) {
			int code = mParent.mURIMatcher.match(uri);
			code = mMatchMap.get(code);
			if (code == FILE_PARENT) {
				checkNeedRefresh(new FileReq(uri));
				return null;
			}
		}

		Log.w(LOG_TAG, "Bad argument to call refreshFid(). arg=" + arg);
		return null;
	}

	@Override
	public int bulkInsert(SQLiteDatabase db, int code, Uri uri,
			ContentValues[] values) {
		code = mMatchMap.get(code);

		Uri notifyUri = null;

		int count = 0;
		switch (code) {
		case FILE: {
			Set<Long> parents = new HashSet<Long>();
			count = bulkInsertFile(db, values, parents);
			if (count > 0) {
				// When all inserted rows share one parent, only that folder is notified; otherwise
				// the catch-all URI is used.
				if (parents.size() == 1) {
					notifyUri = FileModel.generateNotifyUri(parents.iterator().next(), null);
					break;
				}
				notifyUri = FileModel.generateNotifyUri(null, null);
			}
			break;
		}
		}

		if (count > 0 && notifyUri != null) {
			mResolver.notifyChange(notifyUri, null);
		}

		return count;
	}

	private int bulkInsertFile(SQLiteDatabase db, ContentValues[] values,
			Set<Long> parents) {
		int count = 0;
		int length = values.length;
		// Waits before the first transaction as well as at each chunk boundary, so the whole load
		// yields to a busy period.
		waitForIdle();
		db.beginTransaction();
		try {
			DatabaseUtils.InsertHelper h = new DatabaseUtils.InsertHelper(db,
					"sc_file");
			for (int i = 0; i < length; i++) {
				// The commit happens before row i is written. With 450 rows the commits hold rows
				// 0–198, then 199–398, and the final commit holds 399–449.
				if (((i + 1) % BULK_SIZE) == 0) {
					db.setTransactionSuccessful();
					db.endTransaction();
					waitForIdle();
					db.beginTransaction();
				}
				ContentValues value = values[i];
				// InsertHelper.replace uses REPLACE semantics, so a row that clashes on a unique
				// key replaces the existing one instead of being skipped.
				long id = h.replace(value);
				if (id > 0) {
					long parent = value.getAsLong("parent");
					parents.add(parent);
					count++;
				}
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			count = 0;
			Log.e(LOG_TAG, "Insert DB failed.", e);
		} finally {
			db.endTransaction();
		}
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(SQLiteDatabase db, int code,
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		int numOperations = operations.size();
		ContentProviderResult[] results = new ContentProviderResult[numOperations];

		// A single operation runs without an explicit transaction; larger batches are wrapped and
		// committed every BULK_SIZE operations, pausing for idle in between.
		if (numOperations > 1) {
			db.beginTransaction();
		}

		int i = 0;
		try {
			for (; i < numOperations; i++) {
				if (((i + 1) % BULK_SIZE) == 0) {
					db.setTransactionSuccessful();
					db.endTransaction();
					waitForIdle();
					db.beginTransaction();
				}
				results[i] = operations.get(i).apply(mParent, results, i);
			}
			if (numOperations > 1 && i > 0) {
				db.setTransactionSuccessful();
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG, "DB applyBatch failed.", e);
			throw e;
		} finally {
			// Ending without setTransactionSuccessful rolls back only the current chunk when an
			// operation throws; earlier chunks are already committed.
			if (numOperations > 1) {
				db.endTransaction();
			}
		}

		return results;
	}

	private boolean isCallingFromSelf() {
		return Binder.getCallingPid() == mPid;
	}

	/**
	 * Both states cancel any pending timeout. Going busy schedules a new one, so repeated busy
	 * calls keep pushing the return to idle IDLE_TIMEOUT further out.
	 */
	private void stateIdle(boolean idle) {
		synchronized (mLocker) {
			if (idle) {
				mHandler.removeMessages(MSG_IDLE_TIMEOUT);
			} else {
				mHandler.removeMessages(MSG_IDLE_TIMEOUT);
				mHandler.sendMessageDelayed(
						mHandler.obtainMessage(MSG_IDLE_TIMEOUT), IDLE_TIMEOUT);
			}
			mInIdle = idle;
		}
	}

	/**
	 * Blocks only when the binder calling pid is this process's own. It polls the flag every 100
	 * ms until stateIdle(true) runs, either from a call or from the timeout.
	 */
	private void waitForIdle() {
		boolean sleep;
		boolean calledFromSelf = isCallingFromSelf();
		while (calledFromSelf) {
			synchronized (mLocker) {
				if (!mInIdle) {
					sleep = true;
				} else {
					sleep = false;
				}
			}

			if (sleep) {
				try {
					// An interrupt is logged and the loop keeps polling.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.w(LOG_TAG, "Sleep Thread failed.", e);
				}
			} else {
				break;
			}
		}
	}

	/**
	 * Drops and recreates sc_file in one transaction; a failure is logged and rolled back.
	 */
	private Bundle rebuildDB() {
		DatabaseHelper helper = mOpenHelper;
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("DROP TABLE IF EXISTS sc_file");
			helper.onCreate(db);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(LOG_TAG, "Rebuild DB failed.", e);
		} finally {
			db.endTransaction();
		}
		// The notification and the service start below run whether or not the rebuild succeeded.
		SQLiteDatabase.releaseMemory();

		mResolver.notifyChange(FileModel.generateNotifyUri(null, null), null,
				false);

		// Tells the main service, inside this package, that the stored data was cleared.
		Intent intent = new Intent(DrasalioService.ACTION_MAIN);
		intent.putExtra("data_cleared", true);
		intent.setPackage(ContextUtils.getPackageName());
		mContext.startService(intent);
		return null;
	}

	/**
	 * Builds one static filter on first use: the sync action plus item and dir types for file and
	 * group, in the same form that getType produces for files.
	 */
	public static IntentFilter getSyncBroadcastFilter() {
		if (FILE_CHNAGE_BROADCAST_FILTER == null) {
			FILE_CHNAGE_BROADCAST_FILTER = new IntentFilter(
					DrasalioService.ACTION_SYNC);
			try {
				FILE_CHNAGE_BROADCAST_FILTER.addDataType("vnd.android.cursor.item/"
						+ DrasalioProvider.getAuthority() + ".file");
				FILE_CHNAGE_BROADCAST_FILTER.addDataType("vnd.android.cursor.dir/"
						+ DrasalioProvider.getAuthority() + ".file");
				FILE_CHNAGE_BROADCAST_FILTER.addDataType("vnd.android.cursor.item/"
						+ DrasalioProvider.getAuthority() + ".group");
				FILE_CHNAGE_BROADCAST_FILTER.addDataType("vnd.android.cursor.dir/"
						+ DrasalioProvider.getAuthority() + ".group");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				Log.e(LOG_TAG, "Unscheduled Exception", e);
			}
		}
		return FILE_CHNAGE_BROADCAST_FILTER;
	}
}
