/*
 * Base activity for the cloud screens: it builds a window with an action bar host, inflates the
 * subclass layout into that host's content frame, and binds whichever remote services the subclass
 * asks for. onCreate runs createLayout, which picks the action bar type; setContentView then
 * triggers onContentChanged, where onPreContentChanged finds the host and applies that type. Only
 * after that is the layout from getContentViewID inflated. Services are bound from the bit flags
 * returned by getNeedServiceType and unbound from a fresh call in onDestroy, and connected proxies
 * are reported to subclasses through the onServiceConnected hook. It also keeps one shared loading
 * dialog, closes itself on exit and auth-expired broadcasts, and offers account, toast, empty-view
 * and server-address helpers.
 */
package com.branoro.cloud.android;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drasalio.android.utils.Preferences;

import com.google.zxing.client.android.CaptureActivity;
import com.branoro.ConnectApplication;
import com.branoro.ConnectApplication_;
import com.veldevia.activity.LoginActivity;
import com.veldevia.activity.LoginActivity_;
import com.branoro.activity.SetLockActivity;
import com.branoro.activity.SetLockActivity_;
import com.branoro.activity.SettingUnlockActivity;
import com.branoro.activity.SettingUnlockActivity_;
import com.branoro.activity.SplashActivity;
import com.branoro.activity.SplashActivity_;
import com.branoro.bean.LoginBean;
import com.branoro.bean.LoginBean_;
import com.branoro.bean.PatternBean;
import com.branoro.bean.TelbevoPatternBean;
import com.branoro.bean.TelbevoPatternBean_;
import com.branoro.cloud.android.file.IFileActionService;
import com.branoro.cloud.android.share.IShareService;
import com.branoro.cloud.android.trans.ITransService;
import com.branoro.cloud.android.user.IAccountService;
import com.branoro.cloud.android.user.UserInfo;
import com.branoro.cloud.android.utils.StringUtil;
import com.branoro.cloud.android.view.IViewActionService;
import com.branoro.cloud.client.exception.DrasalioError;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.widget.ActionBar;
import com.branoro.cloud.widget.ActionBar.Type;
import com.branoro.cloud.widget.ActionBarHost;
import com.branoro.cloud.widget.ActionBarItem;
import com.branoro.common.crop.CropImageActivity;
import com.branoro.common.util.DialogUtil;
import com.branoro.connect.R;
import com.branoro.widget.SimpleConfirmDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BasicActivity extends FragmentActivity implements
		ActionBarActivity, DialogInterface.OnCancelListener, PatternBean.Filter {

	/**
	 * Service flags are distinct bits so getNeedServiceType can OR them together; for example
	 * ACCOUNT_SERVICE | TRANSPORT_SERVICE = 1 | 4 = 5 binds only the account and transport
	 * services.
	 */
	public static final int ACCOUNT_SERVICE = 1;
	public static final int ACTION_SERVICE = 1<<1;
	public static final int TRANSPORT_SERVICE = 1<<2;
	public static final int SHARE_SERVICE = 1<<3;
	/**
	 * Built from the application package name when the class loads, so
	 * ConnectApplication_.getInstance() must already return the application by then; appExit
	 * broadcasts it to close every BasicActivity that is between onCreate and onDestroy.
	 */
	public static final String ACTION_EXIT = ConnectApplication_.getInstance()
			.getPackageName() + ".EXIT";
	public static final String ACTION_AUTH_EXPIRED = ConnectApplication_
			.getInstance().getPackageName() + ".AUTH_EXPIRED";
	/**
	 * Fifth flag bit, value 16, after ACCOUNT_SERVICE 1, ACTION_SERVICE 2, TRANSPORT_SERVICE 4 and
	 * SHARE_SERVICE 8.
	 */
	public static final int VIEW_SERVICE = 1<<4;
	/*
	 * ------------------------------------------------------------------------
	 * Data members
	 * ------------------------------------------------------------------------
	 */
	public Handler mHandler = new Handler();
	/**
	 * Remote proxies, each null until its connection callback runs and null again after a
	 * disconnect, so callers must test for null.
	 */
	public IAccountService mAccountService;
	public IFileActionService mActionService;
	public ITransService mTransService;
	public IShareService mShareService;
	public IViewActionService mViewService;
	public static final int DIALOG_PROGRESS = 1001;
	/**
	 * Flags from the latest getNeedServiceType call, recomputed by both bindService and
	 * unbindService.
	 */
	private int mServiceType;
	private ActionBarHost mActionBarHost;
	/**
	 * Stores the proxy, then posts the onServiceConnected hook through mHandler so the subclass is
	 * told with ACCOUNT_SERVICE on the handler's thread; a disconnect only clears the field and
	 * calls no hook.
	 */
	ServiceConnection mAccountServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mAccountService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mAccountService = IAccountService.Stub.asInterface(service);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					BasicActivity.this.onServiceConnected(BasicActivity.ACCOUNT_SERVICE);
				}
			});
		}
	};
	/**
	 * Same pattern as the account connection, reporting ACTION_SERVICE to the hook.
	 */
	ServiceConnection mActionServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mActionService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mActionService = IFileActionService.Stub.asInterface(service);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					BasicActivity.this.onServiceConnected(BasicActivity.ACTION_SERVICE);
				}
			});
		}
	};
	/**
	 * Same pattern, reporting TRANSPORT_SERVICE.
	 */
	ServiceConnection mTransServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mTransService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mTransService = ITransService.Stub.asInterface(service);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					BasicActivity.this.onServiceConnected(BasicActivity.TRANSPORT_SERVICE);
				}
			});
		}
	};
	/**
	 * Same pattern, reporting SHARE_SERVICE.
	 */
	ServiceConnection mShareServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mShareService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mShareService = IShareService.Stub.asInterface(service);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					BasicActivity.this.onServiceConnected(BasicActivity.SHARE_SERVICE);
				}
			});
		}
	};

	/**
	 * Same pattern, reporting VIEW_SERVICE.
	 */
	ServiceConnection mViewServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mViewService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mViewService = IViewActionService.Stub.asInterface(service);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					BasicActivity.this.onServiceConnected(BasicActivity.VIEW_SERVICE);
				}
			});
		}
	};
	/**
	 * Set in onCreate; the toast helpers below fail if used before then.
	 */
	public ToastUtil mToastUtil;
	/**
	 * Set by createLayout and setActionBarType and pushed to the action bar in
	 * onPreContentChanged.
	 */
	private ActionBar.Type mActionBarType;

	/*
	 * ------------------------------------------------------------------------
	 * Basic functions
	 * ------------------------------------------------------------------------
	 */
	private ActionBar.OnActionBarListener mActionBarListener = new ActionBar.OnActionBarListener() {
		@Override
		public void onActionBarItemClicked(int itemId) {
			// Id -1 is the left item and goes straight to onHandleLeftActionBarItemClick; any
			// other id is first resolved to its ActionBarItem through the action bar.
			switch (itemId) {
			case -1:
				onHandleLeftActionBarItemClick(itemId);
				break;
			default: {
				ActionBarItem item = getSuActionBar().getItem(itemId);
				if (!onHandleActionBarItemClick(item, itemId)) {
				}
				break;
			}
			}
		}
	};

	/**
	 * Registered in onCreate and unregistered in onDestroy, so each live instance finishes itself
	 * on either broadcast.
	 */
	private BroadcastReceiver mExitReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_EXIT.equals(intent.getAction())) {
				finish();
			} else if (ACTION_AUTH_EXPIRED.equals(intent.getAction())) {
				// The expiry case shows a toast asking the user to log in again before the screen
				// closes.
				showMsgToast("账户已经过期，请重新登录。");
				finish();
			}
		}
	};
	public CloudBean cloudBean;
	/**
	 * The one loading dialog shared by showLoading and hideLoading and dismissed in onDestroy.
	 */
	private Dialog mDialog;
	public ConnectApplication application;
	private TelbevoPatternBean patternBean;
	private LoginBean loginBean;
	/**
	 * Screen classes matched by apply; both the generated underscore classes and their base
	 * classes are listed because apply compares simple names.
	 */
	private List<Class<?>> filterClassName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// createLayout must run before setContentView, because the content change it triggers
		// reads the mActionBarType that createLayout sets; once it returns, mActionBarHost is set.
		setContentView(createLayout());
		// The subclass layout replaces whatever the host's content frame held.
		setActionBarContentView(getContentViewID());
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_EXIT);
		filter.addAction(ACTION_AUTH_EXPIRED);
		registerReceiver(mExitReceiver, filter);
		mToastUtil = CloudBasicHelper.getInstance().getToastUtil();
		// Binding only starts here; the proxies arrive later through the connections above.
		bindService();
		application = (ConnectApplication) getApplication();
		patternBean = TelbevoPatternBean_.getInstance_(this);
		loginBean = LoginBean_.getInstance_(this);
		cloudBean = CloudBean_.getInstance_(this);
		
		//初始化过滤列表
		filterClassName = new ArrayList<Class<?>>();
		filterClassName.add(SplashActivity_.class);
		filterClassName.add(LoginActivity_.class);
		filterClassName.add(SetLockActivity_.class);
		filterClassName.add(SettingUnlockActivity_.class);
		filterClassName.add(SplashActivity.class);
		filterClassName.add(LoginActivity.class);
		filterClassName.add(SetLockActivity.class);
		filterClassName.add(SettingUnlockActivity.class);
		filterClassName.add(CropImageActivity.class);
		//两维码界面
		filterClassName.add(CaptureActivity.class);
	}
	
	/**
	 * Layout resource that onCreate inflates into the action bar host's content frame.
	 */
	public abstract int getContentViewID();

	@Override
	public FrameLayout getContentView() {
		// If the host was never found, the window layout is rebuilt first so the returned frame
		// belongs to the current host.
		ensureLayout();
		return mActionBarHost.getContentView();
	}

	protected void ensureLayout() {
		if (!verifyLayout()) {
			setContentView(createLayout());
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the window goes away, then the receiver and the bindings
		// made in onCreate are released.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = null;
		super.onDestroy();
		unregisterReceiver(mExitReceiver);
		unbindService();
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		onPreContentChanged();

	}

	/**
	 * Cancelable variant: back and outside touches can dismiss it.
	 */
	public void showLoading() {
		showLoading(true);
	}

	/**
	 * Runs on the UI thread, so it may be called from any thread; when enable is false the dialog
	 * can't be cancelled by back or by an outside touch.
	 */
	public void showLoading(final boolean enable) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A finishing activity gets no new dialog.
				if (!isFinishing()) {
					// A dialog already showing is replaced by a fresh one, so repeated calls never
					// stack dialogs; a dialog that exists but is hidden is reused.
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
						mDialog = null;
					}
					if (mDialog == null) {
						mDialog = DialogUtil.showDialog(BasicActivity.this);
					}


					if (mDialog != null && !mDialog.isShowing()) {
						if (mDialog.getContext() != null) {

							// The cast requires DialogUtil.showDialog to return a
							// SimpleConfirmDialog; its switcher is reset to child 0 so a reused
							// dialog opens on its first view.
							SimpleConfirmDialog simpleDialog = (SimpleConfirmDialog) mDialog;
							if (simpleDialog.getmViewSwitcher()
									.getDisplayedChild() != 0) {
								simpleDialog.getmViewSwitcher()
										.setDisplayedChild(0);
							}

							mDialog.setCancelable(enable);
							mDialog.setCanceledOnTouchOutside(enable);
							mDialog.show();

						}
					}

				}
			}
		});
	}

	/**
	 * Nulling the field makes the next showLoading build a new dialog.
	 */
	public void hideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
					mDialog = null;
				}
			}
		});
	}

	/**
	 * Called from onContentChanged after every setContentView, so every layout createLayout
	 * returns must contain R.id.gd_action_bar_host, or this throws.
	 */
	@Override
	public void onPreContentChanged() {
		mActionBarHost = (ActionBarHost) findViewById(R.id.gd_action_bar_host);
		if (mActionBarHost == null) {
			throw new RuntimeException(
					"Your content must have an ActionBarHost whose id attribute is "
							+ "R.id.gd_action_bar_host");
		}
		mActionBarHost.getActionBar().setType(mActionBarType);
		mActionBarHost.getActionBar().setOnActionBarListener(
				mActionBarListener);
	}

	public void setLeftActionBar(int resid) {
		setLeftActionBar(getResources().getDrawable(resid));
	}

	/**
	 * Needs the host, so it works only after the layout is set in onCreate.
	 */
	public void setLeftActionBar(Drawable icon) {
		mActionBarHost.getActionBar().setLeftIcon(icon);
	}

	@Override
	public abstract boolean onHandleActionBarItemClick(ActionBarItem item,
			int position);

	public abstract boolean onHandleLeftActionBarItemClick(int position);

	/**
	 * Read by createLayout each time the window layout is built.
	 */
	public abstract Type getActionBarType();

	@Override
	public int createLayout() {
		int layout = R.layout.cloud_gd_content_back;
		mActionBarType = getActionBarType();
		switch (mActionBarType) {
		case Empty:
			layout = R.layout.cloud_gd_content_empty;
			break;
		case UserDefin:
			layout = R.layout.cloud_gd_content_userdefin;
			break;
		case Logo:
			layout = R.layout.cloud_gd_content_logo;
			break;
		default:
			break;
		}
		return layout;
	}

	/**
	 * Each flag set in getNeedServiceType binds the matching service through CloudBasicHelper with
	 * an action intent; a result of 0 binds nothing.
	 */
	public void bindService() {
		mServiceType = getNeedServiceType();

		if ((mServiceType & ACCOUNT_SERVICE) > 0) {

			Intent intent = new Intent(MidConstants.ACTION_SERV_ACCOUNT);
			CloudBasicHelper.getInstance().bindService(intent,
					mAccountServiceConnection,
					128);
		}

		if ((mServiceType & ACTION_SERVICE) > 0) {
			Intent intent = new Intent(MidConstants.ACTION_SERV_ACTION);
			CloudBasicHelper.getInstance().bindService(intent,
					mActionServiceConnection,
					128);
		}


		if ((mServiceType & TRANSPORT_SERVICE) > 0) {
			Intent intent = new Intent(MidConstants.ACTION_SERV_TRANS);
			CloudBasicHelper.getInstance().bindService(intent,
					mTransServiceConnection,
					128);
		}

		if ((mServiceType & SHARE_SERVICE) > 0) {
			
			Intent intent = new Intent(MidConstants.ACTION_SERV_SHARE);
			CloudBasicHelper.getInstance().bindService(intent,
					mShareServiceConnection,
					128);
		}
		
		if ((mServiceType & VIEW_SERVICE) > 0) {
			
			Intent intent = new Intent(MidConstants.ACTION_SERV_VIEW);
			CloudBasicHelper.getInstance().bindService(intent,
					mViewServiceConnection,
					128);
		}
	}

	/**
	 * Must return the same flags on every call, because unbindService recomputes them rather than
	 * using what was bound.
	 */
	public abstract int getNeedServiceType();

	@Override
	public void setTitle(CharSequence title) {
		// Goes to the action bar rather than the window title, which onCreate removes.
		getSuActionBar().setTitle(title);
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getString(titleId));
	}

	/**
	 * True once onPreContentChanged has found the host.
	 */
	protected boolean verifyLayout() {
		return mActionBarHost != null;
	}

	@Override
	public ActionBar getSuActionBar() {
		return mActionBarHost.getActionBar();
	}

	/**
	 * Removes all existing children before inflating, so each call replaces the content rather
	 * than adding to it.
	 */
	public void setActionBarContentView(int layoutResId) {
		FrameLayout listBody = getContentView();
		listBody.removeAllViews();
		LayoutInflater.from(this).inflate(layoutResId, listBody);
	}

	public void setActionBarContentView(int layoutResId, Type type) {
		FrameLayout listBody = getContentView();
		listBody.removeAllViews();
		LayoutInflater.from(this).inflate(layoutResId, listBody);

	}

	/**
	 * Ignored while the host is missing; a later rebuild through createLayout takes the type from
	 * getActionBarType again.
	 */
	public void setActionBarType(Type type) {
		if (mActionBarHost != null) {
			mActionBarType = type;
			mActionBarHost.getActionBar().setType(type);
		}
	}

	public void setActionBarType(Type type, String title) {
		if (mActionBarHost != null) {
			mActionBarType = type;
			mActionBarHost.getActionBar().setType(type);
			mActionBarHost.getActionBar().setTitle(title);
		}
	}

	/**
	 * Replaces the content frame's children with the given view.
	 */
	public void setActionBarContentView(View view, ViewGroup.LayoutParams params) {
		FrameLayout listBody = getContentView();
		listBody.removeAllViews();
		listBody.addView(view, params);
	}

	public void setActionBarContentView(View view) {
		FrameLayout listBody = getContentView();
		listBody.removeAllViews();
		listBody.addView(view);
	}

	public void removeActionBarItem(ActionBarItem item) {
		getSuActionBar().removeItem(item);
	}

	@Override
	public ActionBarItem addActionBarItem(ActionBarItem item) {
		return getSuActionBar().addItem(item);
	}

	@Override
	public ActionBarItem addActionBarItem(ActionBarItem item, int itemId) {
		return getSuActionBar().addItem(item, itemId);
	}

	/**
	 * Receives one flag per connected service, for example TRANSPORT_SERVICE, on the handler's
	 * thread; the default does nothing.
	 */
	protected void onServiceConnected(int accountService) {
	}


	/**
	 * Unbinds through the application context for each flag in a fresh getNeedServiceType result.
	 */
	public void unbindService() {
		mServiceType = getNeedServiceType();

		if ((mServiceType & ACCOUNT_SERVICE) > 0) {
			getApplicationContext().unbindService(mAccountServiceConnection);
		}

		if ((mServiceType & ACTION_SERVICE) > 0) {
			getApplicationContext().unbindService(mActionServiceConnection);
		}


		if ((mServiceType & TRANSPORT_SERVICE) > 0) {
			getApplicationContext().unbindService(mTransServiceConnection);
		}

		if ((mServiceType & SHARE_SERVICE) > 0) {
			getApplicationContext().unbindService(mShareServiceConnection);
		}
		if ((mServiceType & VIEW_SERVICE) > 0) {
			getApplicationContext().unbindService(mViewServiceConnection);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	/**
	 * Asks CloudBasicHelper's account manager rather than the mAccountService proxy, so it doesn't
	 * depend on this activity's binding; any exception gives an empty string.
	 */
	public String getCurrentAccount() {
		String account;
		try {
			IAccountService mgr = CloudBasicHelper.getInstance()
					.getAccountManager();
			account = mgr.getCurrentAccount();
		} catch (Exception e) {
			Log.e("BasicActivity", "getCurrentAccount exception", e);
			account = "";
		}

		return account;
	}

	/**
	 * Any exception from the account manager counts as not logged in.
	 */
	public boolean isLogined(String account) {
		boolean logined;
		try {
			IAccountService mgr = CloudBasicHelper.getInstance()
					.getAccountManager();
			logined = mgr.isLogined(account);
		} catch (Exception e) {
			Log.e("BasicActivity", "getCurrentAccount exception", e);
			logined = false;
		}

		return logined;

	}

	/**
	 * 获取当前登录账号信息
	 */
	public UserInfo getCurrentUserInfo() {
		// Stays null when the account manager lookup fails.
		UserInfo info = null;
		try {
			IAccountService mgr = CloudBasicHelper.getInstance()
					.getAccountManager();
			String account = mgr.getCurrentAccount();
			info = mgr.getUserInfo(account);
		} catch (Exception e) {
			Log.e("BasicActivity", "getUserInfo exception", e);
		}

		return info;
	}

	/**
	 * Unlike the lookups above, a failure here throws IllegalStateException instead of returning a
	 * default.
	 */
	public Preferences getCurrentPreference() {
		try {
			IAccountService mgr = CloudBasicHelper.getInstance()
					.getAccountManager();
			String account = mgr.getCurrentAccount();
			return Preferences.getById(this, account);
		} catch (Exception e) {
			Log.e("BasicAcitivity", "AccountService error", e);
			throw new IllegalStateException("AccountService error", e);
		}
	}

	/**
	 * Shows or hides the empty area, sets the text from msgId and always hides the empty-folder
	 * icon.
	 */
	public void showEmptyView(View parent, int viewId, boolean bShow, int msgId) {
		parent.setVisibility(bShow ? View.VISIBLE : View.GONE);
		TextView textView = (TextView) parent.findViewById(viewId);
		textView.setText(msgId);
		parent.findViewById(R.id.iv_empty_folder).setVisibility(View.GONE);
	}

	/**
	 * Part 2 gets the group disk icon and message; every other part gets the personal disk icon
	 * and message.
	 */
	public void showEmptyView2(View parent, boolean bShow, int mSelectPart) {

		parent.setVisibility(bShow ? View.VISIBLE : View.GONE);

		int iconResId = 0;
		String message = null;

		// part 2 is the group cloud disk
		if (mSelectPart == 2) {
			iconResId = R.drawable.cloud_group_empty_folder_icon;
			message = "你的群还没开通网盘哦";
		} else {
			iconResId = R.drawable.cloud_person_empty_folder_icon;
			message = "个人网盘还是空的哦";
		}

		if (iconResId != 0 && message != null) {

			parent.findViewById(R.id.iv_empty_folder).setVisibility(
					View.VISIBLE);
			((ImageView) (parent.findViewById(R.id.iv_empty_folder)))
					.setBackgroundResource(iconResId);
			((TextView) (parent.findViewById(R.id.empty_message)))
					.setText(message);
		}
	}

	/**
	 * Shows the empty area with the add icon and a prompt to add files through the plus button at
	 * the top right.
	 */
	public void showEmptyView3(View parent, boolean bShow) {
		parent.setVisibility(bShow ? View.VISIBLE : View.GONE);

		parent.findViewById(R.id.iv_empty_folder).setVisibility(View.VISIBLE);
		((ImageView) (parent.findViewById(R.id.iv_empty_folder)))
				.setBackgroundResource(R.drawable.cloud_group_empty_add);
		((TextView) (parent.findViewById(R.id.empty_message))).setVisibility(View.VISIBLE);

		((TextView) (parent.findViewById(R.id.empty_message)))
				.setText("点击右上角加号添加文件");

	}

	public void showMsgToast(String message) {
		mToastUtil.showToast(message);
	}

	public void showNoNetworkMsgToast() {
		mToastUtil.showNoNetworkToast();
	}

	public void showNoSDcardMsgToast() {
		mToastUtil.showNoSDcardToast();
	}

	/**
	 * Uses the content frame's window token to close the soft keyboard; no keyboard hide happens
	 * if there is no frame.
	 */
	public void hideInputMethod() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getContentView();
		if (v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Only errors that are Exceptions are passed on; anything else is ignored.
	 */
	public void handleActionResult(Result result) {
		if (result.getError() != null) {
			if (result.getError() instanceof Exception) {
				handleActionException((Exception) result.getError());
			}
		}
	}

	/**
	 * A toast appears only for a DrasalioException with error code 9 whose message maps to a resource
	 * id above 0. Everything else is dropped silently. Posting to mHandler lets this be called off
	 * the UI thread.
	 */
	public void handleActionException(Exception e) {
		if (e instanceof DrasalioException) {
			DrasalioException drasalioException = (DrasalioException) e;
			final String errorMessage = drasalioException.getMessage();
			if (drasalioException.getErrorCode() == 9) {
				if (!TextUtils.isEmpty(errorMessage)) {
					if (DrasalioError.getErrorCodeRes(errorMessage) > 0) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								showMsgToast(getString(
										DrasalioError.getErrorCodeRes(errorMessage)));
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Server settings come from the common Preferences; the IP and port default to empty strings.
	 */
	public String getServerIP() {
		return Preferences.getCommon(this)
				.getString("server_ip", "");
	}

	public String getServerPort() {
		return Preferences.getCommon(this)
				.getString("server_port", "");
	}

	/**
	 * Protocol defaults to "http".
	 */
	public String getServerHttp() {
		return Preferences.getCommon(this)
				.getString("server_https", "http");
	}

	/**
	 * Combines the stored protocol and IP through StringUtil.getServerHttpsUri.
	 */
	public String getServerUri() {
		Preferences commonPref = Preferences.getCommon(this);
		String commonProto = commonPref.getString(
				"server_https", "http");
		String commonIP = commonPref.getString("server_ip", "");
		commonPref.getString("server_port", "");
		return StringUtil.getServerHttpsUri(commonProto, commonIP);
	}

	/**
	 * Every registered instance's mExitReceiver finishes its activity on this broadcast.
	 */
	public void appExit() {
		Intent i = new Intent();
		i.setAction(ACTION_EXIT);
		sendBroadcast(i);
	}

	/**
	 * Substring test on simple names: "Login" matches LoginActivity_ and returns true, an empty or
	 * null name returns false, and a broad string such as "Activity" matches any listed class.
	 */
	@Override
	public boolean apply(String clazz) {
		boolean result=false;
		if(TextUtils.isEmpty(clazz)){
			return result;
		}
		
		Class<?> temp;
		String name=null;
		Iterator<Class<?>> iterator = filterClassName.iterator();
		while(iterator.hasNext()){
			temp=iterator.next();
			name=temp.getSimpleName();
			if(name.contains(clazz)){
				result=true;
				break;
			}
		}
		return result;
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		// The application lock flag triggers the gesture unlock check when the screen resumes.
		if(application.isLock()){
			/**
			 * 检查是否需要手势解锁
			 */
			patternBean.checkAndStartUnlockActivity(this);
			// Clearing the flag means the check runs once per lock rather than on every resume.
			application.setLock(false);
		}
	}
}
