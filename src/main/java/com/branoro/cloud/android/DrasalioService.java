/*
 * Hosts a fixed set of sub-services inside one Android service and passes lifecycle and account
 * events on to them. onCreate builds the sub-services, gives each start action at most one handler
 * and lets binding actions reach sub-services that are themselves binders. onStart routes each
 * intent by its action and falls back to this service's own handler. Login, logout, network
 * changes and data clearing are forwarded to every sub-service. Stopping is polled: tryStop asks
 * needKeepService after a delay, then stops, waits longer, or schedules nothing while anything is
 * bound or a sub-service asks to stay.
 */
package com.branoro.cloud.android;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import cn.drasalio.android.log.Log;

import com.branoro.cloud.android.file.FileActionServiceImpl;
import com.branoro.cloud.android.filesync.FileServiceImpl;
import com.branoro.cloud.android.group.GroupServiceImpl;
import com.branoro.cloud.android.share.ShareServiceImpl;
import com.branoro.cloud.android.thumb.ThumbServiceImpl;
import com.branoro.cloud.android.trans.TransServiceImpl;
import com.branoro.cloud.android.user.UserServiceImpl;
import com.branoro.cloud.android.view.ViewActionServiceImpl;
import com.branoro.cloud.client.DrasalioLilacAPI;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.util.LangUtils;

public class DrasalioService extends Service implements IDrasalioService {
	/**
	 * Static handle to the most recently created instance; it is read and written only through the
	 * synchronized static methods.
	 */
	private static DrasalioService sLatestInstance;

	private static synchronized void setLatestInstance(DrasalioService instance) {
		sLatestInstance = instance;
	}

	private static synchronized void releaseLatestInstance(DrasalioService instance) {
		// Clears the field only if it still points at this instance, so destroying an older
		// instance does not drop a newer one created meanwhile.
		if (sLatestInstance == instance) {
			sLatestInstance = null;
		}
	}

	static synchronized DrasalioService getLatestInstance() {
		return sLatestInstance;
	}

	public static final String ACTION_MAIN = MidConstants.ACTION_SERV_MAIN;
	public static final String ACTION_SYNC = MidConstants.ACTION_SYNC;
	public static final String ACTION_THUMB_LOADED = MidConstants.ACTION_SERV_THUMB;

	public static final String EXTRA_DATACLEARED = "data_cleared";
	public static final String EXTRA_NET_CHANGED = "net_changed";
	public static final String EXTRA_TRY_STOP = "try_stop";

	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_KEY = "extra_key";
	public static final String EXTRA_PATH = "extra_path";
	public static final String EXTRA_STATE = "state";
	public static final String EXTRA_ACCOUNT = "extra_account";
	public static final String EXTRA_DEST = "extra_dest";
	public static final String EXTRA_WIDTH = "extra_width";
	public static final String EXTRA_HEIGHT = "extra_height";
	public static final String EXTRA_EXTRA = "extra_extra";

	private HandlerThread mCommonThread = null;

	@Override
	public void onCreate() {
		setLatestInstance(this);
		// The maps must exist before initSubServices fills them, and the sub-services are built
		// before super.onCreate runs.
		mSubServices = new HashMap<String, IDrasalioService>();
		mActionMap = new HashMap<String, IDrasalioService>();
		mSubServiceKeys = new HashMap<String, String>();
		mBindedServices = new HashSet<String>();
		initSubServices();
		super.onCreate();
	}

	private HashMap<String, IDrasalioService> mSubServices;
	private HashMap<String, IDrasalioService> mActionMap;
	private HashMap<String, String> mSubServiceKeys;
	private HashSet<String> mBindedServices;

