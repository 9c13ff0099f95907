/*
 * Runs the account side of the service. It keeps one API client per logged-in account in mApis,
 * stores tokens and profiles through UserModel rows, and remembers the current account in shared
 * preferences. login, initLoginInfo and updateSsoToken each build a client, save its token as the
 * account's CToken, register the client and clear any expired mark, then report the login to the
 * owning service. Token expiry enters through authExpired, which marks the account and hands the
 * work to mHandler. The handler drops the client, moves the stored token and broadcasts to expiry
 * listeners. mApis and mExpiredAccounts are each guarded by locking on the map itself.
 */
package com.branoro.cloud.android.user;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.drasalio.android.http.SscHttpTransmitter;
import cn.drasalio.android.utils.Preferences;

import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.IDrasalioService;
import com.branoro.cloud.android.MidConstants;
import com.branoro.cloud.android.Result;
import com.branoro.cloud.android.DrasalioService;
import com.branoro.cloud.android.utils.StringUtil;
import com.branoro.cloud.client.AsyncCallBack;
import com.branoro.cloud.client.AsyncDrasalioApi;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.client.model.SUserInfo;
import com.branoro.cloud.ufa.api.DrasalioLilacUfaAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.util.LangUtils;

public class UserServiceImpl extends IAccountService.Stub implements IDrasalioService {

	private static final String ACTION_ACCOUNT_LOGIN = MidConstants.ACTION_ACCOUNT_LOGIN;

	private static final String PREF_NAME = "sc_account_serv";
	private static final String PREF_KEY_CURRENT_ACCOUNT = "sc_current_account";

	/**
	 * Message codes handled by mHandler; only MSG_AUTH_EXPIRED can fall through into
	 * MSG_AUTH_EXPIRED_NOTIFY.
	 */
	private static final int MSG_AUTH_EXPIRED = 1;
	private static final int MSG_AUTH_EXPIRED_NOTIFY = 2;
	private static final int MSG_UPDATA_USERINFO = 3;

	private static final String DATA_KEY_ACCOUNT = "account";

	private static final String EXTRA_ACCOUNT_LIST = "extra_account_list";

	/**
	 * Chooses DrasalioLilacUfaAPI or DrasalioLilacAPI wherever a client is built; nothing in this
	 * class reassigns it.
	 */
	private boolean isUseUfa = true;

	private final DrasalioService mContext;
	private final ContentResolver mResolver;

	private final SharedPreferences mPreferences;

	/**
	 * Account to client; an entry here is what isLogined reports as logged in.
	 */
	private final HashMap<String, DrasalioLilacAPI> mApis;
	/**
	 * Account to "listeners already notified". false means marked expired but not yet handled,
	 * true means handled, and no entry means not expired.
	 */
	private final HashMap<String, Boolean> mExpiredAccounts;

	/**
	 * RemoteCallbackList entries can live in other processes; every beginBroadcast is paired with
	 * finishBroadcast.
	 */
	private final RemoteCallbackList<IAuthExpiredListener> mExpiredListeners;
	private final RemoteCallbackList<IAccountListener> mAccountListeners;

	/**
	 * Built without an explicit Looper, so messages run one at a time on the thread that
	 * constructed this object.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Proceeds only when the mark is false. Example: authExpired("a") stores false and
			// posts; this message flips it to true. A second authExpired("a") before a new login
			// finds true and returns here, so each expiry is handled once.
			case MSG_AUTH_EXPIRED:
				if (msg.obj != null && msg.obj instanceof String) {
					String account = (String) msg.obj;
					Boolean hasNotify = null;
					synchronized (mExpiredAccounts) {
						hasNotify = mExpiredAccounts.get(account);
						if (hasNotify == null || hasNotify) {
							return;
						}
						mExpiredAccounts.put(account, true);
					}

					//尝试清除场景token
					DrasalioLilacAPI api = getApi(account);
					//移除登录信息。
					synchronized (mApis) {
						mApis.remove(account);
					}
					// Copies the CToken into TOKEN and blanks CTOKEN, so init will not rebuild a
					// client for this account on the next start.
					UserModel user = UserModel.getUser(mResolver, account);
					user.setToken(user.getCToken());
					user.commitChange(mResolver);

					// With no old client or an empty token, the notification goes out as a
					// separate message handled after this one.
					if (api == null || TextUtils.isEmpty(api.getToken())) {
						obtainMessage(MSG_AUTH_EXPIRED_NOTIFY, account).sendToTarget();
						break;
					}
				} else {
					break;
				}
				// the old api still held a token: notify the listeners right away
			case MSG_AUTH_EXPIRED_NOTIFY:
				if (msg.obj != null && msg.obj instanceof String) {
					String account = (String) msg.obj;
					// A RemoteException from one listener is ignored so the rest are still called.
					int count = mExpiredListeners.beginBroadcast();
					for (int i = 0; i < count; i++) {
						try {
							mExpiredListeners.getBroadcastItem(i).onAuthExpired(account);
						} catch (RemoteException e) {
						}
					}
					mExpiredListeners.finishBroadcast();
				}
		 		break;
			case MSG_UPDATA_USERINFO:
				// The callback travels in obj and may be null; the account travels in the
				// message's data bundle.
				ICallback callback = (ICallback) msg.obj;
				String account = msg.getData().getString(DATA_KEY_ACCOUNT);
				doUpdateUserInfo(account, callback);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Only wires fields; stored accounts are not read until onCreate runs init.
	 */
	public UserServiceImpl(DrasalioService context) {
		this.mContext = context;
		this.mResolver = context.getContentResolver();

		// Private preferences file holding only the current account key.
		this.mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		this.mApis = new HashMap<String, DrasalioLilacAPI>();
		this.mExpiredAccounts = new HashMap<String, Boolean>();

		this.mExpiredListeners = new RemoteCallbackList<IAuthExpiredListener>();
		this.mAccountListeners = new RemoteCallbackList<IAccountListener>();
	}

