/*
 * Hosts a Cordova web view that shows one of three pages, chosen by the "from" argument: a locally
 * installed module's index.html, a plain URL, or a debug copy of a module. afterViews puts the web
 * view in the container, installs a client that catches special URLs, exposes a JavaScript bridge
 * and registers a download-complete receiver before handleData loads anything. A caught open-file
 * URL is queued with DownloadManager, and the queued id kept in downloadId lets the receiver open
 * that same file once it finishes. Module events from the event bus show install progress or
 * reload the page. monitor reports opening and closing, and isLoad records whether an open was
 * reported so onDestroy can report the close.
 */
package com.veldevia.chain.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.LoginBean;
import com.branoro.bean.MailBean;
import com.branoro.bean.ModuleBean;
import com.branoro.bean.PluginBean;
import com.branoro.common.config.URL;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.FileCopeTool;
import com.branoro.common.util.FileIntent;
import com.branoro.common.util.ScreenUtil;
import com.branoro.core.R;
import com.branoro.database.ModuleDao;
import com.branoro.database.ModuleHistoryDao;
import com.branoro.helper.IntentBuilder;
import com.branoro.model.ModuleInfo;
import com.branoro.plugin.MideaCommonListener;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.request.MonitorRequest;
import com.branoro.rest.result.BaseResult;
import com.veldevia.chain.activity.MainActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.apache.cordova.MideaCordovaFragment;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

import pl.droidsonroids.gif.GifTextView;

/**
 * 模块web加载的页面
 *
 */
@SuppressLint("JavascriptInterface")
@EFragment(R.layout.fragment_module_web)
public class ModuleWebFragment extends MideaCordovaFragment implements MideaCommonListener {

	@Bean
	ModuleDao moduleDao;

	@Bean
	MdRestErrorHandler mdRestErrorHandler;

	@Bean
	LoginBean mdLogin;

	@Bean
	PluginBean pluginBean;

	@Bean
	ModuleBean moduleBean;

	@Bean
	ModuleHistoryDao moduleHistoryDao;

	@Bean
	ConnectApplicationBean applicationBean;

	@Bean
	PluginBean mPluginBean;

	@App
	ConnectApplication application;

	@Bean
	MailBean mMainBean;

	@SystemService
	LayoutInflater inflater;

	@ViewById(R.id.container)
	RelativeLayout container;

	@ViewById(com.branoro.connect.R.id.loading_tv)
	GifTextView loading_tv;

	@StringRes
	String base_appkey;

	@FragmentArg("url")
	String url;
	@FragmentArg("title")
	String title;
	@FragmentArg("identifier")
	String identifier;
	@FragmentArg("from")
	String from;
	@FragmentArg("shareFlag")
	boolean isShare;

	private ModuleInfo mModuleInfo;

	private boolean isLoad;

	@SystemService
	DownloadManager downloadManager;
	private long downloadId;

