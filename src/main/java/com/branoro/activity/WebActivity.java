/*
 * Shows a URL passed as an extra in a JavaScript-enabled WebView, with a loading dialog until the
 * page reports full progress. Dialog changes are posted to a main-looper Handler, so showLoading
 * and hideLoading can be called from any thread. On back, if a SplashActivity_ is not the base of
 * the top task, the screen routes onward before finishing: to the guide pages when the stored
 * version code is below URL.APP_BUILD, otherwise to login or main.
 */
package com.branoro.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branoro.ConnectApplication;
import com.branoro.bean.RyConfigBean_;
import com.branoro.common.config.URL;
import com.branoro.common.util.DialogUtil;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.widget.SimpleConfirmDialog;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_web)
public class WebActivity extends Activity {

	@App
	ConnectApplication application;

	@ViewById
	WebView web_view;

	@Extra
	String title;

	@Extra
	String url;

	private Dialog mDialog;

	/**
	 * Read in onBackPressed to compare and store sys_version_code.
	 */
	RyConfiguration configuration;

	protected Handler mainHandler;

	@AfterViews
	void aftertViews() {

		configuration = RyConfigBean_.getInstance_(this).getConfiguration();
		mainHandler = new Handler(Looper.getMainLooper());
		showLoading(true);
		WebSettings webSettings = web_view.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Loads every clicked link inside this same WebView instead of handing it to another app.
		web_view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		web_view.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress 100 means the page has loaded, so the dialog is dismissed.
				if (newProgress == 100) {
					hideLoading();

				}
			}
		});
		web_view.loadUrl(url);
	}

	public void showLoading() {
		showLoading(true);
	}

	public void showLoading(final boolean cancel) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Skips showing a dialog on a window that is being torn down.
				if (isFinishing()) {
					return;
				}
				// Any dialog already showing is discarded so that a newly built one replaces it.
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
					mDialog = null;
				}
				if (mDialog == null) {
					mDialog = DialogUtil.showDialog(WebActivity.this);
				}
				// Returns when no dialog could be built, when it is already showing, or when it
				// has no context.
				if (mDialog == null || mDialog.isShowing()
						|| mDialog.getContext() == null) {
					return;
				}
				SimpleConfirmDialog errorLog = (SimpleConfirmDialog) mDialog;
				// Switches the dialog back to its first child view if it was left on another one.
				if (errorLog.getmViewSwitcher().getDisplayedChild() != 0) {
					errorLog.getmViewSwitcher().setDisplayedChild(0);
				}

				mDialog.setCancelable(cancel);
				mDialog.setCanceledOnTouchOutside(cancel);
				mDialog.show();
			}
		});
	}

	public void hideLoading() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
					mDialog = null;
				}
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Hides the dialog when the screen pauses so it does not remain over a page that is no
		// longer in front.
		hideLoading();
	}

	/**
	 * 检查某一个activity是否已经被Activity栈管理
	 *
	 * @param context
	 *            Context
	 * @param className
	 *            String
	 * @return boolean
	 */
	private boolean isInTaskList(Context context, String className) {
		boolean isExist = false;
		if (context != null && !TextUtils.isEmpty(className)) {
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfoList = activityManager
					.getRunningTasks(2);
			if (taskInfoList != null && taskInfoList.size() > 0) {
				ActivityManager.RunningTaskInfo rti = taskInfoList.get(0);
				ComponentName cpn = rti.baseActivity;
				String tmpClassName = cpn.getClassName();
				if (className.equals(tmpClassName)) {
					isExist = true;

				}

			}
		}
		return isExist;
	}

	@Override
	public void onBackPressed() {

		// The "_" suffix matches the generated subclass name of SplashActivity.
		if (!isInTaskList(this, SplashActivity.class.getName() + "_")) {
			int any = configuration.getInt("sys_version_code");
			// For example, a stored code of 0 with APP_BUILD 5 saves 5 and opens the guide pages
			// once; later back presses skip this branch.
			if (any < URL.APP_BUILD) {
				configuration.edit()
						.putInt("sys_version_code", URL.APP_BUILD)
						.apply();
				GuidePageActivity_.intent(this).from("splash").start();
			} else {
				if (!application.hasLoginUsers()) {
					startActivity(ConnectIntentBuilder.buildLogin(null, null));
				} else {
					startActivity(ConnectIntentBuilder.buildMain("splash")
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			}
		}

		finish();
	}
}
