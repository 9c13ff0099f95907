/*
 * Queues document-view requests from binder callers and runs them in id order on the service's
 * common thread, and manages a per-account view cache directory. Each request method packs its
 * arguments into a Message bundle with the callback as obj, and addAction gives it the next id and
 * stores it in mActionMap. A MSG_ID_NEXT message pumps the queue: nextAction takes the next
 * pending id, the handler runs it through doAction, which calls the remote API and reports to the
 * callback, then it pumps again. cancelAction drops a pending entry, and needKeepService returns 0
 * only when nothing is left.
 */
package com.branoro.cloud.android.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.drasalio.android.log.Log;
import cn.drasalio.android.utils.CacheUtils;
import cn.drasalio.android.utils.FileUtils;

import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.IProgressListener;
import com.branoro.cloud.android.IDrasalioService;
import com.branoro.cloud.android.Result;
import com.branoro.cloud.android.DrasalioService;
import com.branoro.cloud.android.user.UserServiceImpl;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.exception.DrasalioException;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ViewActionServiceImpl extends IViewActionService.Stub implements
		IDrasalioService {

	private static final String TAG = "ImplActionService";
	
	// MSG
	private static final int MSG_ID_NEXT = 0;
	private static final int MSG_ID_GET_WEBDOC_URL = 1;
	private static final int MSG_ID_GET_FIX_THUMB = 2;
	
	// KEYS
	private static final String EXTRA_GID = "gid";
	private static final String EXTRA_FID = "fid";
	private static final String EXTRA_ACCOUNT = "account";
	private static final String EXTRA_CONV_TYPE="type";
	private static final String EXTRA_CONV_VIEW="view";
	private static final String EXTRA_CONV_WIDTH = "width";
	private static final String EXTRA_CONV_HEIGHT="height";
	private static final String EXTRA_CONV_SOURCE="source";
	
	private static final String EXTRA_LOCAL_PATH = "local_path";
	
	// Local caches
	private static final String DOCUMENT_SUB_PATH = "view_cache";
	
	/**
	 * Owning service: supplies the common thread's looper, the UserServiceImpl sub-service and the
	 * cache directories.
	 */
	private final DrasalioService mContext;
	
	/** The tag index **/
	private final SparseArray<Message> mActionMap;
	// Current trigger tag, latest tag
	private int mCurrentId, mLatestId;
	private Handler mHandler;

	/**
	 * Holds cancelled ids that were no longer pending but not yet behind mCurrentId; doAction
	 * removes an action's id from it once the action has run.
	 */
	private HashSet<Integer> mCanceldIDs = new HashSet<Integer>();

	public ViewActionServiceImpl(DrasalioService context) {
		mContext = context;
		mActionMap = new SparseArray<Message>();
	}
	
	/**
	 * Lets one Message obj carry both a callback and a progress listener; doAction also accepts a
	 * bare ICallback there.
	 */
	private class CallbackHolder {
		private ICallback mCallback;
		private IProgressListener mProgressListener;
	}

	/**
	 * Returns the action id for cancelAction; only the ICallback goes in obj, so doAction sees no
	 * progress listener for this request.
	 */
	@Override
	public int getWebDocUrl(String account, long gid, long fid, String type,String view,
			ICallback callback, IProgressListener listener) throws RemoteException {
		Message msg = getHandler().obtainMessage(MSG_ID_GET_WEBDOC_URL,
				callback);
		Bundle bundle = msg.getData();
		bundle.putString(EXTRA_ACCOUNT, account);
		bundle.putLong(EXTRA_GID, gid);
		bundle.putLong(EXTRA_FID, fid);
		bundle.putString(EXTRA_CONV_TYPE, type);
		bundle.putString(EXTRA_CONV_VIEW, view);
		int id = addAction(msg);
		return id;
	}
	
	@Override
	public int getFixedThumbnail(String account, long gid, long fid,
			int width, int height, String source, String localpath,
			ICallback callback) throws RemoteException {
		Message msg = getHandler().obtainMessage(
				MSG_ID_GET_FIX_THUMB, callback);
		Bundle bundle = msg.getData();
		bundle.putString(EXTRA_ACCOUNT, account);
		bundle.putLong(EXTRA_GID, gid);
		bundle.putLong(EXTRA_FID, fid);
		bundle.putString(EXTRA_LOCAL_PATH, localpath);
		bundle.putInt(EXTRA_CONV_WIDTH, width);
		bundle.putInt(EXTRA_CONV_HEIGHT, height); 
		bundle.putString(EXTRA_CONV_SOURCE, source);
		int id = addAction(msg);
		return id;
	}

	private synchronized Handler getHandler() {
		if (mHandler == null) {
			mHandler = new ActionHandler(mContext.getCommonThread().getLooper());
		}
		return mHandler;
	}

	/**
	 * Under the lock, the message gets the next id and is stored. Any queued pump is then replaced
	 * by a fresh one, so a burst of requests leaves a single MSG_ID_NEXT waiting.
	 */
	private int addAction(Message msg) {
		int id = 0;
		synchronized (this) {
			// After onCreate sets both counters to -1, the first action gets id 0, the next gets
			// 1, and so on.
			mLatestId = id = mLatestId + 1;
			msg.arg1 = id;
			mActionMap.put(id, msg);
		}
		Handler handler = getHandler();
		handler.removeMessages(MSG_ID_NEXT);
		handler.sendEmptyMessage(MSG_ID_NEXT);
		return id;
	}

	/**
	 * Advances mCurrentId and removes whatever it finds, stepping over gaps left by cancelled ids.
	 * For example, with ids 0, 1 and 2 queued from -1 and id 1 cancelled, the first call returns
	 * 0; the second checks 1, finds nothing, and returns 2. It returns null once the map is empty.
	 */
	private synchronized Message nextAction() {
		Message result = null;
		while (result == null && mActionMap.size() > 0) {
			result = mActionMap.get(++mCurrentId);
			mActionMap.remove(mCurrentId);
		}
		return result;
	}

	/**
	 * True only if the action was still pending; such a message was never sent, so it can be
	 * recycled here.
	 */
	@Override
	public synchronized boolean cancelAction(int id) {
		Message result = mActionMap.get(id);
		if (result != null) {
			mActionMap.remove(id);
			result.recycle();
			// With nothing left pending, moving mCurrentId up to mLatestId lets isEmpty report
			// idle and makes nextAction continue after the newest id.
			if (mActionMap.size() <= 0) {
				mCurrentId = mLatestId;
			}
		} else if (id >= mCurrentId) {
			// The id is absent from the map yet not behind mCurrentId, as when it is the action
			// nextAction just took, so it is only recorded.
			mCanceldIDs.add(id);
		}
		return result != null;
	}

	/**
	 * Always builds a Result, and failures inside the try become its error and still reach the
	 * callback; only the checks before the try escape as exceptions.
	 */
	private Result doAction(Message msg, boolean retry) {
		Result result = new Result();
		Bundle datas = msg == null ? null : msg.peekData();
		// These checks throw before the try, so the callback is not called; ActionHandler catches
		// and logs them.
		if (datas == null) {
			throw new IllegalArgumentException("Invalid params.");
		}
		String account = datas.getString(EXTRA_ACCOUNT);
		long fid = datas.getLong(EXTRA_FID);
		long gid = datas.getLong(EXTRA_GID);

		if (TextUtils.isEmpty(account)) {
			throw new IllegalArgumentException("account should not be empty.");
		}
		ICallback callback = null;
		IProgressListener progressListener = null;
		if (msg.obj instanceof CallbackHolder) {
			CallbackHolder holder = (CallbackHolder) msg.obj;
			callback = holder.mCallback;
			progressListener = holder.mProgressListener;
		} else if (msg.obj instanceof ICallback) {
			callback = (ICallback) msg.obj;
		}
		DrasalioLilacAPI api = getApi(account);
		try {
			// A missing API for the account is raised as error code 5, so the catch below treats
			// it like an expired token.
			if (api == null) {
				throw new DrasalioException(5,
						"Token expired, please login again!");
			}
			switch (msg.what) {
			case MSG_ID_GET_WEBDOC_URL: {
				String type = datas.getString(EXTRA_CONV_TYPE);
				String view = datas.getString(EXTRA_CONV_VIEW);
				// The ids are boxed to Long: negative ids are rejected and zero passes. Type and
				// view must be non-empty.
				assertParams(gid, fid);
				assertParams(type,view);
				_doGetWebDocUrl(api, gid, fid,progressListener,result);
			}
				break;
			case MSG_ID_GET_FIX_THUMB: {
				int width = datas.getInt(EXTRA_CONV_WIDTH);
				int height = datas.getInt(EXTRA_CONV_HEIGHT);
				// A width or height of 0 or below becomes 70, so a request for 0 by 120 asks the
				// API for 70 by 120.
				if (width <= 0) {
					width = 70;
				}
				if (height <= 0) {
					height = 70;
				}
				String source = datas.getString(EXTRA_CONV_SOURCE);
				String localpath = datas.getString(EXTRA_LOCAL_PATH);
				_doGetFixThumb(api, gid, fid, width, height, source, localpath, result);
			}
				break;
			default:
				break;
			}
		} catch (Throwable e) {
			Log.e(TAG, "Meet exception when handle action.", e);
			result.setError(e);
			if (e instanceof DrasalioException) {
				int ec = ((DrasalioException) e).getErrorCode();
				// Error code 5: the token has expired
				if (ec == 5) {
					// Reached both when the API call raises code 5 and when the null-API check
					// above does.
					accountExpired(account);
				}
			}
		}
		// msg.arg1 holds the id that addAction gave the action just run.
		synchronized (this) {
			// Done under the lock because cancelAction adds to this set from callers' threads.
			mCanceldIDs.remove(msg.arg1);
		}
		if(callback!=null){
			try {
				callback.done(result);
			} catch (RemoteException e) {
				Log.e(TAG, "Unscheduled exception.", e);
			}
		}
		return result;
	}



	private void accountExpired(String account) {
		UserServiceImpl serv = mContext.getSubService(UserServiceImpl.class);
		serv.authExpired(account);
	}
	

	private void _doGetWebDocUrl(DrasalioLilacAPI api,long gid, long fid,IProgressListener progressListener,
			Result result) throws DrasalioException{
		String url=api.getWebDocUrl(gid, fid);
		Bundle results=new Bundle();
		results.putString("url", url);
		result.setResult(results);
	}
	
	/**
	 * The API gets localpath and a null last argument; on success the result is left without a
	 * payload.
	 */
	private void _doGetFixThumb(DrasalioLilacAPI api,long gid,long fid,int width,int height,String source,String localpath,
			Result result) throws DrasalioException{
		api.getFixThumbnail(gid,fid, width, height, source, localpath, null);
	}
	
	

	private DrasalioLilacAPI getApi(String account) {
		UserServiceImpl serv = mContext.getSubService(UserServiceImpl.class);
		return serv.getApi(account);
	}

	/**
	 * Throws when any given string is null or empty; a null or empty array passes.
	 */
	private static void assertParams(String... params) {
		if ((params != null) && (params.length > 0)) {
			for (String param : params) {
				if (TextUtils.isEmpty(param)) {
					throw new IllegalArgumentException("Invalid params.");
				}
			}
		}
	}

	private static void assertParams(Long... params) {
		if ((params != null) && (params.length > 0)) {
			for (Long param : params) {
				if (param < 0) {
					throw new IllegalArgumentException("Invalid params.");
				}
			}
		}
	}

	/**
	 * Bound to the common thread's looper, so its messages are handled one at a time.
	 */
	private class ActionHandler extends Handler {
		public ActionHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_NEXT:
				// Catch the next action
				Message action = nextAction();
				// The action was obtained from this handler, so it comes back here under its own
				// what.
				if (action != null) {
					sendMessage(action);
				}
				break;
			case MSG_ID_GET_WEBDOC_URL:
			case MSG_ID_GET_FIX_THUMB:
				// Exceptions are swallowed so the pump below still fires and later actions run.
				try {
					doAction(msg, false);
				} catch (Exception e) {
					Log.e(TAG, "Meet excrption", e);
				}
				// Pump next msg
				removeMessages(MSG_ID_NEXT);
				sendEmptyMessage(MSG_ID_NEXT);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	@Override
	public void getNeedHandleAction(Set<String> actions) {
		// Do nothing
	}

	@Override
	public void onReceiveAction(Intent intent) {
		// Do nothing
	}

	@Override
	public void onLogined(String account) {
		// Do nothing
	}

	@Override
	public void onDataCleared(String account) {
		cleanDocument(account);
	}

	@Override
	public void onClearUserData(String account, boolean cacheOnly) {
		cleanDocument(account);
	}

	@Override
	public void onLogout(String account) {
		// Do nothing
	}

	@Override
	public void onCurrentAccountChanged(String last, String current) {
		// Do nothing
	}

	@Override
	public void onNetChanged() {
		// Do nothing
	}

	private synchronized void cleanDocument(String account) {
		File temp = getDocumentPath(account);
		FileUtils.delete(temp.getAbsolutePath());
	}

	@Override
	public long computeUserDataSize(String account) {
		File temp = getDocumentPath(account);
		return FileUtils.getSize(temp.getAbsolutePath());
	}

	/**
	 * Prefers view_cache under the external cache dir and falls back to the internal cache dir
	 * when that is not a usable directory. With a non-empty account it returns the account's
	 * subdirectory, and each chosen directory gets mode 0775. It returns null when neither cache
	 * root is usable.
	 */
	private File getDocumentPath(String account) {
		File result = null;
		File cacheDir = CacheUtils.getExternalCacheDir(mContext, true);
		result = getDir(new File(cacheDir, DOCUMENT_SUB_PATH));
		// Fall back to the internal cache dir
		if (result == null) {
			result = getDir(new File(mContext.getCacheDir(), DOCUMENT_SUB_PATH));
		}
		if (result != null) {
			FileUtils.setPermissions(result.getAbsolutePath(), 0775, -1, -1);
		}

		if ((result != null) && !TextUtils.isEmpty(account)) {
			result = getDir(new File(result, account));
			FileUtils.setPermissions(result.getAbsolutePath(), 0775, -1, -1);
		}
		return result;
	}

	/**
	 * Returns the file if it is a writable directory, or if it did not exist and mkdirs created
	 * it. An existing plain file, an unwritable directory, a failed mkdirs, a null argument or an
	 * exception all give null.
	 */
	private static File getDir(File file) {
		File result = null;
		try {
			if (file != null) {
				if (!file.exists() || file.isDirectory()) {
					result = file.isDirectory() ? (file.canWrite() ? file
							: null) : file.mkdirs() ? file : null;
				}
			}
		} catch (Exception e) {
			// Ignore.
		}
		return result;
	}

	/**
	 * Idle means every issued id has been taken or dropped and nothing is pending.
	 */
	private synchronized boolean isEmpty() {
		return (mCurrentId == mLatestId) && (mActionMap.size() <= 0);
	}

	@Override
	public long needKeepService() {
		long result = -1;
		if (isEmpty()) {
			result = 0;
		}
		return result;
	}

	/**
	 * Both counters start at -1, so addAction's first id is 0 and nextAction's first step lands on
	 * it.
	 */
	@Override
	public void onCreate() {
		mCurrentId = -1;
		mLatestId = -1;
	}

	@Override
	public void onDestroy() {
		// Do nothing
	}

	
}
