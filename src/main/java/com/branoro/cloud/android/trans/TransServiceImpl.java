/*
 * Records transfer tasks as rows in a content provider and drives their processing from those
 * rows. Each remote call packs its arguments into a Message, and addAction queues it under an
 * increasing id; one background HandlerThread then runs the queued actions one at a time in id
 * order through doAction, which inserts, updates or deletes provider rows and hands a Result to
 * the caller's callback. The ContentObserver on the task URI, login and network changes all call
 * updateFromProvider, which starts an UpdateThread that re-reads active rows every second, keeps
 * mTransTasks in step with them, feeds them to TransHandler and broadcasts running and waiting
 * counts. mHasUpdata and mUpdateThread, guarded by the instance lock, let that thread stop once
 * nothing runs and no change is pending, and let needKeepService report whether work remains.
 */
package com.branoro.cloud.android.trans;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.drasalio.android.log.Log;
import cn.drasalio.android.utils.NetworkHelpers;

import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.IDrasalioService;
import com.branoro.cloud.android.MidConstants;
import com.branoro.cloud.android.Result;
import com.branoro.cloud.android.DrasalioService;
import com.branoro.cloud.android.user.UserServiceImpl;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.exception.DrasalioException;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class TransServiceImpl extends ITransService.Stub implements IDrasalioService {
	private static final String LOG_TAG = TransServiceImpl.class
			.getSimpleName();

	public static final String WAITING_COUNT = "waiting_count";
	public static final String RUNNING_COUNT = "running_count";
	public static final String ACTION_TRANS_NOTIFICATION = MidConstants.ACTION_TRANS_NOTIFICATION;
	/**
	 * Equal to 2^32; passed unchanged to TransModel.generateUploadTransItem for each upload row
	 * built in _doAddUploadTask.
	 */
	private static final long UPLOAD_SIZE_LIMIT = 0x100000000L;

	public static final String ACTION_TRANS = MidConstants.ACTION_SERV_TRANS;

	private DrasalioService mContext;

	/**
	 * Id of the last entry nextAction probed in mActionMap; it only moves forward, one step per
	 * probe.
	 */
	private int mCurrentId;

	/**
	 * Cache of task rows keyed by _id, read and written only from UpdateThread.run, which
	 * reconciles it against the provider on every pass.
	 */
	private HashMap<Integer, TransModel> mTransTasks = new HashMap<Integer, TransModel>();

	private TransHandler mTransHandler;

	private TransManagerContentObserver mObserver;

	/**
	 * Set under the instance lock by updateFromProvider and cleared by each UpdateThread pass;
	 * while it is true the update thread keeps looping and needKeepService reports -1.
	 */
	boolean mHasUpdata;

	private HandlerThread mTransThread;

	/**
	 * Queued action messages keyed by the id addAction gave them; nextAction removes each entry as
	 * it hands it out.
	 */
	private SparseArray<Message> mActionMap;
	
	private int mLatestId;

	/**
	 * Internal trigger telling ActionHandler to pull the next queued action; it is never stored in
	 * mActionMap.
	 */
	private static final int MSG_ID_NEXT = 999;
	private static final int MSG_ADD_UPLOAD_TASK = 1001;
	private static final int MSG_ADD_DOWNLOAD_TASK = 1002;
	private static final int MSG_REMOVE_TASK_BY_ID = 1003;
	private static final int MSG_PAUSE_TASK_BY_ID = 1004;
	private static final int MSG_START_TASK_BY_ID = 1005;
	private static final int MSG_REMOVE_ALL_FINISHED_TASK = 1006;
	private static final int MSG_REMOVE_ALL_NOT_FINISHED_TASK = 1007;
	private static final int MSG_REMOVE_ALL_TASK = 1008;
	private static final int MSG_RESUME_ALL_TASK = 1009;
	private static final int MSG_PAUSE_ALL_TASK = 1010;

	private static final int MSG_ALLOW_UPLOAD = 1011;

	/**
	 * Created lazily by getHandler on the looper of mTransThread, so every queued action runs on
	 * that one background thread.
	 */
	private Handler mHandler;

	/**
	 * Non-null only while a reconciliation thread may be running; the thread sets it back to null
	 * itself just before it stops.
	 */
	private UpdateThread mUpdateThread;

	public TransServiceImpl(DrasalioService serv) {
		mContext = serv;

		mActionMap = new SparseArray<Message>();
	}

	@Override
	public void onCreate() {
		// The observer's Handler is created on the thread running onCreate, so onChange arrives on
		// that thread's looper; passing true also reports changes to per-row URIs under the task
		// URI.
		mObserver = new TransManagerContentObserver();
		mContext.getContentResolver().registerContentObserver(
				TransModel.getContentUri(), true, mObserver);

		// Both counters start at -1 so that the first id addAction hands out, 0, is the first id
		// nextAction probes after its pre-increment.
		mCurrentId = -1;
		mLatestId = -1;
	}

	@Override
	public long needKeepService() {
		// Returns -1 while a provider change waits to be picked up or the update thread is still
		// alive, and 0 once both are done; it reads under the same lock the update thread takes
		// before deciding to stop.
		synchronized (this) {
			if (mHasUpdata) {
				return -1;
			}
			if (mUpdateThread != null && mUpdateThread.isAlive())
				return -1;
		}
		return 0;
	}

	/**
	 * Like the other public task methods, it only packs its arguments into a Message with the
	 * callback in obj and queues it; the work and callback.done happen later on the background
	 * thread, so this returns before any row is inserted.
	 */
	@Override
	public void addUploadTask(String account, long gid, long parent,
			String[] lpaths, boolean over_write, boolean is_show,
			ICallback callback) throws RemoteException {
		Message msg = getHandler().obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putStringArray("local_path", lpaths);
		bundle.putString("account", account);
		bundle.putLong("gid", gid);
		bundle.putLong("parent", parent);
		bundle.putBoolean("over_write", over_write);
		bundle.putBoolean("is_show", is_show);
		msg.setData(bundle);
		msg.obj = callback;
		msg.what = MSG_ADD_UPLOAD_TASK;
		addAction(msg);
	}

	/**
	 * The check runs on the background thread in _doAllowUpload; a refusal reaches the callback as
	 * a Result carrying an error, not as an exception here.
	 */
	@Override
	public void allowUpload(long gid, long size, ICallback callback)
			throws RemoteException {
		Message msg = getHandler().obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putLong("gid", gid);
		bundle.putLong("TOTALSIZE", size);
		msg.setData(bundle);
		msg.obj = callback;
		msg.what = MSG_ALLOW_UPLOAD;
		addAction(msg);
	}

	/**
	 * With isDirectDownload true, trans_datas must not be null or hold more than one entry, or
	 * _doAddDownloadTask fails the action with an IllegalArgumentException reported through the
	 * callback.
	 */
	@Override
	public void addDownloadTask(String account, long gid, long fid,
			TransInfo[] trans_datas, String localPath,
			boolean isDirectDownload, ICallback callback)
			throws RemoteException {
		Message msg = getHandler().obtainMessage();

		Bundle bundle = new Bundle();
		bundle.putString("local_path", localPath);
		bundle.putParcelableArray("TRANSINFOS", trans_datas);
		bundle.putString("account", account);
		bundle.putLong("gid", gid);
		bundle.putLong("fid", fid);
		bundle.putBoolean("direct_task", isDirectDownload);

		msg.setData(bundle);
		msg.obj = callback;
		msg.what = MSG_ADD_DOWNLOAD_TASK;
		addAction(msg);
	}

	/**
	 * isDirectTask selects between the two delete paths in _doRemoveTaskByID, including whether id
	 * is also matched against identify_id.
	 */
	@Override
	public void removeTask(String account, int id, boolean isDirectTask,
			ICallback callback) throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_REMOVE_TASK_BY_ID);
		Bundle bundle = new Bundle();
		bundle.putString("account", account);
		bundle.putInt("_id", id);
		bundle.putBoolean("direct_task", isDirectTask);
		msg.setData(bundle);
		msg.obj = callback;
		addAction(msg);
	}

	@Override
	public void pauseTask(String account, int id, ICallback callback)
			throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_PAUSE_TASK_BY_ID);
		Bundle bundle = new Bundle();
		bundle.putString("account", account);
		bundle.putInt("_id", id);
		msg.obj = callback;
		msg.setData(bundle);
		addAction(msg);
	}

	@Override
	public void resumeTask(String account, int id, ICallback callback) {
		Message msg = getHandler().obtainMessage(MSG_START_TASK_BY_ID);
		Bundle bundle = new Bundle();
		bundle.putString("account", account);
		bundle.putInt("_id", id);
		msg.setData(bundle);
		msg.obj = callback;
		addAction(msg);
	}

	@Override
	public void removeAllTask(String account, ICallback callback)
			throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_REMOVE_ALL_TASK);
		Bundle bundle = new Bundle();
		bundle.putString("account", account);
		msg.obj = callback;
		msg.setData(bundle);
		addAction(msg);
	}

	@Override
	public void pauseAllTask(String account, ICallback callback) {
		Message msg = getHandler().obtainMessage(MSG_PAUSE_ALL_TASK);
		Bundle bundle = new Bundle();
		bundle.putString("account", account);
		msg.setData(bundle);
		msg.obj = callback;
		addAction(msg);
	}

	@Override
	public void resumeAllTask(String account, ICallback callback) {
		Message msg = getHandler().obtainMessage(MSG_RESUME_ALL_TASK);
		Bundle bundle = new Bundle();
		bundle.putString("account", account);
		msg.setData(bundle);
		msg.obj = callback;
		addAction(msg);
	}

	@Override
	public void removeAllFinishedTask(String account, ICallback callback)
			throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_REMOVE_ALL_FINISHED_TASK);
		Bundle bundle = new Bundle();
		bundle.putString("account", account);
		msg.setData(bundle);
		msg.obj = callback;
		addAction(msg);
	}

	@Override
	public void removeAllNotFinishedTask(String account, ICallback callback)
			throws RemoteException {
		Message msg = getHandler()
				.obtainMessage(MSG_REMOVE_ALL_NOT_FINISHED_TASK);
		Bundle bundle = new Bundle();
		bundle.putString("account", account);
		msg.setData(bundle);
		msg.obj = callback;
		addAction(msg);
	}

	@Override
	public void onDestroy() {
		if (mObserver != null) {
			// Unregistering stops provider changes from starting new reconciliation passes through
			// the observer.
			mContext.getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
	}

	/*================		account module		==========================*/
	@Override
	public void onLogined(String account) {
		// Starts a reconciliation pass so task rows already stored in the provider are picked up
		// after login.
		updateFromProvider();
	}

	/**
	 * Pauses directly on the calling thread instead of through the action queue, so no callback is
	 * involved and the rows change before this returns.
	 */
	@Override
	public void onLogout(String account) {
		// 停止所有下载
		// 停止所有上传
		_doPauseAllTaskByAccount(account,null);
	}

	@Override
	public void onCurrentAccountChanged(String old_account, String new_account) {
	}

	@Override
	public void onDataCleared(String account) {
	}

	/*================		网络 module		==========================*/

	public synchronized boolean canStartTrans(Context context) {
		// Used by onNetChanged to choose between resuming and pausing every task of the current
		// account; the answer comes entirely from NetworkHelpers.
		return NetworkHelpers.isNetworkAvailable(context, false, true);
	}

	@Override
	public void onNetChanged() {
		Log.i(LOG_TAG, "onNetChange");
		// 用户登陆，修改上传状态
		UserServiceImpl mAccountService = mContext
				.getSubService(UserServiceImpl.class);
		// With no current account nothing is paused, resumed or reconciled.
		String account = mAccountService.getCurrentAccount();
		if (account != null) {
			boolean canStart = canStartTrans(mContext);
			if (canStart) {
				// Both branches update rows on this calling thread, bypassing the action queue;
				// updateFromProvider below starts a pass either way.
				_doResumeAllTaskByAccount(account,null);
			} else {
				_doPauseAllTaskByAccount(account,null);
			}
			updateFromProvider();
		}
	}

	/*================		数据库 module		==========================*/

	private synchronized void updateFromProvider() {
		// Setting the flag before checking the thread matters: a pass already running clears and
		// rechecks it under this same lock, so a change arriving mid-pass forces one more pass
		// instead of being lost. A new thread starts only when none exists or the previous one has
		// ended, so at most one UpdateThread is live at a time.
		mHasUpdata = true;
		if (mTransHandler == null) {
			// TransHandler is created once and reused by every later UpdateThread.
			mTransHandler = new TransHandler(mContext);
		}
		if (mUpdateThread == null) {
			mUpdateThread = new UpdateThread();
			mUpdateThread.start();
		} else if (!mUpdateThread.isAlive()) {
			mUpdateThread = new UpdateThread();
			mUpdateThread.start();
		}
	}

	/*================		Action Module		==========================*/

	public void doAction(Message msg) {
		// Used by ActionHandler; the result goes to the message's callback and the returned value
		// is dropped.
		doAction(msg, false);
	}

	/**
	 * With incall true the callback is skipped and the caller reads the returned Result instead.
	 * Any Throwable from an action is caught and stored in the Result, so a failing action never
	 * stops the background thread and later queued actions still run.
	 */
	public Result doAction(Message msg, boolean incall) {
		Result result = new Result();

		ICallback callback = null;
		Object obj = msg.obj;
		// obj may be null or some other type; only an ICallback is notified.
		if (obj != null && obj instanceof ICallback) {
			callback = (ICallback) msg.obj;
		}
		String account = null;
		// Message.getData returns an empty Bundle when none was set, so a missing account simply
		// reads as null and a missing _id as 0.
		Bundle bundle = msg.getData();
		if (bundle != null) {
			account = bundle.getString("account");
		}
		try {
			switch (msg.what) {
			case MSG_ADD_UPLOAD_TASK:
				_doAddUploadTask(msg.getData(), result);
				break;
			case MSG_ADD_DOWNLOAD_TASK:
				_doAddDownloadTask(msg.getData(), result);
				break;
			case MSG_REMOVE_TASK_BY_ID:
				int id = bundle.getInt("_id");
				boolean isDirectTask = bundle.getBoolean("direct_task",false);
				_doRemoveTaskByID(isDirectTask,id, account,result);
				break;
			case MSG_PAUSE_TASK_BY_ID:
				int pauseId = bundle.getInt("_id");
				_doPauseTaskByID( pauseId, account,result);
				break;
			case MSG_START_TASK_BY_ID:
				int resumeId = bundle.getInt("_id");
				_doStartTaskByID(resumeId, account,result);
				break;
			case MSG_REMOVE_ALL_TASK:
				_doRemoveAllTaskByAccount(account,result);
				break;
			case MSG_REMOVE_ALL_FINISHED_TASK:
				_doRemoveAllFinishedTaskByAccount(account,result);
				break;
			case MSG_REMOVE_ALL_NOT_FINISHED_TASK:
				_doRemoveAllNotFinishedTask(account,result);
				break;
			case MSG_PAUSE_ALL_TASK:
				_doPauseAllTaskByAccount(account,result);
				break;
			case MSG_RESUME_ALL_TASK:
				_doResumeAllTaskByAccount(account,result);
				break;
			case MSG_ALLOW_UPLOAD:
				_doAllowUpload(msg.getData(),result);
				break;	
			}
		} catch (Throwable e) {
			e.printStackTrace();
			result.setError(e);
			// error code 5: the login has expired
			if ( e instanceof DrasalioException && ((DrasalioException)e).getErrorCode() == 5 ) {
				accountExpired(account);
			}
		}
		// Messages run from the queue always take this branch; a RemoteException from a caller
		// that has gone away is only logged.
		if (incall == false && callback != null) {
			try {
				callback.done(result);
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "Unscheduled exception.", e);
			}
		}
		return result;
	}

	private void _doAddUploadTask(Bundle bundle, Result result) {
		Log.i(LOG_TAG, "_doAddUploadTask");
		String[] lpaths = bundle.getStringArray("local_path");
		long gid = bundle.getLong("gid");
		long parent = bundle.getLong("parent");
		String account = bundle.getString("account");
		boolean over_write = bundle.getBoolean("over_write");
		boolean is_show = bundle.getBoolean("is_show");
		// A null path array adds nothing and leaves the Result empty.
		if (lpaths != null) {
			Vector<ContentValues> values = new Vector<ContentValues>();
			for (String string : lpaths) {
				TransModel model = TransModel.generateUploadTransItem(account,
						gid, parent, string, UPLOAD_SIZE_LIMIT, over_write,is_show);
				values.add(model.getAllValues(false, false));
			}
			// Only a single-path request reports the new row id: if insert returns a URI whose
			// last segment is 42, the Result bundle gets _id 42, while two or more paths go
			// through bulkInsert and report no id.
			if (values.size() == 1) {
				Uri uri = mContext.getContentResolver().insert(
						TransModel.getContentUri(), values.elementAt(0));
				long id = ContentUris.parseId(uri);
				result.getBundle().putInt("_id", (int) id);
			} else {
				mContext.getContentResolver().bulkInsert(
						TransModel.getContentUri(),
						values.toArray(new ContentValues[values.size()]));
			}
		}
	}

	private void _doAddDownloadTask(Bundle bundle, Result result)
			throws Exception {
		Log.i(LOG_TAG, "_doAddDownloadTask");
		String parentPath = bundle.getString("local_path");
		TransInfo[] transInfos = (TransInfo[]) bundle
				.getParcelableArray("TRANSINFOS");
		String account = bundle.getString("account");

		Vector<ContentValues> values = new Vector<ContentValues>();
		boolean isDirectDownload = bundle.getBoolean("direct_task");
		if ( isDirectDownload ) {
			// Direct downloads are limited to one TransInfo; the null check applies only in this
			// mode, and an empty array passes it.
			if ( transInfos == null || transInfos.length > 1 ) {
				throw new IllegalArgumentException("direct download can only contains one task");
			}
		}
		for (TransInfo transInfo : transInfos) {
			TransModel item = TransModel.generateDownloadTransItem(isDirectDownload,transInfo, parentPath, account);
			values.add(item.getAllValues(false, false));
		}
		// Same id reporting as uploads: one item yields its _id, several are bulk-inserted without
		// ids.
		if (values.size() == 1) {
			Uri uri = mContext.getContentResolver().insert(
					TransModel.getContentUri(), values.elementAt(0));
			long id = ContentUris.parseId(uri);
			result.getBundle().putInt("_id", (int) id);
		} else {
			mContext.getContentResolver().bulkInsert(
					TransModel.getContentUri(),
					values.toArray(new ContentValues[values.size()]));
		}
	}

	private void _doRemoveTaskByID(boolean isDirect,int id, String account,Result result) {
		Log.i(LOG_TAG, "_doRemoveTaskByID");
		// The direct branch first deletes the row with this _id regardless of account, then
		// deletes every row whose identify_id equals id, filtered by account when one is given.
		if ( isDirect ) {
			StringBuilder addUserWhere = new StringBuilder();
			addUserWhere.append("identify_id").append(" = '").append(id).append("'");
			String[] whereArgs = null;
			if (account != null) {
				addUserWhere.append(" and ").append("account").append("=?");
				whereArgs = new String[]{account};
			}
			mContext.getContentResolver().delete(ContentUris.withAppendedId(TransModel.getContentUri(), id),  null, null);
			mContext.getContentResolver().delete(TransModel.getContentUri(),addUserWhere.toString(), whereArgs);
		} else {
			String account_selection = null;
			String[] account_args = null;
			if (account != null) {
				account_selection = "account=?";
				account_args = new String[]{account};
			}
			// 如果为下载任务，则改变下载后状态
			Cursor cr = null;
			try {
				// The row is read before deletion because its local_path and task_type are gone
				// afterwards.
				cr = mContext.getContentResolver().query(ContentUris.withAppendedId(TransModel.getContentUri(), id),
						new String[]{"local_path","task_type"}, null, null, null);
				if ( cr != null && cr.getCount() == 1 ) {
					cr.moveToFirst();
					int taskType = cr.getInt(cr.getColumnIndex("task_type"));
					// For task_type 0, NoteModel rows with the same path and account get transtate
					// set to 0 before the task row is removed.
					if ( taskType == 0 ) {
						String lpath = cr.getString(cr.getColumnIndex("local_path"));
						ContentValues values = new ContentValues();
						values.put("transtate", 0);
						mContext.getContentResolver().update(NoteModel.getContentUri(), values, String.format(" %s=? and %s=? ", "lpath", "account"), new String[]{lpath, account});
					}
				}
			} finally {
				if ( cr != null && !cr.isClosed() ){
					cr.close();
				}
			}
			// With an account given, the row is deleted only if it belongs to that account;
			// otherwise it is deleted by id alone.
			mContext.getContentResolver().delete(ContentUris.withAppendedId(TransModel.getContentUri(), id), account_selection, account_args);
		}
	}

	private void _doPauseTaskByID(int id, String account,Result result) {
		Log.i(LOG_TAG, "_doPauseTaskByID");
		String account_selection = null;
		String[] account_args = null;
		if (account != null) {
			account_selection = "account=?";
			account_args = new String[]{account};
		}
		ContentValues values = new ContentValues();
		// Writes the same status that _doPauseAllTaskByAccount writes; with an account given, a
		// row belonging to another account is left untouched.
		values.put("status", 1401);
		mContext.getContentResolver().update(
				ContentUris.withAppendedId(TransModel.getContentUri(), id),
				values, account_selection, account_args);
	}

	private void _doStartTaskByID(int id, String account,Result result) {
		Log.i(LOG_TAG, "_doStartTaskByID");
		ContentValues values = new ContentValues();
		// Writes the same status that _doResumeAllTaskByAccount writes; UpdateThread picks up the
		// changed row on its next pass, started through the observer.
		values.put("status", 1402);
		String account_selection = null;
		String[] account_args = null;
		if (account != null) {
			account_selection = "account=?";
			account_args = new String[]{account};
		}
		mContext.getContentResolver().update(
				ContentUris.withAppendedId(TransModel.getContentUri(), id),
				values, account_selection, account_args);
	}

	private void _doRemoveAllFinishedTaskByAccount(String account, Result result) {
		Log.i(LOG_TAG, "_doRemoveAllFinishedTask");

		StringBuilder addUserWhere = new StringBuilder();
		// Removes only rows whose status is exactly 1405; with a null account, such rows of every
		// account are removed.
		addUserWhere.append("status").append("=").append(1405);
		String[] whereArgs = null;
		if (account != null) {
			addUserWhere.append(" and ").append("account").append("=?");
			whereArgs = new String[]{account};
		}

		mContext.getContentResolver().delete(TransModel.getContentUri(), addUserWhere.toString(), whereArgs);
	}

	private void _doRemoveAllNotFinishedTask(String account,Result result) {
		Log.i(LOG_TAG, "_doRemoveAllNotFinishedTask");
		StringBuilder addUserWhere = new StringBuilder();
		// The delete at the end takes every status except 1405, the complement of
		// _doRemoveAllFinishedTaskByAccount.
		addUserWhere.append("status").append(" not in(").append(1405).append(")");
		String[] whereArgs = null;
		if (account != null) {
			addUserWhere.append(" and ").append("account").append("=?");
			whereArgs = new String[]{account};
		}
		Cursor cr = null;
		// The query narrows to rows with status other than 1405 and task_type 0, the only rows
		// whose NoteModel entries are reset before the bulk delete.
		String querySelection = String.format(" %s<>? and %s=? ", "status","task_type");
		String[] queryArgs = new String[]{String.valueOf(1405), String.valueOf(0)};
		if (account != null) {
			querySelection += " and account=? ";
			queryArgs = new String[]{String.valueOf(1405), String.valueOf(0), account};
		}
		try {
			cr = mContext.getContentResolver().query(TransModel.getContentUri(), new String[]{
					"local_path",
					"task_type"
			}, querySelection, queryArgs, null);
			if ( cr != null && cr.getCount() > 0 ) {
				cr.moveToFirst();
				while ( !cr.isAfterLast() ) {
					int taskType = cr.getInt(cr.getColumnIndex("task_type"));
					if ( taskType == 0 ) {
						String lpath = cr.getString(cr.getColumnIndex("local_path"));
						ContentValues values = new ContentValues();
						values.put("transtate", 0);
						mContext.getContentResolver().update(NoteModel.getContentUri(), values, String.format(" %s=? and %s=? ", "lpath", "account"), new String[]{lpath, account});
					}
					cr.moveToNext();
				}
			}
		} finally{
			if ( cr != null && !cr.isClosed()){
				cr.close();
			}
		}
		// Runs after the cursor loop so the paths are read before their rows disappear.
		mContext.getContentResolver().delete(TransModel.getContentUri(), addUserWhere.toString(), whereArgs);
	}

	private void _doRemoveAllTaskByAccount(String account,Result result){
		Log.i(LOG_TAG, "_doRemoveAllTask");
		// Unlike the other bulk removals, the account filter is always applied here.
		mContext.getContentResolver().delete(TransModel.getContentUri(), "account=?", new String[]{String.valueOf(account)});
	}
	
	private void _doPauseAllTaskByAccount(String account,Result result){
		Log.i(LOG_TAG, "_doPauseAllTask");
		ContentValues values = new ContentValues();
		values.put("status", 1401);
		// Rows with status 1405, 1403 or 1404 keep their status; every other row of the account
		// becomes 1401, and the account filter is always applied.
		StringBuilder where  = new StringBuilder();
		where.append( "status" ).append(" not in('" ).append( 1405 ).append("','")
		.append(1403).append("','")
		.append(1404).append("') and ")
		.append("account").append("=?");
		mContext.getContentResolver().update(TransModel.getContentUri(), values,
				where.toString(), new String[]{String.valueOf(account)});
	}

	private void _doResumeAllTaskByAccount(String account,Result result){
		Log.i(LOG_TAG, "_doResumeAllTask");
		ContentValues values = new ContentValues();
		values.put("status", 1402);
		StringBuilder addUserWhere = new StringBuilder();
		// Only 1405 and 1404 are excluded, so a row at 1403, which pausing skips, is switched to
		// 1402 here; with a null account rows of every account are resumed.
		addUserWhere.append("status").append(" not in('").append(1405).append("','").append(1404).append("')");
		String[] whereArgs = null;
		if (account != null) {
			addUserWhere.append(" and ").append("account").append("=?");
			whereArgs = new String[]{account};
		}
		mContext.getContentResolver().update(TransModel.getContentUri(), values, addUserWhere.toString(), whereArgs);
	}
	
	private void _doAllowUpload(Bundle bundle,Result result) throws DrasalioException{
		long gid = bundle.getLong("gid");
		long total = bundle.getLong("TOTALSIZE");
		boolean allow = true;
		// Without a current API object the upload is allowed.
		DrasalioLilacAPI api = mContext.getCurrentApi();
		if ( api != null ) {
			allow = api.allowUpload(gid,total);
		}
		if ( !allow ) {
			// Thrown to doAction, which records it in the Result; code 1 does not trigger the
			// expired-login path.
			throw new DrasalioException(1, "upload size was too large !");
		}
	}

	/*================		线程 Module		==========================*/

	private synchronized Handler getHandler() {
		// Synchronized so concurrent binder calls create only one ActionHandler.
		if (mHandler == null) {
			mHandler = new ActionHandler(getTransThread().getLooper());
		}
		return mHandler;
	}

	synchronized HandlerThread getTransThread() {
		// A thread that has ended is replaced with a fresh one.
		if (mTransThread == null || mTransThread.isAlive() == false) {
			mTransThread = new HandlerThread("Trans BG Thread");
			mTransThread.start();
		}
		return mTransThread;
	}

	private int addAction(Message msg) {
		int id;
		// Assigning the id and storing the message under one lock keeps ids unique and gap-free
		// when several binder threads queue at once.
		synchronized (this) {
			id = mLatestId + 1;
			mLatestId = id;
			mActionMap.put(id, msg);
		}
		Handler handler = getHandler();
		// Removing a pending trigger before sending one collapses repeated triggers; for example
		// three quick calls store ids 0, 1 and 2 behind one trigger, and ActionHandler then drains
		// all three one after another.
		handler.removeMessages(MSG_ID_NEXT);
		handler.sendEmptyMessage(MSG_ID_NEXT);
		return id;
	}

	private synchronized Message nextAction() {
		Message result = null;
		// Probes ids upward from the last one taken; an id absent from the map is skipped, and the
		// loop ends when a message is found or the map is empty, in which case null is returned.
		while (result == null && mActionMap.size() > 0) {
			mCurrentId++;

			result = mActionMap.get(mCurrentId);
			mActionMap.remove(mCurrentId);
		}
		return result;
	}

	private class ActionHandler extends Handler {
		public ActionHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_NEXT:
				Message next = nextAction();
				if (next != null) {
					// The pulled action is posted back to this same handler rather than run
					// inline, so it is handled in its own handleMessage call.
					sendMessage(next);
				}
				break;
			case MSG_ADD_UPLOAD_TASK:
			case MSG_ADD_DOWNLOAD_TASK:
			case MSG_START_TASK_BY_ID:
			case MSG_PAUSE_TASK_BY_ID:
			case MSG_REMOVE_TASK_BY_ID:
			case MSG_REMOVE_ALL_FINISHED_TASK:
			case MSG_REMOVE_ALL_NOT_FINISHED_TASK:
			case MSG_PAUSE_ALL_TASK:
			case MSG_RESUME_ALL_TASK:
			case MSG_REMOVE_ALL_TASK:
			case MSG_ALLOW_UPLOAD:
				// Each action is followed by a fresh trigger, so the queue drains one action at a
				// time in id order, and an action added while this one runs is found on the next
				// trigger.
				doAction(msg);
				// regist next job.
				removeMessages(MSG_ID_NEXT);
				sendEmptyMessage(MSG_ID_NEXT);
				break;
			}
		}
	}

	/*================		Thread Module		==========================*/

	private class UpdateThread extends Thread {
		/**
		 * Column index of _id, cached when the cursor is first opened and reused after each
		 * requery.
		 */
		int mID_Index;
		public UpdateThread() {
			super("ScUpdateTransThread");
		}

		@Override
		public void run() {
			// Background priority keeps the polling loop from competing with foreground work.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			Cursor cursor = null;
			while (true) {
				// Starts from every cached id; ids still present in the provider are removed from
				// this set below, so what remains are tasks whose rows were deleted or no longer
				// match the active-status filter.
				Set<Integer> idsNoLongerInDatabase = new HashSet<Integer>(
						mTransTasks.keySet());
				cursor = initTaskCursor(cursor);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						int id = cursor.getInt(mID_Index);

						TransModel info = mTransTasks.get(id);
						idsNoLongerInDatabase.remove(id);
						if (info == null) {
							info = new TransModel(cursor);
							mTransTasks.put(info.getInt("_id"),
									info);
						} else {
							// Existing models are refreshed in place rather than rebuilt, and
							// every active row is handed to enqueueTrans on each pass.
							info.reload(cursor, true);
						}
						mTransHandler.enqueueTrans(info);
						cursor.moveToNext();
					}
				}
				for (Integer id : idsNoLongerInDatabase) {
					TransModel item = mTransTasks.remove(id);
					// For task_type 1 the file at temp_path is deleted when the task leaves the
					// cache.
					if ( item != null && item.getInt("task_type") == 1 ) {
						new File(item.getString("temp_path")).delete();
					}
					mTransHandler.removeTaskByID(id);
				}
				mTransHandler.startTransThread();
				boolean isNoActiveTasks;
				int runing_count = mTransHandler.getTransingTaskCount();
				int waiting_count = mTransHandler.getWaitingTaskCount();
				// The stop decision looks only at running tasks; waiting tasks alone do not keep
				// the thread alive once no change is pending.
				isNoActiveTasks = (runing_count == 0) ? true : false;
				sendTransBroadcast(waiting_count, runing_count);
				synchronized (TransServiceImpl.this) {
					// Check and clear share the lock with updateFromProvider: if a change arrived
					// during this pass the flag is set and the loop runs again; otherwise
					// mUpdateThread is nulled before leaving so the next updateFromProvider starts
					// a fresh thread.
					if (isNoActiveTasks && !mHasUpdata) {
						mTransHandler.clearWaitingTasks();
						cursor.close();
						mUpdateThread = null;
						break;
					} else {
						mHasUpdata = false;
					}
				}
				try {
					// Passes are spaced one second apart while work continues.
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		private void sendTransBroadcast(int waitingCount, int runingCount) {
			Intent intent = new Intent(ACTION_TRANS_NOTIFICATION);
			intent.putExtra(WAITING_COUNT, waitingCount);
			intent.putExtra(RUNNING_COUNT, runingCount);
			mContext.sendBroadcast(intent);
		}

		private Cursor initTaskCursor(Cursor cursor) {
			if (cursor == null) {
				// Active rows are those with status other than 1405 and 1404, sorted by ascending
				// _id, so tasks are enqueued in that order.
				String selection = new StringBuffer()
						.append("status")
						.append(" not in('")
						.append(1405)
						.append("','").append(1404)
						.append("')").toString();
				cursor = mContext.getContentResolver()
						.query(TransModel.getContentUri(), null, selection,
								null, "_id");
				if (cursor != null) {
					mID_Index = cursor
							.getColumnIndexOrThrow("_id");
				}
			} else {
				// Later passes requery the same cursor instead of opening a new one.
				cursor.requery();
			}
			return cursor;
		}
	}

	/*================		ContentObserver Module		========================*/

	class TransManagerContentObserver extends ContentObserver {
		public TransManagerContentObserver() {
			// new Handler() binds to the looper of the constructing thread, so onChange runs
			// there.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			// Every provider change, including those made by the action methods, starts a
			// reconciliation pass or extends the running one.
			updateFromProvider();
		}
	}

	/*================		OtherService Module		========================*/
	@Override
	public void getNeedHandleAction(Set<String> actions) {
		// Registers ACTION_UPLOAD_FILES as the one intent action routed to onReceiveAction.
		actions.add(MidConstants.ACTION_UPLOAD_FILES);
	}

	@Override
	public void onReceiveAction(Intent intent) {
		String action = intent.getAction();
		if (action.equals(MidConstants.ACTION_UPLOAD_FILES)) {
			long gid = intent.getExtras().getLong("gid");
			long parent = intent.getExtras().getLong("parent");
			String[] files = intent.getExtras().getStringArray("files");
			boolean over = intent.getExtras().getBoolean("over");
			try {
				UserServiceImpl serv = mContext.getSubService(UserServiceImpl.class);
				String account = serv.getCurrentAccount();
				// Without a logged-in account the files are ignored; otherwise they are queued
				// like a remote addUploadTask with is_show true and no callback.
				if (!TextUtils.isEmpty(account)) {
					addUploadTask(account, gid, parent, files, over, true,null);
				}
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "upload files error", e);
			}
		}
	}

	@Override
	public void onClearUserData(String account, boolean cacheOnly) {
	}

	@Override
	public long computeUserDataSize(String account) {
		return 0;
	}
	
	public void accountExpired(String account){
		UserServiceImpl accountService = mContext.getSubService(UserServiceImpl.class);
		// Called from doAction when an action fails with error code 5; handling the expiry is left
		// entirely to UserServiceImpl.
		accountService.authExpired(account);
	}
}