	@Override
	public void onCreate() {
		init();
	}

	/**
	 * Walks every stored user row. Each row with a non-empty CToken gets a client built with that
	 * token, is registered and is reported as logged in. If that account also matches the saved
	 * current account, the owner is told the current account changed from null, and
	 * DrasalioLilacAPI is pointed at a server URI built from the common preferences (scheme
	 * defaults to "http", ip and port to "").
	 */
	private void init() {
		Cursor cur = null;
		try {
			cur = mResolver.query(UserModel.getContentUri(), null, null, null, null);

			String current = mPreferences.getString(PREF_KEY_CURRENT_ACCOUNT, null);
			String account = null;
			String ctoken = null;
			UserModel user = null;

			// On an empty cursor this leaves isAfterLast true, so the loop does not run.
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				user = new UserModel(cur);
				account = user.getAccount();
				if ((ctoken = user.getCToken()) != null) {
					if (isUseUfa) {
						mApis.put(account, new DrasalioLilacUfaAPI(ctoken, new SscHttpTransmitter(mContext)));
					} else {
						mApis.put(account, new DrasalioLilacAPI(ctoken, new SscHttpTransmitter(mContext)));
					}
					mContext.onLogined(account);
					if (TextUtils.equals(current, account)) {
						mContext.onCurrentAccountChanged(null, account);

						final Preferences config = Preferences.getCommon(mContext);
						final String ip = config.getString("server_ip", "");
						final String port = config.getString("server_port", "");

						DrasalioLilacAPI.changeUri(StringUtil.getServerUri(
								config.getString("server_https", "http"), ip, port));
					}
				}
				cur.moveToNext();
			}
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
	}

	@Override
	public void onDestroy() {
		//TODO 停止上传等
		mExpiredListeners.kill();
		mAccountListeners.kill();
	}

	@Override
	public void getNeedHandleAction(Set<String> actions) {
		actions.add(ACTION_ACCOUNT_LOGIN);
	}

	@Override
	public void onNetChanged() {
	}

	@Override
	public void onReceiveAction(final Intent intent) {
		final String action = intent.getAction();
		if (LangUtils.equals(action, ACTION_ACCOUNT_LOGIN)) {
		}
	}

	/**
	 * changeUri is static, so it switches the server for every client. The new client starts
	 * without a token and api.login supplies one. Any Throwable is stored in the Result, and
	 * callback.done runs on both success and failure.
	 */
	@Override
	public synchronized void login(final String account, String password, String uri, boolean currentUser,
			final ICallback callback) throws RemoteException {
		DrasalioLilacAPI.changeUri(uri);
		final Result result = new Result();
		DrasalioLilacAPI api;
		if (isUseUfa) {
			api = new DrasalioLilacUfaAPI(null, new SscHttpTransmitter(mContext));
		} else {
			api = new DrasalioLilacAPI(null, new SscHttpTransmitter(mContext));
		}
		try {
			api.login(account, password);
			String token = api.getToken();

			UserModel user = UserModel.getUser(mResolver, account);
			user.setCToken(token);
			user.updateLoginDate();
			user.commitChange(mResolver);

			synchronized (mApis) {
				mApis.put(account, api);
			}
			// Removing the mark lets a later authExpired for this account be handled again.
			synchronized (mExpiredAccounts) {
				mExpiredAccounts.remove(account);
			}
			if (currentUser) {
				setCurrentAccount(account);
			}
			mContext.onLogined(account);
		} catch (Throwable t) {
			t.printStackTrace();
			result.setError(t);
		}
		callback.done(result);
	}