	private void initSubServices() {
		// Sub-services are keyed by class name, which getSubService relies on; each one receives
		// this service when constructed.
		mSubServices.put(UserServiceImpl.class.getName(), new UserServiceImpl(this));
		mSubServices.put(FileActionServiceImpl.class.getName(), new FileActionServiceImpl(this));
		mSubServices.put(FileServiceImpl.class.getName(), new FileServiceImpl(this));
		mSubServices.put(TransServiceImpl.class.getName(), new TransServiceImpl(this));
		mSubServices.put(ShareServiceImpl.class.getName(), new ShareServiceImpl(this));
		mSubServices.put(ViewActionServiceImpl.class.getName(), new ViewActionServiceImpl(this));
		mSubServices.put(GroupServiceImpl.class.getName(), new GroupServiceImpl(this));
		mSubServices.put(ThumbServiceImpl.class.getName(), new ThumbServiceImpl(this));

		// Maps a binding action to a sub-service class name for onBind; FileServiceImpl and
		// GroupServiceImpl get no entry, so no action binds to them.
		mSubServiceKeys.put(MidConstants.ACTION_SERV_ACCOUNT, UserServiceImpl.class.getName());
		mSubServiceKeys.put(MidConstants.ACTION_SERV_ACTION, FileActionServiceImpl.class.getName());
		mSubServiceKeys.put(MidConstants.ACTION_SERV_TRANS, TransServiceImpl.class.getName());
		mSubServiceKeys.put(MidConstants.ACTION_SERV_SHARE, ShareServiceImpl.class.getName());
		mSubServiceKeys.put(MidConstants.ACTION_SERV_VIEW, ViewActionServiceImpl.class.getName());
		mSubServiceKeys.put(MidConstants.ACTION_SERV_THUMB, ThumbServiceImpl.class.getName());
		Log.i("TAG", "Service"+MidConstants.ACTION_SERV_THUMB);

		final HashSet<String> actions = new HashSet<String>();
		// This service claims its own actions first, so a sub-service that declared ACTION_MAIN
		// would trip the duplicate check below.
		getNeedHandleAction(actions);
		for (String action : actions) {
			mActionMap.put(action, this);
		}

		// Iteration follows HashMap order, so the order in which sub-services register actions and
		// run onCreate is not fixed. An action claimed twice throws out of onCreate.
		for (IDrasalioService serv : mSubServices.values()) {
			// check need handle action in map
			actions.clear();
			serv.getNeedHandleAction(actions);
			for (String action : actions) {
				if (mActionMap.containsKey(action)) {
					throw new IllegalArgumentException("Action " + action + " has been registered by other Service");
				}
				mActionMap.put(action, serv);
			}

			serv.onCreate();
		}
	}

	@Override
	public void getNeedHandleAction(Set<String> outActions) {
		outActions.add(ACTION_MAIN);
	}

