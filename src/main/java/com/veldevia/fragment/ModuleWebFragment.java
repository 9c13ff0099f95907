/*
 * Hosts a Cordova web view that shows an installed module's local page, a plain URL or a debug
 * copy, chosen by the "from" argument in handleData. afterViews builds the view, installs a web
 * view client that catches special URLs (exit, attachment download, opening another module) and
 * registers a receiver for finished downloads. A module whose files are missing is handed to the
 * installer; later progress and change events show a percentage, then load the page once its files
 * exist. Loading a module page sends a "login" monitor record in the background, and onDestroy
 * sends the matching "logout" only if a page was loaded. Attachments go through the system
 * download manager, and only the latest download id is tracked, so only that download's completion
 * opens the file.
 */
package com.veldevia.fragment;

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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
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
import com.veldevia.activity.MainActivity;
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
 * The host activity must implement nothing special, but exit only acts when it is MainActivity;
 * the plugin bean calls back into this fragment through the listener methods below.
 */
@EFragment(R.layout.fragment_module_web)
public class ModuleWebFragment extends MideaCordovaFragment implements MideaCommonListener {
    @StringRes
    String base_appkey;
    @App
    ConnectApplication application;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    LoginBean mdLogin;
    @Bean
    ModuleDao moduleDao;
    @Bean
    ModuleHistoryDao moduleHistoryDao;
    @Bean
    PluginBean pluginBean;
    @Bean
    ModuleBean moduleBean;
    @Bean
    MailBean mMainBean;
    @Bean
    PluginBean mPluginBean;

    /**
     * Module identifier used both for loading local module files and for the monitor record; may
     * be empty when from is "web".
     */
    @FragmentArg("identifier")
    String identifier;
    /**
     * Selects the load path in handleData: "main", "web" or "debug"; any other value, including
     * null, loads nothing.
     */
    @FragmentArg("from")
    String from;
    @FragmentArg("title")
    String title;
    /**
     * Address loaded when from is "web", and also the address the popup's browser entry opens.
     */
    @FragmentArg("url")
    String url;

    @FragmentArg("shareFlag")
    boolean isShare;
    @ViewById(R.id.container)
    RelativeLayout container;
    @SystemService
    LayoutInflater inflater;

    /**
     * Stays null until loadModuleWeb finds the identifier in the database; every event handler and
     * monitor call checks it first and does nothing while it is null.
     */
    private ModuleInfo mModuleInfo;
    @SystemService
    DownloadManager downloadManager;
    /**
     * Set only after a module page is loaded, so onDestroy sends a logout monitor record only for
     * a session that sent a login one.
     */
    private boolean isLoad;

    @Bean
    MdRestErrorHandler mdRestErrorHandler;
    @ViewById(com.branoro.connect.R.id.loading_tv)
    GifTextView loading_tv;
    /**
     * Id of the most recent enqueued attachment; 0 until the first download, and each new download
     * overwrites it, so an earlier download's completion is ignored.
     */
    private long downloadId;
    private SystemWebView webView;

    @AfterViews
    void afterViews() {
        // Runs before appView is read on the next lines.
        super.init();

        // The plugin bean calls logout, exit, goBack and the other listener methods on this
        // fragment, and the identifier tells it which module is open.
        pluginBean.setMideaCommonListener(this);
        pluginBean.setOpenIdentifier(identifier);
        webView = (SystemWebView) this.appView.getView();
        container.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Replaces the default client so overrideUrlLoading sees every navigation before Cordova's
        // own handling.
        SystemWebViewClient webViewClient = new SpecialIceCreamCordovaWebViewClient(webView.getParentEngine());
        if (null != webViewClient) webView.setWebViewClient(webViewClient);

        // 设置特殊的应用下载监听
        if (isSpecialWeb(identifier)) {
            // 设置附件下载监听
            setSpecialDownloadListener();
        }

        // 注册广播监听，监听下载服务回调是否成功
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Paired with the unregister in onDestroy; the receiver reacts only to the id stored in
        // downloadId.
        getActivity().registerReceiver(receiver, filter);
        // Loading starts only after the view, client and receiver are all in place.
        handleData();
    }

    public void handleData() {
        if ("main".equals(from)) {
            loadModuleWeb(identifier);
        } else if ("web".equals(from)) {
            loadUrlWeb();
        } else if ("debug".equals(from)) {
            loadDebugWeb(identifier);
        }
    }

    // 是否是特殊设置
    private boolean isSpecialWeb(String identifier) {
        // Returns false for null or empty identifiers and for any identifier outside the three
        // listed.
        if (!TextUtils.isEmpty(identifier) && ("com.branoro.mideaemail".equals(identifier) ||
                "com.branoro.mip.todo".equals(identifier) ||
                "com.branoro.mip.schedule".equals(identifier))) {
            return true;
        } else {
            return false;
        }
    }