	@Override
	public synchronized void initLoginInfo(final String account, String token, String uri, final ICallback callback, boolean online) throws RemoteException {
		DrasalioLilacAPI.changeUri(uri);
		DrasalioLilacAPI.setNetworkApiMode(online);
		final Result result = new Result();
		DrasalioLilacAPI api;
		if (isUseUfa) {
			api = new DrasalioLilacUfaAPI(null, new SscHttpTransmitter(mContext));
		} else {
			api = new DrasalioLilacAPI(null, new SscHttpTransmitter(mContext));
		}
		try {
			api.setToken(token);

			UserModel user = UserModel.getUser(mResolver, account);
			user.setCToken(token);
			user.updateLoginDate();
			user.commitChange(mResolver);

			synchronized (mApis) {
				mApis.put(account, api);
			}
			synchronized (mExpiredAccounts) {
				mExpiredAccounts.remove(account);
			}
			setCurrentAccount(account);
			mContext.onLogined(account);
		} catch (Throwable t) {
			t.printStackTrace();
			result.setError(t);
		}
		callback.done(result);
	}

	@Override
	public synchronized void updateSsoToken(String account, String ssotoken, ICallback callback) throws RemoteException {
		UserModel user = UserModel.getUser(mResolver, account);
		user.setCToken(ssotoken);
		user.updateLoginDate();
		user.commitChange(mResolver);
		DrasalioLilacAPI api = null;
		if (isUseUfa) {
			api = new DrasalioLilacUfaAPI(null, new SscHttpTransmitter(mContext));
		} else {
			api = new DrasalioLilacAPI(null, new SscHttpTransmitter(mContext));
		}
		api.setToken(ssotoken);
		synchronized (mApis) {
			mApis.put(account, api);
		}
		synchronized (mExpiredAccounts) {
			mExpiredAccounts.remove(account);
		}
		mContext.onLogined(account);
		callback.done(new Result());
	}

	@Override
	public boolean isLogined(String account) throws RemoteException {
		return getApi(account) != null;
	}

	/**
	 * Writes the preference synchronously with commit, then reports the old and new values to the
	 * owner.
	 */
	private void setCurrentAccount(String account) {
		if (account == null) account = null;
		String old = mPreferences.getString(PREF_KEY_CURRENT_ACCOUNT, null);
		mPreferences.edit().putString(PREF_KEY_CURRENT_ACCOUNT, account).commit();
		mContext.onCurrentAccountChanged(old, account);
	}

	@Override
	public String getCurrentAccount() {
		// Null until an account has been made current.
		return mPreferences.getString(PREF_KEY_CURRENT_ACCOUNT, null);
	}

	@Override
	public void onCurrentAccountChanged(String oldAccount, String newAccount) {
		// TextUtils.equals treats two nulls as equal, so listeners hear only real changes.
		if (!TextUtils.equals(oldAccount, newAccount)) {
			int count = mAccountListeners.beginBroadcast();
			for (int i = 0; i < count; i++) {
				try {
					mAccountListeners.getBroadcastItem(i).onCurrentAccountChanged(oldAccount, newAccount);
				} catch (RemoteException e) {
				}
			}
			mAccountListeners.finishBroadcast();
		}
	}