	@Override
	public void onStart(final Intent intent, int startId) {
		// A null intent only starts the delayed stop check and dispatches nothing.
		if (intent == null) {
			tryStop();
		} else {
			IDrasalioService target = null;
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				target = mActionMap.get(action);
			}
			// Intents with no action, or with an action that has no handler, come here;
			// onReceiveAction acts only on ACTION_MAIN, so these have no effect.
			if (target == null) {
				target = this;
			}
			target.onReceiveAction(intent);
		}
		super.onStart(intent, startId);
	}

	@Override
	public void onReceiveAction(Intent intent) {
		String action = intent.getAction();
		if (LangUtils.equals(action, ACTION_MAIN)) {
			// The three flags are independent and are handled in this order; data clearing passes
			// a null account to every sub-service.
			boolean dataCleared = intent.getBooleanExtra(EXTRA_DATACLEARED, false);
			if (dataCleared) {
				onDataCleared(null);
			}
			boolean netChanged = intent.getBooleanExtra(EXTRA_NET_CHANGED, false);
			if (netChanged) {
				onNetChanged();
			}
			boolean tryStop = intent.getBooleanExtra(EXTRA_TRY_STOP, false);
			if (tryStop) {
				tryStop();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		String action = intent.getAction();
		// An unmapped action gives a null key, which finds no sub-service, so null is returned.
		String key = mSubServiceKeys.get(action);
		IDrasalioService serv = mSubServices.get(key);
		IBinder binder = null;
		// Only sub-services that implement IBinder can be bound; the action is recorded so
		// needKeepService keeps the service alive while the binding lasts.
		if (serv instanceof IBinder) {
			mBindedServices.add(action);
			binder = (IBinder) serv;
		}
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (intent != null) {
			// The set holds actions rather than a count, so two bindings with the same action
			// share one entry.
			mBindedServices.remove(intent.getAction());
		}
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// Pending stop checks are dropped first, so doTryStop never runs on a destroyed service.
		mHandler.removeCallbacksAndMessages(null);
		for (IDrasalioService serv : mSubServices.values()) {
			serv.onDestroy();
		}
		if (mCommonThread != null) {
			Looper looper = mCommonThread.getLooper();
			if (looper != null) {
				// Quitting the looper lets the background thread end, and clearing the field makes
				// getCommonThread start a new one.
				looper.quit();
			}
			mCommonThread = null;
		}
		releaseLatestInstance(this);
		super.onDestroy();
	}

	private DrasalioLilacAPI mApi;

	public DrasalioLilacAPI getCurrentApi() {
		// The API is kept until login, logout or an account change resets it; if UserServiceImpl
		// is missing it stays null and the next call tries again.
		if (mApi == null) {
			UserServiceImpl serv = getSubService(UserServiceImpl.class);
			if (serv != null) {
				mApi = serv.getApi(serv.getCurrentAccount());
			}
		}
		return mApi;
	}

	@SuppressWarnings("unchecked")
	public <T extends IDrasalioService> T getSubService(Class<T> clasz) {
		T result = null;
		try {
			// The cast is unchecked, so a type mismatch shows up at the caller, not here; a class
			// that was never registered gives null.
			result = (T) mSubServices.get(clasz.getName());
		} catch (Exception ignored) {
		}
		return result;
	}

	@Override
	public void onLogined(String account) {
		mApi = null;
		for (IDrasalioService serv : mSubServices.values()) {
			serv.onLogined(account);
		}
	}

	@Override
	public void onLogout(String account) {
		mApi = null;
		for (IDrasalioService serv : mSubServices.values()) {
			serv.onLogout(account);
		}
	}

	@Override
	public void onCurrentAccountChanged(String oldAccount, String newAccount) {
		mApi = null;
		for (IDrasalioService serv : mSubServices.values()) {
			serv.onCurrentAccountChanged(oldAccount, newAccount);
		}
	}

	/**
	 * Created by the field initializer, so it posts to the looper of the thread that constructs
	 * the service.
	 */
	private Handler mHandler = new Handler();

	public void tryStop() {
		// The first check runs 2000 ms after the request.
		tryStop(2000);
	}

	private void tryStop(long delay) {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				doTryStop();
			}
		}, delay);
	}

	private void doTryStop() {
		// A result of 0 stops at once. A positive result retries after that delay plus 2000 ms,
		// e.g. 3000 gives 5000 ms. A negative result keeps the service and schedules nothing
		// further.
		long delay = needKeepService();
		if (delay >= 0) {
			if (delay == 0) {
				stopSelf();
			} else {
				tryStop(delay + 2000);
			}
		}
	}

	@Override
	public void onDataCleared(String account) {
		for (IDrasalioService serv : mSubServices.values()) {
			serv.onDataCleared(account);
		}
	}

	@Override
	public void onClearUserData(String account, boolean cacheOnly) {
		for (IDrasalioService serv : mSubServices.values()) {
			serv.onClearUserData(account, cacheOnly);
		}
	}

	@Override
	public long computeUserDataSize(String account) {
		long size = 0;
		for (IDrasalioService serv : mSubServices.values()) {
			// Sum of every sub-service's figure for the account.
			size += serv.computeUserDataSize(account);
		}
		return size;
	}

	@Override
	public void onNetChanged() {
		for (IDrasalioService serv : mSubServices.values()) {
			serv.onNetChanged();
		}
	}

	@Override
	public long needKeepService() {
		// Any active binding returns -1 at once, a negative value that doTryStop treats as keep.
		if (mBindedServices.isEmpty()) {
			// -2 means no answer yet, and the largest value wins. Example: replies 0 and 3000 give
			// 3000. If every reply is -2 or lower, or there are no sub-services, the result
			// becomes 0 and the service may stop. The loop breaks once the running maximum is
			// exactly -1, which can only happen before any non-negative reply.
			long delay = -2;
			for (IDrasalioService serv : mSubServices.values()) {
				delay = Math.max(delay, serv.needKeepService());
				if (delay == -1) {
					break;
				}
			}
			if (delay == -2) {
				delay = 0;
			}
			return delay;
		} else {
			return -1;
		}
	}

	public synchronized HandlerThread getCommonThread() {
		// Synchronized so concurrent callers share one thread; a thread that has ended is replaced
		// by a newly started one.
		if (mCommonThread == null || !mCommonThread.isAlive()) {
			mCommonThread = new HandlerThread("Common BG Thread");
			mCommonThread.start();
		}
		return mCommonThread;
	}
}