    // 设置下载监听
    private void setSpecialDownloadListener() {
        // Only attachment-capable modules get this listener; other pages keep the web view's
        // default download behaviour.
        WebView webView = (WebView) appView.getView();
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // The mail bean receives the URL, user agent and content disposition and handles
                // the download itself.
                mMainBean.downloadAttachment(url, userAgent, contentDisposition);
            }
        });
    }


    /**
     * 是否需要重写
     *
     * @param url
     */
    private boolean overrideUrlLoading(String url) {
        // 是否已拦截处理
        boolean isCanIntercept = false;
        // Returns true when the URL was handled here, so the client stops the web view from
        // navigating to it.
        if (!TextUtils.isEmpty(url)) {
            // Exact, case-insensitive match; the page closes through exit rather than by loading
            // the address.
            if (url.equalsIgnoreCase("http://mc_exit//")) {// MC界面退出
                exit();
                isCanIntercept = true;
            } else if (url.toLowerCase().contains("mc_open_file")) {// 打开附件
                String TAG_OPEN_FILE = "mc_open_file";
                String fileUrl = url.substring(url.toLowerCase().indexOf(TAG_OPEN_FILE) + TAG_OPEN_FILE.length() + 1);

                // 附件下载
                downloadFile(fileUrl);

                isCanIntercept = true;
            } else if (url.toLowerCase().contains("mc_widget_identifier")) {// 进入应用应用
                // The target identifier is read from the URL's extras and opened in a new module
                // screen with from set to "main".
                String identifier = mPluginBean.getUrlExtras(url).optString("mc_widget_identifier");
                startActivity(IntentBuilder.buildModuleWeb("main", identifier));
                isCanIntercept = true;
            }
        }
        return isCanIntercept;
    }

    @Override
    public void onDestroy() {
        // Teardown runs before super.onDestroy so appView and the container are still usable.
        FxLog.d(TAG, "onDestroy");

        if (appView != null) {
            appView.clearCache();
            appView.clearHistory();
        }
        pluginBean.shakeStop();
        // Sends the logout record that pairs with the login one sent by loadModuleWebInit.
        if (isLoad) monitor(false);

        // 清除所有的子视图
        if (null != container) container.removeAllViews();

        super.onDestroy();

        // Unregistered after super.onDestroy, while getActivity() is still expected to return the
        // host.
        if (null != receiver) getActivity().unregisterReceiver(receiver);
    }

    private void loadModuleWeb(String identifier) {
        // An empty identifier only shows a toast; nothing is loaded or installed.
        if (TextUtils.isEmpty(identifier)) {
            applicationBean.showToast("模块参数不对");
        } else {
            try {
                // On a database error mModuleInfo keeps its previous value, usually null, and
                // nothing loads.
                mModuleInfo = moduleDao.queryForIdentifier(identifier);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (mModuleInfo != null) {
                // 模块没有下载，则安装（已在自动下载或自动更新列表中的除外）
                if (!FileCopeTool.isfileExist(URL.getModulePath(identifier), "index.html")) {
                    try {
                        List<ModuleInfo> autoDownloads = moduleDao.queryForAutoDownload();
                        List<ModuleInfo> autoUpdates = moduleDao.queryForAutoUpdate();
                        // Modules already queued for automatic download or update are not
                        // installed a second time; their own completion event will load the page.
                        if (!autoDownloads.contains(mModuleInfo) && !autoUpdates.contains(mModuleInfo))
                            moduleBean.install(mModuleInfo);
                    } catch (SQLException e) {
                        FxLog.e(e.getMessage());
                    }
                } else {
                    loadModuleWebInit(identifier);
                }
            }
        }
    }

    @Override
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void logout() {
        FxLog.d(TAG, "logout");
        // Login state is cleared before the login screen opens.
        mdLogin.doLogout();//清除登陆cookie
        getActivity().startActivity(IntentBuilder.buildLogin(null, null));
    }

    @Override
    public void h5LoginCallBack(String json) {

    }

    private void loadModuleWebInit(String identifier) {
        // Checked again because this also runs from events, after install or after a successful
        // login.
        if (FileCopeTool.isfileExist(URL.getModulePath(identifier), "index.html")) {
            try {
                // Load failures are only logged; the access count and monitor call still run.
                super.loadUrl(URL.getSDFile(identifier));
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
            try {
                moduleHistoryDao.increaseCount(mModuleInfo);// 增加访问统计
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }

            // 添加用户登录状态
            monitor(true);
            isLoad = true;
        } else {
            // Files still missing means nothing can be shown, so the fragment leaves through exit.
            exit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always false, so menu items are left for the activity or other fragments.
        return false;
    }

    private void loadUrlWeb() {
        // An empty url leaves the screen through exit instead of loading a blank page.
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

    private void loadDebugWeb(String identifier) {
        if (FileCopeTool.isfileExist(URL.getModulePath(identifier), "index.html")) {
            // FileCopeTool.copyFile is called with the identifier before the page is loaded, only
            // when index.html already exists.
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

    // 添加弹出菜单
    public class AddPopWindow extends PopupWindow {

        @SuppressWarnings("deprecation")
        public AddPopWindow(Activity context) {
            // Built from the enclosing fragment's inflater, so the popup needs a fragment with
            // views already injected.
            final View conentView = inflater.inflate(com.branoro.connect.R.layout.view_out_module_web_popup, null);

            @SuppressWarnings("unused")
            int h = context.getWindowManager().getDefaultDisplay().getHeight();
            int w = context.getWindowManager().getDefaultDisplay().getWidth();
            setContentView(conentView);
            // Half the screen width, e.g. 540 pixels on a 1080-pixel-wide display; height follows
            // the content.
            setWidth(w / 2);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setFocusable(true);
            setOutsideTouchable(true);
            this.update();
            ColorDrawable dw = new ColorDrawable(0x00000000);
            // A transparent background drawable is set together with outside-touchable so a tap
            // outside closes the popup.
            setBackgroundDrawable(dw);

            // 设置SelectPicPopupWindow弹出窗体动画效果
            setAnimationStyle(R.style.AnimationPreview);

            View browserView = conentView.findViewById(com.branoro.connect.R.id.browser_layout);


            // 设置浏览器跳转
            browserView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                    // Closes the popup first, then opens the fragment's url argument in a browser
                    // screen.
                    startActivity(IntentBuilder.buildBrowser(url));
                }
            });
        }

        public void showPopupWindow(View parent) {
            // Acts as a toggle: a second call on a showing popup dismisses it.
            if (!this.isShowing()) {
                // Offset right by half the anchor's layout width and up by 18 dp converted to
                // pixels.
                this.showAsDropDown(parent, parent.getLayoutParams().width / 2, -ScreenUtil.dip2px(getActivity(), 18));
            } else {
                this.dismiss();
            }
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
    public void showFloat() {

    }

    @Override
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void hideFloat() {
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    @Override
    public void goBack() {
        FxLog.d(TAG, "goBack");
        // backHistory returns false when there is no page to go back to; only then does the screen
        // exit.
        if (!appView.backHistory()) {
            exit();
        }
    }

    @Click(R.id.floatview)
    void clickFloat() {
        // The float view ends the host activity directly instead of going through exit.
        endActivity();
    }

    @Override
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void exit() {
        FxLog.d(TAG, "exit");
        // Only inside MainActivity does exit send the user to the home screen and set the
        // application lock; in any other host it does nothing.
        if (getActivity() instanceof MainActivity) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            application.setLock(true);
        }
    }

    @Override
    public void umengEvent(HashMap<String, String> attr, int num) {
        // 添加事件监听
        if (mModuleInfo != null && attr != null && attr.size() > 0) {
            // The event id is the module identifier with dots replaced, e.g. "a.b.c" becomes
            // "a_b_c"; events with null or empty attributes are dropped.
            MobclickAgent.onEventValue(getActivity(), mModuleInfo.getIdentifier().replace(".", "_"), attr, num);
        }
    }

    // 发送登陆用户统计记录
    @Background
    void monitor(boolean isLogin) {
        // Runs off the UI thread because it makes a blocking REST call; it sends nothing unless a
        // module, a user jid and a logged-in state are all present.
        if (mModuleInfo != null) {
            // 判断是否有用户名
            String username = configuration.getUserJid();
            if (!TextUtils.isEmpty(username)) {
                String sessionKey = configuration.getString("user_sessionkey");
                if (application.isLogin()) {
                    // 用户登陆，发送监控状态
                    MonitorRequest monitorRequest = new MonitorRequest();
                    monitorRequest.setUsername(application.getUid());
                    monitorRequest.setIdentifier(mModuleInfo.getIdentifier());
                    monitorRequest.setWidgetVersion(mModuleInfo.getVersion());
                    monitorRequest.setAppKey(base_appkey);
                    monitorRequest.setAppVersion(URL.APP_VERSION);
                    monitorRequest.setPlatform("android");
                    // The same request carries either "login" or "logout", chosen by the caller:
                    // loadModuleWebInit passes true, onDestroy passes false.
                    monitorRequest.setAction(isLogin ? "login" : "logout");

                    BaseResult result = application.getRestClient().monitorWidget(monitorRequest, sessionKey);
                    // Only a successful result is logged; a failed one is left to the error
                    // handler.
                    if (mdRestErrorHandler.checkResult(result)) {
                        FxLog.d("monitor Identifier:" + mModuleInfo.getIdentifier() + " Version:" + mModuleInfo.getVersion());
                    }
                }
            }
        }
    }

    public void onEventMainThread(MdEvent.RefreshModuleChangeEvent event) {

        // Ignores changes for other modules, so only the module this fragment was opened for
        // triggers a load.
        if (mModuleInfo == null || event.getModule() == null || !mModuleInfo.getIdentifier().equals(event.getModule().getIdentifier())) {

            return;

        }

        loading_tv.setVisibility(View.GONE);

        // Install finished, so the progress text is hidden and the page loads if index.html now
        // exists.
        loadModuleWebInit(mModuleInfo.getIdentifier());

    }

    public void onEventMainThread(MdEvent.RefreshModuleLoadEvent event) {

        // 初始化数据
        handleData();

    }

    public void onEventMainThread(MdEvent.RefreshModuleProgressEvent event) {

        if (mModuleInfo == null || event.getModule() == null || !mModuleInfo.getIdentifier().equals(event.getModule().getIdentifier())) {

            return;

        }

        // Shows the loading text followed by the percentage, e.g. a progress of 45 appends "45%".
        loading_tv.setText(getString(R.string.loading) + event.getProgress() + "%");

        loading_tv.setVisibility(View.VISIBLE);

    }

    public void onEventMainThread(MdEvent.RefreshModuleFailEvent event) {

        // Returns early for other modules; for this module nothing further happens here either.
        if (mModuleInfo == null || !mModuleInfo.getIdentifier().equals(event.getModule().getIdentifier())) {

            return;

        }
    }

    public void onEventMainThread(MdEvent.LogoutEvent event) {

        switch (event.getState()) {

            case Success:

                if (mModuleInfo != null) {

                    // After a successful login the module page is reloaded, which also sends a new
                    // login monitor record and increases the access count again.
                    loadModuleWebInit(mModuleInfo.getIdentifier());

                }

                break;


            default:

                break;

        }

    }

    // 附件下载
    private void downloadFile(String url) {
        // An empty address downloads nothing and leaves downloadId unchanged.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            // 获取文件名称: the decoded last segment may hold a slash; only its plain name is kept, inside Downloads
            String downloadName = new File(uri.getLastPathSegment()).getName();

            DownloadManager.Request down = new DownloadManager.Request(uri);
            // 设置允许使用的网络类型，这里是移动网络和wifi都可以
            down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                    | DownloadManager.Request.NETWORK_WIFI);
            // 设置文件标题
            down.setTitle(downloadName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // SDK3.0以上才有此方法
                down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            }
            // true, to make the file in download manager UI visible;
            down.setVisibleInDownloadsUi(true);
            // 设置路径
            down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadName);

            // Cookies stored by the web view for this host are passed on, so downloads that need
            // the page's login session still work.
            String cookie = CookieManager.getInstance().getCookie(uri.getHost());
            if (!TextUtils.isEmpty(cookie)) {
                down.addRequestHeader("Cookie", cookie);
            }
            // 开始下载
            downloadId = downloadManager.enqueue(down);
        }
    }

    // 注册广播监听，监听下载服务回调是否成功
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra yields 0, which never matches because downloadId must
            // be above 0.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (downloadId == id && downloadId > 0) {
                queryDownloadStatus(downloadId);
            }
        }
    };

    // 查询文件下载状态
    private void queryDownloadStatus(long id) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            // An empty cursor, when the download is already gone, is skipped without any action.
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                // Paused, pending and running downloads need no action; only success and failure
                // are handled.
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:// 下载完成
                        // 打开文件，使用系统方式打开
                        File file = new File(filePath);
                        if (file.exists()) {
                            Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
                            // The MIME type comes from the file itself, so the system picks a
                            // viewer app; if no file exists at the path nothing opens.
                            openFileIntent.setDataAndType(Uri.fromFile(file), FileIntent.getMIMEType(file));
                            startActivity(openFileIntent);// 跳转到新的activity中进行查看
                        }
                        break;
                    case DownloadManager.STATUS_FAILED:// 下载失败,同时删除任务
                        // A failed download is removed from the download manager rather than left
                        // in its list.
                        downloadManager.remove(id);
                        break;
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // The cursor is closed on every path, including after an exception, which is only
            // logged.
            if (c != null) {
                c.close();
            }
        }
    }

    class SpecialIceCreamCordovaWebViewClient extends SystemWebViewClient {

        public SpecialIceCreamCordovaWebViewClient(SystemWebViewEngine parentEngine) {
            super(parentEngine);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Special URLs are consumed here; all others fall through to Cordova's normal
            // handling.
            return overrideUrlLoading(url) ? true : super.shouldOverrideUrlLoading(view, url);
        }
    }
}