	@Override
	public void onLogined(String account) {
		// Queues a profile refresh with no callback; it runs later on the handler thread, after
		// listeners are told here.
		updateUserInfo(account, null);
		int count = mAccountListeners.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				mAccountListeners.getBroadcastItem(i).onLogined(account);
			} catch (RemoteException e) {
			}
		}
		mAccountListeners.finishBroadcast();
	}

	@Override
	public synchronized void logout(final String account, final ICallback callback) throws RemoteException {
		//TODO 退出登录后，关闭所有服务
		synchronized (mApis) {
			mApis.remove(account);
		}
		UserModel user = UserModel.getUser(mResolver, account);
		user.clean();
		user.commitChange(mResolver);
		mContext.onLogout(account);
		if (callback != null) {
			callback.done(null);
		}
	}

	@Override
	public void onLogout(String account) {
		int count = mAccountListeners.beginBroadcast();
		for (int i = 0; i < count; i++) {
			try {
				mAccountListeners.getBroadcastItem(i).onLogout(account);
			} catch (RemoteException e) {
			}
		}
		mAccountListeners.finishBroadcast();
	}

	@Override
	public Bundle getAccountList() throws RemoteException {
		Bundle ret = new Bundle();

		List<UserModel> users = UserModel.getUserList(mResolver);
		if (users.size() > 0) {
			ArrayList<String> accountList = new ArrayList<String>();
			for (UserModel user : users) {
				accountList.add(user.getAccount());
			}
			ret.putStringArrayList(EXTRA_ACCOUNT_LIST, accountList);
		}

		return ret;
	}

	@Override
	public void updateUserInfo(String account, ICallback callback) {
		// Posting moves the fetch onto the handler thread; callback may be null.
		Message msg = mHandler.obtainMessage(MSG_UPDATA_USERINFO, callback);
		msg.getData().putString(DATA_KEY_ACCOUNT, account);
		msg.sendToTarget();
	}

	@Override
	public UserInfo getUserInfo(String account) throws RemoteException {
		UserModel user = UserModel.getUser(mResolver, account);
		return user.getInfo();
	}

	public DrasalioLilacAPI getApi(String currentAccount) {
		synchronized (mApis) {
			return mApis.get(currentAccount);
		}
	}

	@Override
	public long getUserDataSize(String account) throws RemoteException {
		return mContext.computeUserDataSize(account);
	}

	@Override
	public void registAccountListener(IAccountListener listener) throws RemoteException {
		mAccountListeners.register(listener);
	}

	@Override
	public void unregistAccountListener(IAccountListener listener) throws RemoteException {
		mAccountListeners.unregister(listener);
	}

	@Override
	public void registAuthExpiredListener(IAuthExpiredListener listener) throws RemoteException {
		mExpiredListeners.register(listener);
	}

	@Override
	public void unregistAuthExpiredListener(IAuthExpiredListener listener) throws RemoteException {
		mExpiredListeners.unregister(listener);
	}

	public boolean isAuthExpired(String account) {
		// True from the moment an account is marked, whether or not it has been handled, until a
		// login path removes the mark.
		synchronized (mExpiredAccounts) {
			return mExpiredAccounts.containsKey(account);
		}
	}

	/**
	 * Adds a false mark only when none exists, then posts unconditionally; the handler acts only
	 * while the mark is still false.
	 */
	public void authExpired(String account) {
		synchronized (mExpiredAccounts) {
			if (!mExpiredAccounts.containsKey(account)) {
				mExpiredAccounts.put(account, false);
			}
		}

		mHandler.obtainMessage(MSG_AUTH_EXPIRED, account).sendToTarget();
	}

	/**
	 * Without a client, the callback gets DrasalioException code 11. Otherwise accountInfo runs
	 * asynchronously. Data saves the profile and returns the fresh UserInfo. Null data returns the
	 * stored info plus an error, and failure passes the throwable through. RemoteExceptions from
	 * the callback are swallowed.
	 */
	private void doUpdateUserInfo(final String account, final ICallback callback) {
		final DrasalioLilacAPI api = getApi(account);
		if (api == null) {
			if (callback != null) {
				Result result = new Result();
				result.setError(new DrasalioException(11, "Account not login"));
				try {
					callback.done(result);
				} catch (RemoteException e) {
				}
			}
		} else {
			final AsyncDrasalioApi asyncApi = new AsyncDrasalioApi(api);
			asyncApi.accountInfo(new AsyncCallBack<SUserInfo>() {
				@Override
				public void onSuccess(SUserInfo data) {
					// The row is reloaded inside the callback so the new profile is written onto
					// the current stored state.
					UserModel user = UserModel.getUser(mResolver, account);
					if (data != null) {
						user.setInfo(data);
						user.commitChange(mResolver);
						if (callback != null) {
							Result result = new Result();
							result.setResult(user.getInfo());
							try {
								callback.done(result);
							} catch (RemoteException e) {
							}
						}
					} else {
						if (callback != null) {
							Result result = new Result();
							result.setResult(user.getInfo());
							result.setError(new RuntimeException("Unknow why data not return."));
							try {
								callback.done(result);
							} catch (RemoteException e) {
							}
						}
					}
				}

				@Override
				public void onFailed(Throwable t) {
					if (callback != null) {
						Result result = new Result();
						result.setError(t);
						try {
							callback.done(result);
						} catch (RemoteException e) {
						}
					}
				}
			});
		}
	}

	@Override
	public void onDataCleared(String account) {

	}

	@Override
	public void onClearUserData(String account, boolean onlyCache) {

	}

	@Override
	public long computeUserDataSize(String account) {
		return 0;
	}

	@Override
	public long needKeepService() {
		return 0; 
	}

	@Override
	public void cleanUserData(String account, boolean onlyCache) throws RemoteException {

	}
}
