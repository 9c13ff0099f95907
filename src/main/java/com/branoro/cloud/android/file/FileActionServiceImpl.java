/*
 * Queues file and group requests from binder callers and runs them one at a time on the service's
 * common thread. Each public request method packs its arguments into a Message bundle, with the
 * caller's ICallback as the message object. addAction files that message under a new, increasing
 * id and posts MSG_ID_NEXT. ActionHandler answers MSG_ID_NEXT by taking the next queued id through
 * nextAction and resending that message to itself. doAction then calls the remote API, mirrors
 * changes into the content provider and hands a Result to the callback before the next MSG_ID_NEXT
 * is posted; the id counters, queue and running count share this object's lock.
 */
package com.branoro.cloud.android.file;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.drasalio.android.log.Log;

import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.IDrasalioService;
import com.branoro.cloud.android.Result;
import com.branoro.cloud.android.DrasalioProvider;
import com.branoro.cloud.android.DrasalioService;
import com.branoro.cloud.android.filesync.FileSyncHelper;
import com.branoro.cloud.android.group.GroupSyncHelper;
import com.branoro.cloud.android.user.UserServiceImpl;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.client.model.SFileInfo;
import com.branoro.cloud.client.model.SGroupInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FileActionServiceImpl extends IFileActionService.Stub implements
		IDrasalioService {

	private static final String TAG = FileActionServiceImpl.class
			.getSimpleName();

	/**
	 * Bundle keys shared by the request methods and doAction. A long key that a request does not
	 * set reads back as 0 in doAction, which passes the non-negative checks.
	 */
	private static final String EXTRA_DEST_PARENT = "dest_parent";
	private static final String EXTRA_FID = "fid";
	private static final String EXTRA_GID = "gid";
	private static final String EXTRA_DEST_GID = "dest_gid";
	private static final String EXTRA_ACCOUNT = "account";
	private static final String EXTRA_NAME = "name";
	private static final String EXTRA_OVER_FLAG = "over_flag";
	private static final String EXTRA_PARENT = "parent";
	/**
	 * Ids cancelled while not in mActionMap and not below mCurrentId; doAction drops mCurrentId
	 * from this set after each action.
	 */
	private HashSet<Integer> mCanceldIDs = new HashSet<Integer>();

	private final DrasalioService mContext;
	/**
	 * Queued messages keyed by their action id; entries leave when nextAction takes them or
	 * cancelAction drops them.
	 */
	private final SparseArray<Message> mActionMap;
	private final ContentResolver mResolver;
	private Handler mHandler;

	/**
	 * Id of the action currently handled.
	 */
	private int mCurrentId;

	/**
	 * Latest id used.
	 */
	private int mLatestId;

	/**
	 * Actions taken by nextAction whose handling has not yet finished.
	 */
	private int mRunningCount;

	/**
	 * MSG_ID_NEXT only drives scheduling, and the other codes name an action type. A code missing
	 * from ActionHandler is never run, never lowers mRunningCount and posts no MSG_ID_NEXT, so the
	 * queue stops there.
	 */
	private static final int MSG_ID_NEXT = 0;
	private static final int MSG_ID_MOVE = 2;
	private static final int MSG_ID_RENAME = 3;
	private static final int MSG_ID_DELETE = 4;
	private static final int MSG_ID_CREATE_DIR = 5;
	private static final int MSG_ID_GETANCESTOR = 8;
	private static final int MSG_ID_GETFILE_LIST = 10;
	private static final int MSG_ID_GETGROUP_BYNAME = 6;
	private static final int MSG_ID_GETINFO_BYPATH = 7;
	private static final int MSG_ID_GETINFO_BYFID = 9;

	public FileActionServiceImpl(DrasalioService context) {
		mContext = context;
		mResolver = context.getContentResolver();
		mActionMap = new SparseArray<Message>();
	}

	@Override
	public int createDir(String account, long gid, long parent, String name,
			ICallback callback) throws RemoteException {
		// The message is obtained from the action handler, so resending it from ActionHandler
		// targets that same handler; the returned id can be passed to cancelAction while the
		// action is still queued.
		Message msg = getHandler().obtainMessage(MSG_ID_CREATE_DIR, callback);
		Bundle bundle = msg.getData();
		bundle.putString(EXTRA_ACCOUNT, account);
		bundle.putLong(EXTRA_GID, gid);
		bundle.putLong(EXTRA_PARENT, parent);
		bundle.putString(EXTRA_NAME, name);
		return addAction(msg);
	}

	@Override
	public int delete(String account, long gid, long fid, ICallback callback)
			throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_ID_DELETE, callback);
		Bundle bundle = msg.getData();
		bundle.putString(EXTRA_ACCOUNT, account);
		bundle.putLong(EXTRA_GID, gid);
		bundle.putLong(EXTRA_FID, fid);
		return addAction(msg);
	}

	@Override
	public int move(String account, long gid, long fid, long destGid,
			long destParent, String name, boolean overwrite, ICallback callback)
			throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_ID_MOVE, callback);
		Bundle bundle = msg.getData();
		bundle.putString(EXTRA_ACCOUNT, account);
		bundle.putLong(EXTRA_GID, gid);
		bundle.putLong(EXTRA_FID, fid);
		bundle.putLong(EXTRA_DEST_GID, destGid);
		bundle.putLong(EXTRA_DEST_PARENT, destParent);
		bundle.putString(EXTRA_NAME, name);
		bundle.putBoolean(EXTRA_OVER_FLAG, overwrite);
		return addAction(msg);
	}

	@Override
	public int rename(String account, long gid, long fid, String name,
			ICallback callback) throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_ID_RENAME, callback);
		Bundle bundle = msg.getData();
		bundle.putString(EXTRA_ACCOUNT, account);
		bundle.putLong(EXTRA_GID, gid);
		bundle.putLong(EXTRA_FID, fid);
		bundle.putString(EXTRA_NAME, name);
		return addAction(msg);
	}

	@Override
	public int getGroupByName(String account, String name, ICallback callback)
			throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_ID_GETGROUP_BYNAME,
				callback);
		Bundle bundle = msg.getData();
		bundle.putString(EXTRA_ACCOUNT, account);
		bundle.putString(EXTRA_NAME, name);
		return addAction(msg);
	}

	@Override
	public int getFileInfoByFid(String account, long gid, long fid,
			ICallback callback) throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_ID_GETINFO_BYFID,
				callback);
		Bundle bundle = msg.getData();
		bundle.putString(EXTRA_ACCOUNT, account);
		bundle.putLong(EXTRA_GID, gid);
		bundle.putLong(EXTRA_FID, fid);
		return addAction(msg);
	}

	@Override
	public int getFileInfoByPath(String account, long gid, String path,
			ICallback callback) throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_ID_GETINFO_BYPATH,
				callback);
		Bundle bundle = msg.getData();
		bundle.putString(EXTRA_ACCOUNT, account);
		bundle.putLong(EXTRA_GID, gid);
		// The path travels under EXTRA_NAME, which doAction reads as name and hands to
		// _doGetFileInfoByPath.
		bundle.putString(EXTRA_NAME, path);
		return addAction(msg);
	}

	@Override
	public int getAncestor(String account, long gid, long fid, long parent,
			ICallback callback) throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_ID_GETANCESTOR, callback);
		Bundle bundle = msg.getData();
		bundle.putString(EXTRA_ACCOUNT, account);
		bundle.putLong(EXTRA_GID, gid);
		bundle.putLong(EXTRA_FID, fid);
		bundle.putLong(EXTRA_PARENT, parent);
		return addAction(msg);
	}

	@Override
	public int getFileList(String account, long gid, long fid,
			ICallback callback) throws RemoteException {
		Message msg = getHandler()
				.obtainMessage(MSG_ID_GETFILE_LIST, callback);
		Bundle bundle = msg.getData();
		bundle.putString(EXTRA_ACCOUNT, account);
		bundle.putLong(EXTRA_GID, gid);
		bundle.putLong(EXTRA_FID, fid);
		return addAction(msg);
	}

	/**
	 * Created lazily under the lock so concurrent binder calls share one handler on the common
	 * thread's looper; because every action runs on that single thread, no two actions overlap.
	 */
	private synchronized Handler getHandler() {
		if (mHandler == null) {
			mHandler = new ActionHandler(mContext.getCommonThread()
					.getLooper());
		}

		return mHandler;
	}

	private int addAction(Message msg) {
		int id;
		// Issuing the id and inserting the message under one lock keeps concurrent callers from
		// sharing an id; after onCreate the first id is 0.
		synchronized (this) {
			id = mLatestId + 1;
			mLatestId = id;
			mActionMap.put(id, msg);
		}

		Handler h = getHandler();
		// Replacing any pending MSG_ID_NEXT instead of adding another limits duplicate scheduling
		// passes, and one action per pass is enough because each finished action posts the next
		// pass.
		h.removeMessages(MSG_ID_NEXT);
		h.sendEmptyMessage(MSG_ID_NEXT);
		return id;
	}

	/**
	 * Walks ids upward from mCurrentId and skips gaps left by cancelled ids. With ids 0, 1 and 2
	 * queued and 1 cancelled, it returns 0 and then 2. It returns null once the map is empty, and
	 * mCurrentId then moves to the last id handed out, past any cancelled ones.
	 */
	private synchronized Message nextAction() {
		Message msg = null;
		while (msg == null && mActionMap.size() > 0) {
			msg = mActionMap.get(++mCurrentId);
			mActionMap.remove(mCurrentId);
		}
		if (msg != null) {
			// The action counts as running from the moment it is taken, so isEmpty stays false
			// while its message waits on the looper.
			mRunningCount++;
		} else {
			mCurrentId = mLatestId;
		}

		return msg;
	}

	/**
	 * Only a still-queued action can be withdrawn: it is removed, its message recycled and true
	 * returned. An id already taken, finished or not yet issued returns false, and such ids not
	 * below mCurrentId are recorded in mCanceldIDs.
	 */
	@Override
	public synchronized boolean cancelAction(int id) {
		Message msg = mActionMap.get(id);
		boolean found = (msg != null);
		if (found) {
			mActionMap.remove(id);
			msg.recycle();
		} else if (id >= mCurrentId) {
			mCanceldIDs.add(id);
		}

		return found;
	}

	/**
	 * A missing bundle or an empty account throws before the try, so the callback is not called
	 * for those. Errors raised inside the try, including ids or names rejected by assertParams,
	 * are stored in the Result and still reported to the callback.
	 */
	private Result doAction(Message msg, boolean inRetry) {
		Result result = new Result();
		Bundle datas = msg == null ? null : msg.peekData();
		if (datas == null) {
			throw new IllegalArgumentException("Invalid params.");
		}

		String account = datas.getString(EXTRA_ACCOUNT);
		long fid = datas.getLong(EXTRA_FID);
		long gid = datas.getLong(EXTRA_GID);
		long parent = datas.getLong(EXTRA_PARENT);
		long destGid = datas.getLong(EXTRA_DEST_GID);
		long destParent = datas.getLong(EXTRA_DEST_PARENT);
		String name = datas.getString(EXTRA_NAME);
		boolean overwrite = datas.getBoolean(EXTRA_OVER_FLAG);
		if (TextUtils.isEmpty(account)) {
			throw new IllegalArgumentException("account should not be empty.");
		}

		ICallback callback = null;
		if (msg.obj instanceof ICallback) {
			callback = (ICallback) msg.obj;
		}

		DrasalioLilacAPI api = getApi(account);

		try {
			// A missing API is raised with the same code as a server-reported token expiry, so the
			// catch below marks the account expired for it too.
			if (api == null) {
				throw new DrasalioException(5,
						"Token expired, please login again!");
			}
			// Each case checks its inputs before calling the API: ids must be non-negative and
			// names non-empty. An unknown code leaves the Result empty but still reaches the
			// callback.
			switch (msg.what) {
			case MSG_ID_MOVE:
				assertParams(gid, fid, destGid, destParent);
				assertParams(name);
				_doMove(api, gid, fid, destGid, destParent, name, overwrite,
						result);
				break;
			case MSG_ID_RENAME:
				assertParams(gid, fid);
				assertParams(name);
				_doRename(api, gid, fid, name, result);
				break;
			case MSG_ID_DELETE:
				assertParams(gid, fid);
				_doDelete(api, gid, fid, result);
				break;
			case MSG_ID_CREATE_DIR:
				assertParams(gid, parent);
				assertParams(name);
				_doCreateDir(api, gid, parent, name, result);
				break;
			case MSG_ID_GETGROUP_BYNAME:
				assertParams(name);
				_doGetGroupByName(api, name, result);
				break;
			case MSG_ID_GETINFO_BYPATH:
				assertParams(name);
				assertParams(gid);
				_doGetFileInfoByPath(api, gid, name, result);
				break;
			case MSG_ID_GETANCESTOR:
				assertParams(gid, fid);
				_doGetAncestor(api, gid, fid, parent, result);
				break;
			case MSG_ID_GETINFO_BYFID:
				assertParams(gid, fid);
				_doGetFileInfoByFid(api, gid, fid, parent, result);
				break;
			case MSG_ID_GETFILE_LIST:
				assertParams(gid, fid);
				_doGetFileList(api, gid, fid, result);
				break;
			default:

				break;
			}
		} catch (Throwable t) {
			Log.e(TAG, "Meet exception when handle action.", t);
			result.setError(t);
			if (t instanceof DrasalioException) {
				int ec = ((DrasalioException) t).getErrorCode();
				// 5: token expired
				if (ec == 5) {
					accountExpired(account);
				}
			}
		}
		synchronized (this) {
			mCanceldIDs.remove(mCurrentId);
		}

		// A failing callback is only logged; the action has already taken effect and nothing
		// retries it.
		if (callback != null) {
			try {
				callback.done(result);
			} catch (RemoteException e) {
				Log.e(TAG, "Unscheduled exception.", e);
			}
		}

		return result;
	}

	/**
	 * Converts the server record straight into the Result's main value without writing anything to
	 * the provider.
	 */
	private void _doGetFileInfoByFid(DrasalioLilacAPI api, long gid, long fid,
			long parent, Result result) throws DrasalioException {
		SFileInfo mSFileInfo = api.getFileInfoByFid(gid, fid);
		FileInfo mFileInfo = new FileInfo(mSFileInfo);
		result.setResult(mFileInfo);
	}

	private void accountExpired(String account) {
		UserServiceImpl userServ = mContext.getSubService(UserServiceImpl.class);
		userServ.authExpired(account);
	}

	/**
	 * Saves the fetched group locally through GroupSyncHelper, then returns only its gid in the
	 * bundle.
	 */
	private void _doGetGroupByName(DrasalioLilacAPI api, String name, Result result)
			throws DrasalioException {
		SGroupInfo mGroupInfo = api.getGroupByName(name);
		GroupSyncHelper mGroupHelper = new GroupSyncHelper(mContext);
		mGroupHelper.handleSingleGroup(mGroupInfo);
		Bundle bundle = result.getBundle();
		bundle.putLong("gid", mGroupInfo.gid);
	}

	/**
	 * Unlike _doGetFileInfoByFid, the record is first saved through FileSyncHelper, and the answer
	 * goes under the bundle key files rather than as the main result.
	 */
	private void _doGetFileInfoByPath(DrasalioLilacAPI api, long gid, String path,
			Result result) throws DrasalioException {
		SFileInfo mFileInfo = api.getFileInfoByPath(gid, path);
		FileSyncHelper mHelper = new FileSyncHelper(mContext);
		mHelper.handleDrasalioFile(mFileInfo);
		FileInfo fileInfo = new FileInfo(mFileInfo);
		result.getBundle().putParcelable("files", fileInfo);
	}

	/**
	 * Saves the ancestor record under the caller's own gid, fid and parent, replacing what the
	 * server returned. Nothing is put in the Result, so callers learn only success or failure.
	 */
	private void _doGetAncestor(DrasalioLilacAPI api, long gid, long fid,
			long parent, Result result) throws DrasalioException {
		SFileInfo mFileInfo = api.getAncestor(gid, fid);
		// Fill in the ids the request was made for.
		mFileInfo.gid = gid;
		mFileInfo.fid = fid;
		mFileInfo.parent = parent;
		FileSyncHelper mHelper = new FileSyncHelper(mContext);
		mHelper.handleDrasalioFile(mFileInfo);
	}

	/**
	 * Each child in the returned record's files becomes a FileInfo and the list goes under files;
	 * the children are not saved to the provider here.
	 */
	private void _doGetFileList(DrasalioLilacAPI api, long gid, long fid,
			Result result) throws DrasalioException {
		SFileInfo mFileInfo = api.getAllFilesList(gid, fid, 0, 0);
		// Fill in the ids the request was made for.
		mFileInfo.gid = gid;
		mFileInfo.fid = fid;
		ArrayList<FileInfo> mFileInfoList = new ArrayList<FileInfo>();
		for (SFileInfo sfile : mFileInfo.files) {
			FileInfo fileinfo = new FileInfo(sfile);
			mFileInfoList.add(fileinfo);
		}
		result.getBundle().putParcelableArrayList("files", mFileInfoList);
	}

	/**
	 * Creates the folder remotely, passes the new record's fields to the provider's mkdir call
	 * with the folder name as argument, and returns the record under files.
	 */
	public void _doCreateDir(DrasalioLilacAPI api, long gid, long parent,
			String name, Result result) throws DrasalioException {
		SFileInfo file = api.createDir(gid, parent, name);
		Bundle extras = new Bundle();
		extras.putLong("fid", file.getFid());
		extras.putLong("gid", file.getGid());
		extras.putLong("parent", file.getParent());
		extras.putLong("ctime", file.getCtime());
		extras.putLong("mtime", file.getMtime());
		extras.putString("name", file.getName());
		extras.putInt("attr", file.getAttr());
		extras.putLong("creator", file.getCreator());
		extras.putInt("right", file.getRight());
		extras.putLong("size", file.getSize());
		DrasalioProvider.call(mResolver, DrasalioProvider.getCallUri(),
				"mkdir", name, extras);
		FileInfo fileInfo = new FileInfo(file);
		result.getBundle().putParcelable("files", fileInfo);
	}

	/**
	 * Only the new name and mtime go to the provider, keyed by the fid as a decimal string; the
	 * Result stays empty.
	 */
	private void _doRename(DrasalioLilacAPI api, long gid, long fid, String name,
			Result result) throws DrasalioException {

		SFileInfo info = api.rename(gid, fid, name);

		Bundle extras = new Bundle();
		extras.putString("des_name", info.getName());
		extras.putLong("mtime", info.getMtime());
		DrasalioProvider.call(mResolver, DrasalioProvider.getCallUri(),
				"rename", fid + "", extras);
	}

	/**
	 * Deletes a single fid through the batch API, then removes it locally; the provider gets both
	 * ids in extras and the fid as its argument.
	 */
	private void _doDelete(DrasalioLilacAPI api, long gid, long fid, Result result)
			throws DrasalioException {
		api.delete(gid, new long[] { fid });
		Bundle extras = new Bundle();
		extras.putLong("gid", gid);
		extras.putLong("fid", fid);
		DrasalioProvider.call(mResolver, DrasalioProvider.getCallUri(),
				"delete", fid + "", extras);
	}

	/**
	 * The provider's move call gets the source fid as its argument, while extras carry the fid and
	 * other fields the server returned for the moved record.
	 */
	private void _doMove(DrasalioLilacAPI api, long gid, long fid, long destgid,
			long destParent, String name, boolean overWrite, Result result)
			throws DrasalioException {

		SFileInfo file = api.move(gid, fid, destgid, destParent, name,
				overWrite);
		Bundle extras = new Bundle();
		extras.putLong("fid", file.getFid());
		extras.putLong("gid", file.getGid());
		extras.putLong("parent", file.getParent());
		extras.putLong("ctime", file.getCtime());
		extras.putLong("mtime", file.getMtime());
		extras.putString("name", file.getName());
		extras.putInt("attr", file.getAttr());
		extras.putLong("creator", file.getCreator());
		extras.putInt("right", file.getRight());
		extras.putLong("size", file.getSize());
		DrasalioProvider.call(mResolver, DrasalioProvider.getCallUri(),
				"move", fid + "", extras);
	}

	/**
	 * Returns whatever UserServiceImpl holds for the account; doAction treats null as an expired
	 * token.
	 */
	private DrasalioLilacAPI getApi(String account) {
		UserServiceImpl serv = mContext.getSubService(UserServiceImpl.class);
		return serv.getApi(account);
	}

	/**
	 * A null or empty array passes; any null or empty string fails.
	 */
	private static void assertParams(String... params) {
		if (params != null && params.length > 0) {
			for (String param : params) {
				if (TextUtils.isEmpty(param)) {
					throw new IllegalArgumentException("Invalid params.");
				}
			}
		}
	}

	/**
	 * Primitive ids are boxed to call this. Zero passes and only negatives fail, so an unset
	 * bundle key is accepted.
	 */
	private static void assertParams(Long... params) {
		if (params != null && params.length > 0) {
			for (Long param : params) {
				if (param < 0) {
					throw new IllegalArgumentException("Invalid params.");
				}
			}
		}
	}

	/**
	 * An action message is run, then the running count drops and another scheduling pass is
	 * posted. This keeps draining the queue until nextAction returns null.
	 */
	private class ActionHandler extends Handler {

		public ActionHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_NEXT:
				// Get next action.
				msg = nextAction();
				if (msg != null) {
					// The taken message goes to the back of the queue, so a MSG_ID_NEXT posted
					// meanwhile can take a second action before this one runs. Both still run in
					// turn on this thread, which is why mRunningCount is a count and not a flag.
					sendMessage(msg);
				}
				break;
			case MSG_ID_DELETE:
			case MSG_ID_CREATE_DIR:
			case MSG_ID_MOVE:
			case MSG_ID_RENAME:
			case MSG_ID_GETGROUP_BYNAME:
			case MSG_ID_GETINFO_BYPATH:
			case MSG_ID_GETANCESTOR:
			case MSG_ID_GETINFO_BYFID:
			case MSG_ID_GETFILE_LIST:
				try {
					doAction(msg, false);
				} catch (Exception e) {
					Log.e(TAG, "Meet excrption", e);
				}
				synchronized (FileActionServiceImpl.this) {
					mRunningCount--;
				}

				// Schedule the next action.
				removeMessages(MSG_ID_NEXT);
				sendEmptyMessage(MSG_ID_NEXT);
				break;
			default:
				super.handleMessage(msg);
			}
		}

	}

	/**
	 * This and the account, network and lifecycle hooks below are left empty, and
	 * computeUserDataSize reports 0.
	 */
	@Override
	public void getNeedHandleAction(Set<String> acitons) {

	}

	@Override
	public void onReceiveAction(Intent intent) {
	}

	@Override
	public void onLogined(String account) {
	}

	@Override
	public void onLogout(String account) {
	}

	@Override
	public void onCurrentAccountChanged(String oldAccount, String newAccount) {

	}

	@Override
	public void onDataCleared(String account) {
	}

	@Override
	public void onClearUserData(String account, boolean cacheOnly) {

	}

	@Override
	public long computeUserDataSize(String account) {
		return 0;
	}

	@Override
	public void onNetChanged() {
	}

	/**
	 * This is true once every issued id has been taken, none remain queued and no taken action is
	 * still running.
	 */
	private synchronized boolean isEmpty() {
		return mCurrentId == mLatestId && mActionMap.size() <= 0
				&& mRunningCount <= 0;
	}

	/**
	 * Returns 0 only when isEmpty holds, and -1 while any action is queued or running.
	 */
	@Override
	public long needKeepService() {
		return isEmpty() ? 0 : -1;
	}

	/**
	 * Both counters start at -1 so the first id issued is 0 and nextAction's pre-increment reaches
	 * it; isEmpty is true right after.
	 */
	@Override
	public void onCreate() {
		mCurrentId = -1;
		mLatestId = -1;
	}

	@Override
	public void onDestroy() {
	}

}