	private SystemWebView webView;

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 检查完成的下载id是否当前的id（避免无效广播的干扰）
			long id = intent.getLongExtra("extra_download_id", 0);
			// Only the most recently queued download is handled; downloadId starts at 0 and a
			// missing extra also reads as 0, so broadcasts that arrive before any download was
			// queued are ignored.
			if (downloadId == id && downloadId > 0) {
				// 查询刚刚完成的下载
				queryDownloadStatus(downloadId);
			}
		}
	};

	@AfterViews
	void afterViews() {
		// Runs the parent Cordova setup before appView is read below.
		super.init();
		// Hands this fragment to the plugin bean as its listener and records the opened module
		// identifier there.
		pluginBean.setMideaCommonListener(ModuleWebFragment.this);
		pluginBean.setOpenIdentifier(identifier);
		webView = (SystemWebView)appView.getView();
		container.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// Special URLs are caught by this client before Cordova's default handling sees them.
		final SystemWebViewClient webViewClient = new SpecialIceCreamCordovaWebViewClient(webView.getParentEngine());
		if(null != webViewClient){
			webView.setWebViewClient(webViewClient);
		}
		webView.getSettings().setJavaScriptEnabled(true);
		refreshPage = new RefreshPage();
		// Page scripts reach this object as window.refreshPage, and calling refresh() makes the
		// page run its refreshUndueNum function.
		webView.addJavascriptInterface(new RefreshPage(), "refreshPage");
		// 如果黑名单中的插件，则下载附件由本地下载
		if (isSpecialWeb(identifier)) {
			// For the identifiers isSpecialWeb accepts, attachment downloads go to mMainBean
			// instead of the web view's default handling.
			setSpecialDownloadListener();
		}
		// 注册下载附件广播，为了在附件已经下载好之后能够由系统提供的intent直接将文件打开
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Registered on the activity; onDestroy unregisters it from the same activity.
		getActivity().registerReceiver(receiver, filter);
		// Called last, so the client, bridge and receiver are all in place before any page starts
		// loading.
		handleData();
	}

	public void handleData() {
		// Each comparison is null-safe; a null or unknown "from" loads nothing.
		if ("main".equals(from)) {
			//要打开的模块的id
			loadModuleWeb(identifier);
		} else if ("web".equals(from)) {
			loadUrlWeb();
		} else if ("debug".equals(from)) {
			loadDebugWeb(identifier);
		}
	}

	private boolean isSpecialWeb(String identifier) {
		// True only for a non-empty identifier equal to one of the three fixed strings.
		if (!TextUtils.isEmpty(identifier)) {
			if ("com.branoro.mideaemail".equals(identifier)
					|| "com.branoro.mip.todo".equals(identifier)
					|| "com.branoro.mip.schedule".equals(identifier))
				return true;
		}
		return false;
	}

	private void setSpecialDownloadListener() {
		((WebView) appView.getView()).setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Only the URL, user agent and content disposition are passed on; the MIME type
				// and length are dropped.
				mMainBean.downloadAttachment(url, userAgent, contentDisposition);
			}
		});
	}

	/**
	 * A popup half the screen width; tapping its browser row closes the popup and opens the
	 * fragment's url in an external browser.
	 */
	public class AddPopWindow extends PopupWindow {

		@SuppressWarnings("deprecation")
		public AddPopWindow(Activity context) {

			View conentView = inflater.inflate(
					com.branoro.connect.R.layout.view_out_module_web_popup, null);
			int h = context.getWindowManager().getDefaultDisplay().getHeight();
			// The deprecated Display getters are used; on a display 1080 pixels wide the popup is
			// 540 wide.
			int w = context.getWindowManager().getDefaultDisplay().getWidth();
			// 设置popupWindow的View
			this.setContentView(conentView);
			// 设置popupWindow弹出窗体的宽
			this.setWidth(w / 2);
			// 设置popupWindow弹出窗体的高
			this.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
			// 设置popupWindow弹出窗体可点击
			this.setFocusable(true);
			this.setOutsideTouchable(true);
			// 刷新状态
			this.update();
			// 实例化一个透明的ColorDrawable
			ColorDrawable dw = new ColorDrawable(0);
			// 点back键和其他地方使其消失,设置了这个才能触发OnDismisslistener ，设置其他控件变化等操作
			this.setBackgroundDrawable(dw);
			// 设置popupWindow弹出窗体动画
			this.setAnimationStyle(R.style.AnimationPreview);

			conentView.findViewById(com.branoro.connect.R.id.browser_layout).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							AddPopWindow.this.dismiss();
							startActivity(IntentBuilder.buildBrowser(url));
						}
					});
		}

		/**
		 * 显示popupWindow
		 *
		 * @param parent
		 */
		public void showPopupWindow(View parent) {
			if (!this.isShowing()) {
				// Toggles: shows below parent, shifted right by half its layout width and 18 dp
				// up, or hides it if already showing; with MATCH_PARENT (-1) the integer division
				// gives an offset of 0.
				this.showAsDropDown(parent, parent.getLayoutParams().width / 2,
						-ScreenUtil.dip2px(ModuleWebFragment.this.getActivity(), 18));
			} else {
				this.dismiss();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			break;
		}
		return false;
	}

	/**
	 * 支持特殊拦截 H5――》URL
	 *
	 */
	class SpecialIceCreamCordovaWebViewClient extends SystemWebViewClient {

		public SpecialIceCreamCordovaWebViewClient(SystemWebViewEngine parentEngine) {
			super(parentEngine);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Cordova's own handling runs only when overrideUrlLoading did not handle the URL.
			return overrideUrlLoading(url) ? true : super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * Returns true when the URL was handled here: exit, open a file, or open another module.
	 */
	private boolean overrideUrlLoading(String url) {
		if (TextUtils.isEmpty(url))
			return false;
		// An exact, case-insensitive match on the exit URL.
		if (url.equalsIgnoreCase("http://mc_exit//")) {
			exit();
			return true;
		} else if (url.toLowerCase().contains("mc_open_file")) {
			final String tagOpenFile = "mc_open_file";
			String fileUrl = url.substring(url.toLowerCase().indexOf(tagOpenFile) + tagOpenFile.length() + 1);
			downloadFile(fileUrl);
			return true;
		} else if (url.toLowerCase().contains("mc_widget_identifier")) {
			String identifier = mPluginBean.getUrlExtras(url).optString("mc_widget_identifier");
			// Opens a new screen for the module named in the URL's mc_widget_identifier extra,
			// using the "main" path.
			startActivity(IntentBuilder.buildModuleWeb("main", identifier));
			return true;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		FxLog.d(TAG, "onDestroy");
		// Clears the web view's cache and history before the parent teardown runs.
		if (appView != null) {
			appView.clearCache();
			appView.clearHistory();
		}
		pluginBean.shakeStop();
		// A close is reported only when loadModuleWebInit earlier reported an open.
		if (isLoad)
			monitor(false);
		container.removeAllViews();
		super.onDestroy();
		if (receiver != null)
			getActivity().unregisterReceiver(receiver);
	}

	/**
	 * 正常方式打开模块
	 *
	 * @param identifier
	 */
	private void loadModuleWeb(String identifier) {
		if (TextUtils.isEmpty(identifier)) {
			// Shows a toast and stops when no module identifier was given.
			applicationBean.showToast("模块参数不对");
			return;
		}
		try {
			// On SQLException mModuleInfo keeps its previous value, which is null on first load,
			// so the method returns below.
			mModuleInfo = moduleDao.queryForIdentifier(identifier);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// 先判断文件是否存在
		if (mModuleInfo == null) {
			//模块不存在
			return;
		}
		// When index.html is missing, an install starts only if the module is not already queued
		// for auto-download or auto-update (List.contains uses ModuleInfo.equals); the page is
		// then loaded by the change-event handler when a matching RefreshModuleChangeEvent
		// arrives.
		if (!FileCopeTool.isfileExist(URL.getModulePath(identifier), "index.html")) {
			try {
				List<ModuleInfo> autoDownloads = moduleDao.queryForAutoDownload();
				List<ModuleInfo> autoUpdates = moduleDao.queryForAutoUpdate();
				if (!autoDownloads.contains(mModuleInfo) && !autoUpdates.contains(mModuleInfo)) {
					moduleBean.install(mModuleInfo);
				}
			} catch (SQLException e) {
				FxLog.e(e.getMessage());
			}
		} else {
			//模块存在直接打开
			loadModuleWebInit(identifier);
		}
	}

	/**
	 * 初始化模块页面
	 * 
	 * @param identifier
	 */
	private void loadModuleWebInit(String identifier) {
		// Checks again for the file because the event handlers also call this; if it is missing
		// the screen exits.
		if (FileCopeTool.isfileExist(URL.getModulePath(identifier), "index.html")) {
			try {
				// Load errors are only logged; the history count and open report still run.
				super.loadUrl(URL.getSDFile(identifier));
			} catch (Exception e) {
				FxLog.e(e.getMessage());
			}
			try {
				// 模块点击统计，用于排序
				moduleHistoryDao.increaseCount(mModuleInfo);
			} catch (Exception e) {
				FxLog.e(e.getMessage());
			}
			// Reports the open in the background, then marks it so onDestroy reports the close.
			monitor(true);
			isLoad = true;
		} else {
			exit();
		}
	}

	/**
	 * 加载URL页面
	 */
	private void loadUrlWeb() {
		// An empty url argument exits instead of loading.
		if (!TextUtils.isEmpty(url)) {
			try {
				super.loadUrl(url);
			} catch (Exception e) {
				FxLog.e(e.getMessage());
			}
		} else {
			exit();
		}
	}

	/**
	 * 调试模式打开模块
	 *
	 * @param identifier
	 */
	private void loadDebugWeb(String identifier) {
		if (FileCopeTool.isfileExist(URL.getModulePath(identifier), "index.html")) {
			// FileCopeTool.copyFile runs for the module before its page is loaded.
			FileCopeTool.copyFile(identifier);
			try {
				super.loadUrl(URL.getSDFile(identifier));
			} catch (Exception e) {
				FxLog.e(e.getMessage());
			}
		} else {
			exit();
		}
	}

	@Override
	@UiThread(propagation = UiThread.Propagation.REUSE)
	public void showMenu() {
		FxLog.d(TAG, "showMenu");
	}

	@Override
	@UiThread(propagation = UiThread.Propagation.REUSE)
	public void showTitle() {
		FxLog.d(TAG, "showTitle");
	}

	@Override
	@UiThread(propagation = UiThread.Propagation.REUSE)
	public void hideTitle() {
		FxLog.d(TAG, "hideTitle");
	}

	@Override
	@UiThread(propagation = UiThread.Propagation.REUSE)
	public void goBack() {
		FxLog.d(TAG, "goBack");
		// Steps back in web history; when there is none left, exit decides what happens next.
		if (!appView.backHistory()) {
			exit();
		}
	}

	@Override
	@UiThread(propagation = UiThread.Propagation.REUSE)
	public void logout() {
		FxLog.d(TAG, "logout");
		mdLogin.doLogout();
		// After logging out, opens the login screen with no arguments.
		getActivity().startActivity(IntentBuilder.buildLogin(null, null));
	}

	@Override
	@UiThread(propagation = UiThread.Propagation.REUSE)
	public void showFloat() {
	}

	@Override
	@UiThread(propagation = UiThread.Propagation.REUSE)
	public void hideFloat() {
	}

	@Override
	public void h5LoginCallBack(String callbackJS) {

	}

	@Override
	public void umengEvent(HashMap<String, String> args, int duration) {
		if (mModuleInfo != null && args != null && args.size() > 0) {
			// The event id is the module identifier with dots turned into underscores, so "a.b.c"
			// becomes "a_b_c"; nothing is sent with no module or an empty args map.
			MobclickAgent.onEventValue(getActivity(), mModuleInfo.getIdentifier().replace(".", "_"), args, duration);
		}
	}

	@Override
	@UiThread(propagation = UiThread.Propagation.REUSE)
	public void exit() {
		FxLog.d(TAG, "exit");
		// backHistory steps back whenever history exists; only with no history, and only inside
		// MainActivity, does the user go to the home screen and the application get locked.
		if (!appView.backHistory() && getActivity() instanceof MainActivity) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			application.setLock(true);
		}
	}

	/**
	 * 浮层返回事件
	 *
	 */
	@Click({R.id.float_iv, R.id.goback_iv})
	void clickFloat() {
		// The float and go-back images both end the hosting activity.
		endActivity();
	}

	/**
	 * 模块App状态监控，模块打开、退出监控（分别上报打开、退出事件）
	 *
	 * @param login
	 */
	@Background
	void monitor(boolean login) {
		// Runs on a background thread; nothing is sent without a loaded module or a user jid, or
		// while the application is not logged in.
		if (mModuleInfo == null || TextUtils.isEmpty(configuration.getUserJid())) {
			return;
		}
		String sessionKey = configuration.getString("user_sessionkey");
		if (application.isLogin()) {
			MonitorRequest request = new MonitorRequest();
			request.setUsername(application.getUid());
			request.setIdentifier(mModuleInfo.getIdentifier());
			request.setWidgetVersion(mModuleInfo.getVersion());
			request.setAppKey(base_appkey);
			request.setAppVersion(URL.APP_VERSION);
			request.setPlatform("android");
			// The same request shape serves both reports; only the action differs, "login" on open
			// and "logout" on close.
			request.setAction(login ? "login" : "logout");
			BaseResult result = application.getRestClient().monitorWidget(request, sessionKey);
			if (mdRestErrorHandler.checkResult(result)) {
				FxLog.d("monitor Identifier:" + mModuleInfo.getIdentifier() + " Version:" + mModuleInfo.getVersion());
			}
		}
	}

	/**
	 * 刷新模块变化
	 * @param event
	 */
	public void onEventMainThread(MdEvent.RefreshModuleChangeEvent event) {
		// Events for other modules are ignored; a matching one hides the progress label and loads
		// the page.
		if (mModuleInfo == null || event.getModule() == null
				|| !mModuleInfo.getIdentifier().equals(event.getModule().getIdentifier())) {
			return;
		}
		loading_tv.setVisibility(View.GONE);
		loadModuleWebInit(mModuleInfo.getIdentifier());
	}

	/**
	 * 刷新模块加载
	 * @param event
	 */
	public void onEventMainThread(MdEvent.RefreshModuleLoadEvent event) {
		// Runs the same "from" dispatch as the first load.
		handleData();
	}

	/**
	 * 刷新模块进度
	 * @param event
	 */
	public void onEventMainThread(MdEvent.RefreshModuleProgressEvent event) {
		if (mModuleInfo == null || event.getModule() == null
				|| !mModuleInfo.getIdentifier().equals(event.getModule().getIdentifier())) {
			return;
		}
		// For progress 42 the label reads the loading string followed by "42%".
		loading_tv.setText(getString(R.string.loading) + event.getProgress() + "%");
		loading_tv.setVisibility(View.VISIBLE);
	}

	/**
	 * 刷新模块失败
	 * @param event
	 */
	public void onEventMainThread(MdEvent.RefreshModuleFailEvent event) {
		if (mModuleInfo == null || !mModuleInfo.getIdentifier().equals(event.getModule().getIdentifier())) {
			return;
		}
	}

	public void onEventMainThread(MdEvent.LogoutEvent event) {
		switch (event.getState()) {
		// On a successful logout event the current module page is loaded again.
		case Success:
			if (mModuleInfo != null) {
				loadModuleWebInit(mModuleInfo.getIdentifier());
			}
			break;
		default:
			break;
		}
	}

	private void downloadFile(String url) {
		if (!TextUtils.isEmpty(url)) {
			Uri uri = Uri.parse(url);
			// the decoded last segment may hold a slash; only its plain name is kept, inside Downloads
			String fileName = new File(uri.getLastPathSegment()).getName();
			DownloadManager.Request request = new DownloadManager.Request(uri);
			// 允许移动网络和WIFI下载
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			request.setTitle(fileName);// 显示在通知栏的标题
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);// 下载过程中在通知栏显示
			}
			request.setVisibleInDownloadsUi(true);// 系统的下载界面能看现在的下载
			// The file goes to the public Downloads folder under the plain name found above.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
			// cookie处理
			String cookie = CookieManager.getInstance().getCookie(uri.getHost());
			if (!TextUtils.isEmpty(cookie))
				request.addRequestHeader("Cookie", cookie);
			// Replaces any earlier id, so the receiver only reacts to the latest queued file.
			downloadId = downloadManager.enqueue(request);
		}
	}

	private void queryDownloadStatus(long downloadId) {
		// 支持通过downloadId 、status、title等查询Download
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor cursor = null;
		try {
			cursor = downloadManager.query(query);
			// An empty cursor means the download is unknown, and nothing happens.
			if (cursor.moveToFirst()) {
				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				String filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
				// Pending, paused and running states are ignored; only success and failure act.
				switch (status) {
				case DownloadManager.STATUS_PENDING:
					break;
				case DownloadManager.STATUS_PAUSED:
					break;
				case DownloadManager.STATUS_RUNNING:
					break;
				case DownloadManager.STATUS_SUCCESSFUL:

					// 下载完成，需要根据文件路径，打开相应应用
					final File file = new File(filePath);
					if (file.exists()) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The MIME type comes from FileIntent, so the system chooses the app that
						// opens the file.
						intent.setDataAndType(Uri.fromFile(file), FileIntent.getMIMEType(file));
						startActivity(intent);
					}
					break;
				case DownloadManager.STATUS_FAILED:
					// 下载失败
					downloadManager.remove(downloadId);
					break;
				}
			}
		} catch (Exception e) {
			// Any error, including having no app that can open the file, is only logged; the
			// cursor is still closed in finally.
			FxLog.e(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 刷新待办数量
	 */
	private class RefreshPage {

		@JavascriptInterface
		public void refresh() {
			// WebView calls JavaScript interface methods off the UI thread, so loadUrl is posted
			// to the main looper.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// 这里是执行在在ui线程，可以更新ui
					webView.loadUrl("javascript:refreshUndueNum()");
				}
			});

		}

	}

	private RefreshPage refreshPage;

	/**
	 * 刷新代办数量
	 */
	public void refreshPage() {
		// Calls loadUrl on the caller's thread, so this must be called from the UI thread.
		webView.loadUrl("javascript:refreshUndueNum()");
	}

}
