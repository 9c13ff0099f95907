/*
 * Hosts a Cordova web view that shows an installed module's local HTML bundle, an arbitrary URL,
 * or a debug bundle, with the path picked by the from extra in afterViews. Page navigations are
 * screened by overrideUrlLoading, which turns marker URLs into native actions such as exiting,
 * opening files, launching modules, toggling the share menu, dialing or texting. Sharing runs a
 * JavaScript snippet that reads the page head, merges its values with the extras, and starts the
 * share screen. EventBus callbacks show module install progress, reload after a refresh or login,
 * and push unread counts and locations to the page. Background methods report module open and
 * close and page views to REST services.
 */
package com.veldevia.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.activity.MdBaseCordovaActivity;
import com.branoro.activity.ModuleNativeActivity_;
import com.branoro.activity.ShareActivity_;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.AttachmentBean;
import com.branoro.bean.GaodeMapBean;
import com.branoro.bean.LoginBean;
import com.branoro.bean.ModuleBean;
import com.branoro.bean.PluginBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.ServiceBean;
import com.branoro.common.config.URL;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.FileCopeTool;
import com.branoro.connect.R;
import com.branoro.database.ModuleDao;
import com.branoro.database.ModuleHistoryDao;
import com.branoro.event.ConnectEvent;
import com.branoro.helper.CustomActionBar;
import com.branoro.helper.IntentBuilder;
import com.branoro.model.ModuleInfo;
import com.branoro.model.ServiceSubscribeInfo;
import com.branoro.plugin.MideaCommonListener;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.request.MonitorRequest;
import com.branoro.rest.request.StatRequest;
import com.branoro.rest.result.BaseResult;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;

@OptionsMenu(R.menu.service_detail)
@EActivity(R.layout.activity_module_web)
public class ModuleWebActivity extends MdBaseCordovaActivity implements MideaCommonListener {
    /**
     * Log tag for the debug lines below.
     */
    private static final String TAG = ModuleWebActivity.class.getSimpleName();
    @Extra
    String identifier, from, url, title, content, imageUrl, sid; // 应用标识
    @SystemService
    LayoutInflater inflater;
    @StringRes
    String menu_share, base_appkey;
    @ViewById
    RelativeLayout container;
    @ViewById
    FrameLayout drag_layout;
    @ViewById
    ProgressBar progress_bar;
    @ViewById
    TextView loading_tv;
    @ViewById
    View share_layout;
    @Bean
    ModuleHistoryDao moduleHistoryDao;
    @Extra
    String defTitle;
    @ViewById
    ImageView goback_iv;
    @Extra
    int shareRange = -2;
    MenuItem menuItem;
    @App
    ConnectApplication application;
    @Bean
    GaodeMapBean mapBean;
    @Bean
    RyXMPPBean xmppBean;
    @Bean
    MdRestErrorHandler mdRestErrorHandler;
    @Bean
    ModuleDao moduleDao;
    @Bean
    ModuleBean moduleBean;
    @Bean
    ServiceBean serviceBean;
    @Bean
    RyConfigBean configBean;
    @Bean
    LoginBean loginBean;
    @Bean
    ApplicationBean applicationBean;
    @Bean
    AttachmentBean attachmentBean;
    /**
     * pluginBean gets this activity as its listener and the opened identifier; mPluginBean below
     * is used here to parse URL extras.
     */
    @Bean
    PluginBean pluginBean;
    /**
     * When true, finish posts a web view close event on the default EventBus.
     */
    @Extra
    boolean isFromChainWork;
    /**
     * Set once a module bundle has been loaded, so finish sends a logout monitor report only for
     * sessions that sent a login report.
     */
    private boolean isLoad;
    @Bean
    PluginBean mPluginBean;
    /**
     * Set by onPageFinished; until then the more menu only shows a wait toast instead of sharing.
     */
    boolean hasLoaded = false;
    /**
     * Script run in the page: it scans head meta tags named keywords or Keywords, description,
     * shareRange and loading, and link tags with rel "shortcut icon" (the last match wins), then
     * returns the result as a JSON string. shareRange stays '-1' when absent and becomes -1 when
     * its meta tag has empty content.
     */
    private static final String jsStr = "(function() {\n" +
            "    var metaArray = document.head.getElementsByTagName('meta'),\n" +
            "    linkArray = document.head.getElementsByTagName('link'),\n" +
            "    obj = {\n" +
            "        keywords: '',\n" +
            "        description: '',\n" +
            "        shareRange: '-1',\n" +
            "        loading: '',\n" +
            "        shortcutIcon: ''\n" +
            "    };\n" +
            "    for (var i = 0; i < metaArray.length; i++) {\n" +
            "        if (metaArray[i].getAttribute('name') == 'Keywords' || metaArray[i].getAttribute('name') == 'keywords') {\n" +
            "            obj.keywords = metaArray[i].getAttribute('content');\n" +
            "        } else if (metaArray[i].getAttribute('name') == 'description') {\n" +
            "            obj.description = metaArray[i].getAttribute('content');\n" +
            "        } else if (metaArray[i].getAttribute('name') == 'shareRange') {\n" +
            "           if(metaArray[i].getAttribute('content'))\n" +
            "               obj.shareRange = metaArray[i].getAttribute('content');\n" +
            "           else\n" +
            "               obj.shareRange = -1;\n" +
            "        } else if(metaArray[i].getAttribute('name') == 'loading') {\n" +
            "               obj.loading = metaArray[i].getAttribute('content');\n" +
            "       } \n" +
            "    }\n" +
            "    for (var i = 0; i < linkArray.length; i++) {\n" +
            "        if (linkArray[i].getAttribute('rel') == 'shortcut icon') {\n" +
            "            obj.shortcutIcon = linkArray[i].getAttribute('href');\n" +
            "        }\n" +
            "    }\n" +
            "    return JSON.stringify(obj);\n" +
            "})();\n";
    /**
     * Filled by handleLoadModule, or lazily by callH5mideaMessageNotifi; it stays null on the web
     * and debug paths, so monitor and umengEvent skip their work there.
     */
    private ModuleInfo moduleInfo;
    private SystemWebView webView;
    /**
     * Last page title reported by the chrome client, used as fallback share content.
     */
    private String titleWeb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FxLog.d(TAG, "onCreate");
    }

    @AfterViews
    void afterViews() {
        FxLog.d(TAG, "afterViews");
        // Lets plugin calls from the page reach showTitle, goBack, exit and the other listener
        // methods below.
        pluginBean.setMideaCommonListener(this);
        pluginBean.setOpenIdentifier(identifier);
        getCustomActionBar().setActionBarListener(new CustomActionBar.ActionBarClickListener() {
            @Override
            public void leftClick() {
                goBack();
            }
        });
        // The bar starts hidden; the web path and onReceivedTitle show it again when a title is
        // known.
        hideTitle();

        // Creates the Cordova appView; getView must come after this or there is no web view to
        // cast.
        super.init();
        webView = (SystemWebView) appView.getView();
        // Kept hidden until a load path succeeds and sets it visible; if a path calls exit, it is
        // never shown.
        webView.setVisibility(View.INVISIBLE);
        // The inner clients extend the Cordova system clients and call super, so engine behavior
        // is kept while URL screening, load state and progress are added.
        webView.setWebViewClient(new MyWebViewClient(webView.getParentEngine()));
        webView.setWebChromeClient(new MyWebChromeClient(webView.getParentEngine()));
        container.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        // Appends a fixed suffix, so pages and servers receive a user agent marked as coming from
        // this screen.
        settings.setUserAgentString(settings.getUserAgentString() + "/mideaConnect");
        // On KitKat and later images load at once; older versions defer them, and onPageFinished
        // turns image loading back on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLoadsImagesAutomatically(true);
        } else {
            settings.setLoadsImagesAutomatically(false);
        }

        // View.setAlpha exists only from Honeycomb, so older devices show the float button fully
        // opaque.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            goback_iv.setAlpha(0.5f);
        }

        if ("main".equals(from)) {
            handleLoadModule(identifier);
        } else if ("web".equals(from)) {
            loadUrlWeb();
        } else if ("debug".equals(from)) {
            loadDebugWeb(identifier);
        }
        // Only these three identifiers get the cookie-carrying download listener; other pages keep
        // the default download handling.
        if (isSpecialWeb(identifier)) {
            setSpecialDownloadListener();
        }

        // Listens for system download completion; the receiver is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(receiver, intentFilter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Visibility is decided each time the menu is rebuilt, so the mc_share handler invalidates
        // the menu to apply a new shareFlag.
        menuItem = menu.findItem(com.branoro.core.R.id.action_more);
        menuItem.setVisible(shareRange == 1 || shareRange == 2 || shareFlag);
        return super.onCreateOptionsMenu(menu);
    }


    @OptionsItem(R.id.action_more)
    void clickMore() {
        if (!hasLoaded) {
            applicationBean.showToast("请稍等,正在加载中..");
        } else {
          // evaluateJavascript is available from KitKat; the callback gets the script's return
          // value JSON-encoded, so the JSON string arrives wrapped in quotes.
          webView.evaluateJavascript(jsStr, new ValueCallback<String>() {

                @Override
                public void onReceiveValue(String value) {
                    if (!TextUtils.isEmpty(value)) {
                        try {
                            // Unescapes quotes and strips the outer pair, for example
                            // "{\"loading\":\"\"}" in quotes becomes {"loading":""}. Only escaped
                            // quotes are undone here.
                            String s = value.replace("\\\"", "\"");
                            String s1 = s.substring(1, s.length() - 1);
                            JSONObject json = new JSONObject(s1);
                            // optInt parses the string "1" as 1 and gives 0 for an empty string,
                            // so only loading content 1 blocks sharing.
                            int isLoading = json.optInt("loading");
                            if (isLoading == 1) {
                                applicationBean.showToast("请稍等,正在加载中..");
                            } else {
                                if (!TextUtils.isEmpty(json.optString("keywords"))) {
                                    title = json.optString("keywords");
                                }
                                if (!TextUtils.isEmpty(json.optString("description"))) {
                                    content = json.optString("description");
                                }
                                if (!TextUtils.isEmpty(json.optString("shortcutIcon"))) {
                                    imageUrl = json.optString("shortcutIcon");
                                }
                                // Example: page meta 2 gives 2; no meta gives -1, which leaves a
                                // caller value alone, except the -2 default becomes 1; a caller
                                // value of 0 with no meta stays 0 and is refused below.
                                if (json.optInt("shareRange") != -1) {
                                    shareRange = json.optInt("shareRange");
                                } else if (shareRange == -2) {
                                    shareRange = 1;
                                }
                                if (shareRange == -1 || shareRange == 0) {//没有1,同时没有2
                                    applicationBean.showToast("该内容不能分享");
                                } else {
                                    // With a service id, blanks are filled from the subscription
                                    // record: icon, service name, and the page title as content.
                                    if (!TextUtils.isEmpty(sid)) {
                                        ServiceSubscribeInfo subscribeInfo = serviceBean.fetchSubscribe(sid);
                                        if (TextUtils.isEmpty(imageUrl)) {
                                            imageUrl = subscribeInfo.getIcon();
                                        }
                                        if (TextUtils.isEmpty(title)) {
                                            title = subscribeInfo.getServiceName();
                                        }
                                        if (TextUtils.isEmpty(content)) {
                                            content = titleWeb;
                                        }
                                        if (TextUtils.isEmpty(content)) {
                                            content = titleWeb;
                                        }
                                    }
                                    // Final title fallback is the web view's own title.
                                    if (TextUtils.isEmpty(title)) title = webView.getTitle();

                                    share();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private void share() {
        String url = webView.getUrl();
        if (url.contains("username=")) {
            int u = url.indexOf("username=");
            url = url.substring(0, u);
        }
        url += (url.contains("?") ? "&" : "?") + "username=" + application.getUid();//保证分享的链接都有username
        ShareActivity_
                .intent(ModuleWebActivity.this).title(title).content(content).url(url).imageUrl(imageUrl).shareRange(shareRange).start();
        // Zero resource ids turn off the enter and exit animations for the share screen.
        overridePendingTransition(0, 0);
    }

    private boolean isSpecialWeb(String identifier) {
        // Matches three fixed module identifiers; empty or null identifiers never match.
        return !TextUtils.isEmpty(identifier) && ("com.branoro.mideaemail".equals(identifier)
                || "com.branoro.mip.todo".equals(identifier) || "com.branoro.mip.schedule".equals(identifier));
    }

    /**
     * 特殊web设置下载监听
     */
    private void setSpecialDownloadListener() {
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The download request carries the page's cookies for that URL, so it uses the
                // same session as the page.
                String cookieStr = CookieManager.getInstance().getCookie(url);
                attachmentBean.downloadFile(url, cookieStr, contentDisposition);
            }
        });
    }

    /**
     * Adds load tracking and URL screening on top of the Cordova view client.
     */
    private class MyWebViewClient extends SystemWebViewClient {
        public MyWebViewClient(SystemWebViewEngine parentEngine) {
            super(parentEngine);
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            // Set before the super call, so share is allowed as soon as any page finishes.
            hasLoaded = true;
            super.onPageFinished(view, url);
            if (!webView.getSettings().getLoadsImagesAutomatically()) {
                webView.getSettings().setLoadsImagesAutomatically(true);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Marker URLs are consumed here; all others go to Cordova's own handling.
            return overrideUrlLoading(url) ? true : super.shouldOverrideUrlLoading(view, url);
        }
    }

    private boolean overrideUrlLoading(String url) {
        // Checks run in a fixed order and the first match returns; most matching is a
        // case-insensitive substring test anywhere in the URL, while tel: and sms: are
        // case-sensitive. Any exception is logged and the URL falls through to normal loading.
        try {
            if (!TextUtils.isEmpty(url)) {
                // mc_exit
                if (url.toLowerCase().contains("mc_exit")) {
                    exit();
                    return true;
                }

                // mc_open_file
                // pdf文档等 --> 必须要在判断mc_widget_identifier之前
                if (url.toLowerCase().contains("mc_open_file")) {
                    String tagOpenFile = "mc_open_file";
                    String fileUrl = url.substring(url.toLowerCase().indexOf(tagOpenFile) + tagOpenFile.length() + 1);
                    attachmentBean.downloadFile(fileUrl);
                    return true;
                }

                // mc_widget_identifier
                if (url.toLowerCase().contains("mc_widget_identifier")) {
                    // Opens the named module in a new main-mode web screen; this screen stays
                    // open.
                    String identifier = mPluginBean.getUrlExtras(url).optString("mc_widget_identifier");
                    startActivity(IntentBuilder.buildModuleWeb("main", identifier));
                    return true;
                }

                // 应用下载链接交给系统打开
                if (url.toLowerCase().contains("com/map/mam/apps/download")) {
                    // The download link goes to a VIEW intent, so another app on the device
                    // handles it.
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    startActivity(intent);
                    return true;
                }

                // 分享按钮 是否显示
                if (url.toLowerCase().contains("mc_share")) {
                    String tag = "mc_share=";
                    int index = url.indexOf(tag);
                    // Reads the single character after the first "mc_share=": "1" shows the menu,
                    // "0" hides it, and anything else leaves shareFlag as it was.
                    String action = url.substring(index + tag.length(), index + tag.length() + 1);
                    if (action.equals("1")) {
                        shareFlag = true;
                    } else if (action.equals("0")) {
                        shareFlag = false;
                    }
                    getCustomActionBar().invalidateOptionsMenu();
                    return true;
                }

                //打电话 tel:
                if (url.contains("tel:")) {
                    // The whole URL is the dial target, so the dialer opens with the number filled
                    // in but does not place the call.
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                    return true;
                }
                //发短信
                if (url.contains("sms:")) {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                    return true;
                }

                //mc_widget_identifier
                if (url.toLowerCase().startsWith("mcwidgetidentifier:")) {
                    // Example: "mcwidgetidentifier:com.x.y" splits to "com.x.y". An empty id
                    // returns false so the page loads it; an id missing from the local database is
                    // swallowed with nothing opened.
                    String[] args = url.split(":");
                    String identifier = null;
                    if (args.length >= 2) {
                        identifier = args[1];
                    }
                    if (TextUtils.isEmpty(identifier)) return false;
                    ModuleInfo item = moduleDao.queryForIdentifier(identifier);
                    if (item != null) {
                        // An updatable module is only upgraded here, with no launch and no page
                        // callback; otherwise the native or web screen opens and the page's
                        // success callback runs.
                        if (item.isUpdatable()) {
                            moduleBean.upgrade(item);
                        } else {
                            if (item.isNative()) {
                                ModuleNativeActivity_.intent(ModuleWebActivity.this)
                                        .flags(Intent.FLAG_ACTIVITY_NEW_TASK).identifier(item.getIdentifier()).start();
                            } else {
                                com.branoro.activity.ModuleWebActivity_.intent(ModuleWebActivity.this)
                                        .from("main").identifier(item.getIdentifier()).start();
                            }
                            if (webView != null) {
                                String jsCallBack = "mcWidgetIdentifierSucceed('Succeed');";
                                webView.evaluateJavascript(jsCallBack, null);
                            }
                        }
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
        return false;
    }

    @Override
    public void onDestroy() {
        FxLog.d(TAG, "onDestroy");
        if (appView != null) {
            appView.clearCache();
            appView.clearHistory();
        }
        pluginBean.shakeStop();
        container.removeAllViews();
        mapBean.stopUpdatingLocation();
        super.onDestroy();
        if (receiver != null) unregisterReceiver(receiver);
    }

    /**
     * REUSE runs the body at once when already on the UI thread and posts it otherwise, since
     * handleLoadModule calls this from a background thread.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void loadModuleWeb(ModuleInfo moduleInfo) {
        getCustomActionBar().setTitle(moduleInfo.getName());
        getCustomActionBar().showBottomLine(true);
        loadModuleWebInit(moduleInfo.getIdentifier());
    }

    @Background
    void handleLoadModule(String identifier) {
        if (TextUtils.isEmpty(identifier)) {
            applicationBean.showToast("模块参数不对");
            finish();
        } else {
            try {
                moduleInfo = moduleDao.queryForIdentifier(identifier);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (moduleInfo == null) {
                applicationBean.showToast("找不到模块");
                finish();
            } else if (!moduleBean.isExits(moduleInfo)) {
                try {
                    List<ModuleInfo> autoDownloads = moduleDao.queryForAutoDownload();
                    List<ModuleInfo> autoUpdates = moduleDao.queryForAutoUpdate();
                    // In neither auto list means install; in a list and updatable means upgrade;
                    // in a list and not updatable means nothing is started here.
                    if (!autoDownloads.contains(moduleInfo) && !autoUpdates.contains(moduleInfo)) {
                        moduleBean.install(moduleInfo);
                    } else if (moduleInfo.isUpdatable()) {
                        moduleBean.upgrade(moduleInfo);
                    }
                } catch (SQLException e) {
                    FxLog.e(e.getMessage());
                }
            } else {
                loadModuleWeb(moduleInfo);
            }
        }
    }

    /**
     * h5收到消息回调
     *
     * @param eventJid
     */
    @Background
    void callH5mideaMessageNotifi(String eventJid) {
        // Stays 0 unless the event's jid matches this module's, and the finally block always sends
        // the count, so the page gets 0 on a mismatch or error.
        long unread = 0;
        try {
            if (moduleInfo == null) {
                moduleInfo = moduleDao.queryForIdentifier(identifier);
            }
            // The module jid is the service number, "@" and the plugin's service name; the
            // comparison ignores case, so "12@svc" matches "12@SVC".
            String jid = moduleInfo.getServiceNo() + "@" + pluginBean.getServiceName();
            if (moduleInfo != null && !TextUtils.isEmpty(eventJid) && !TextUtils.isEmpty(jid)
                    && TextUtils.equals(eventJid.toLowerCase(), jid.toLowerCase())) {
                unread = xmppBean.provideMessageManager().getUnread(eventJid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (appView != null) {
                appView.sendJavascript("javascript:" + "mideaMessageNotifi(" + unread + ")");
            }
        }
    }

    private void loadModuleWebInit(String identifier) {
        // Loads the local bundle only when its files exist, then counts a visit and reports a
        // login. Refresh and login events call this again, so each reload counts and reports once
        // more. Missing files end the screen.
        if (moduleBean.isExits(moduleInfo)) {
            try {
                super.loadUrl(URL.getSDFile(identifier));
                webView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
            try {
                moduleHistoryDao.increaseCount(moduleInfo);
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
            monitor(true);
            isLoad = true;
        } else {
            exit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports the item as not handled here; the more item is bound through the OptionsItem
        // annotation on clickMore.
        return false;
    }

    private void loadUrlWeb() {
        // The passed title is set even when empty, but the bar is shown only for a non-empty one.
        // An empty url ends the screen, and a sid triggers the page view statistic.
        getCustomActionBar().setTitle(title);
        if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().show();
        }
        getSupportActionBar().invalidateOptionsMenu();
        if (!TextUtils.isEmpty(url)) {
            try {
                super.loadUrl(url);
                webView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(sid)) {
                    handleViewService();
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
        } else {
            exit();
        }
    }

    private void loadDebugWeb(String identifier) {
        // Loads only when the module folder has an index.html, copying files before the load.
        // handleViewService always runs here; with an empty sid, Integer.valueOf throws and the
        // error is just logged.
        setTitle(identifier);
        if (FileCopeTool.isfileExist(URL.getModulePath(identifier), "index.html")) {
            FileCopeTool.copyFile(identifier);
            try {
                super.loadUrl(URL.getSDFile(identifier));
                webView.setVisibility(View.VISIBLE);
                handleViewService();
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
        } else {
            exit();
        }

    }

    //=======================Common=================================//

    @UiThread(propagation = UiThread.Propagation.REUSE)
    @Override
    public void showMenu() {
        // Only logs; no menu is shown.
        FxLog.d(TAG, "showMenu");
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    @Override
    public void showTitle() {
        FxLog.d(TAG, "showTitle");
        getSupportActionBar().show();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    @Override
    public void hideTitle() {
        FxLog.d(TAG, "hideTitle");
        getSupportActionBar().hide();
    }


    @UiThread(propagation = UiThread.Propagation.REUSE)
    @Override
    public void goBack() {
        FxLog.d(TAG, "goBack");
        // backHistory returns false when the page has no history left, and then the whole screen
        // closes.
        if (!appView.backHistory()) {
            exit();
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    @Override
    public void logout() {
        FxLog.d(TAG, "logout");
        // Logs out, opens the login screen with no arguments, and closes this one.
        loginBean.doLogout();
        startActivity(IntentBuilder.buildLogin(null,null));
        finish();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    @Override
    public void showFloat() {
        // goback_iv is the floating back button; GONE also removes its layout space.
        goback_iv.setVisibility(View.VISIBLE);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    @Override
    public void hideFloat() {
        goback_iv.setVisibility(View.GONE);
    }

    @Override
    public void umengEvent(HashMap<String, String> map, int duration) {
        if (moduleInfo != null && map != null && map.size() > 0)
            MobclickAgent.onEventValue(this, moduleInfo.getIdentifier().replace(".", "_"), map, duration);
    }


    @Override
    public void h5LoginCallBack(String param) {
    }

    @Click(R.id.goback_iv)
    void clickFloat() {
        endActivity();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    @Override
    public void exit() {
        FxLog.d(TAG, "exit");
        endActivity();
    }

    @Override
    public void finish() {
        // The logout report is sent only after a login report was sent by loadModuleWebInit.
        if (isLoad) {
            monitor(false);
        }
        // Lets listeners on the default EventBus learn that this web screen closed.
        if (isFromChainWork) {
            EventBus.getDefault().post(new ConnectEvent.WebviewCloseEvent());
        }
        super.finish();
    }

    /**
     * 模块监控（模块使用情况,登录和退出）
     */
    @Background
    void monitor(boolean login) {
        if (moduleInfo == null || TextUtils.isEmpty(configuration.getUserJid())) {
            return;
        }
        String sessionKey = configuration.getString("user_sessionkey");
        if (application.isLogin()) {
            MonitorRequest request = new MonitorRequest();
            request.setUsername(application.getUid());
            request.setIdentifier(moduleInfo.getIdentifier());
            request.setWidgetVersion(moduleInfo.getVersion());
            request.setAppKey(base_appkey);
            request.setAppVersion(URL.APP_VERSION);
            request.setPlatform("android");//平台(ios、android、web)
            request.setAction(login ? "login" : "logout");
            BaseResult result = application.getRestClient().monitorWidget(request, sessionKey);//模块监控
            if (mdRestErrorHandler.checkResult(result)) {
                FxLog.d("monitor" + " Identifier:" + moduleInfo.getIdentifier() + " Version:" + moduleInfo.getVersion());
            }
        }
    }

    /**
     * 刷新模块完成回调
     *
     * @param event
     */
    public void onEventMainThread(MdEvent.RefreshModuleChangeEvent event) {
        // Reacts only to refreshes for this screen's module: it hides the progress text and loads
        // the bundle.
        if (moduleInfo != null && event.getModule() != null &&
                moduleInfo.getIdentifier().equals(event.getModule().getIdentifier())) {
            loading_tv.setVisibility(View.GONE);
            loadModuleWebInit(moduleInfo.getIdentifier());
        }
    }

    /**
     * 刷新进度回调
     *
     * @param event
     */
    public void onEventMainThread(MdEvent.RefreshModuleProgressEvent event) {
        if (moduleInfo != null && event.getModule() != null &&
                moduleInfo.getIdentifier().equals(event.getModule().getIdentifier())) {
            // Shows the loading string with the percentage, for example the loading text followed
            // by "40%".
            loading_tv.setText(getString(com.branoro.core.R.string.loading) + event.getProgress() + "%");
            loading_tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 刷新模块失败回调
     *
     * @param event
     */
    public void onEventMainThread(MdEvent.RefreshModuleFailEvent event) {
        // A failed refresh for this module ends the screen.
        if (moduleInfo != null && moduleInfo.getIdentifier().equals(event.getModule().getIdentifier())) {
            endActivity();
        }
    }

    /**
     * 收到消息后通知h5未读数
     */
    public void onEventMainThread(RyMessageManager.RyEventMessageReceived event) {
        if (event != null) {
            // Delegates to the background unread lookup, so the page count is refreshed after each
            // new message.
            callH5mideaMessageNotifi(event.getJid());
        }
    }

    /**
     * 消息已读后通知h5未读数
     */
    public void onEventMainThread(RyMessageManager.RyEventMessageRead event) {
        if (event != null) {
            // Same refresh as on receive, so the page count drops after messages are read.
            callH5mideaMessageNotifi(event.getJid());
        }
    }

    public void onEventMainThread(MdEvent.UpdatingMapLocationEvent event) {
        if (event != null && appView != null) {
            if (appView != null) {
                // The event's JSON object is inserted as a literal argument to the page's location
                // function.
                appView.sendJavascript("javascript:" + "mideaUpdateLocation(" + event.getJsonObject() + ")");
            }
        }
    }

    public void onEventMainThread(MdEvent.LoginEvent event) {
        // Only a successful login reloads the module page; all other states are ignored.
        switch (event.getState()) {
            case Success:
                // 重新加载
                if (moduleInfo != null) {
                    loadModuleWebInit(moduleInfo.getIdentifier());
                }
                break;
            default:
                break;
        }
    }

    @Background
    void handleViewService() {
        //webview浏览记录上传
        try {
            StatRequest request = new StatRequest();
            request.setType("view");
            request.setAppKey(base_appkey);
            request.setSid(Integer.valueOf(sid));
            request.setMip(application.getUid());
            request.setUrl(url);
            request.setOs("android");
            request.setVersion(URL.APP_VERSION);
            application.getServiceRestClient().getStat(request);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("identifier", (identifier == null) ? "" : identifier);
        outState.putString("from", (from == null) ? "" : from);
        outState.putString("url", (url == null) ? "" : url);
        outState.putString("title", (title == null) ? "" : title);
        outState.putString("content", (content == null) ? "" : content);
        outState.putString("imageUrl", (imageUrl == null) ? "" : imageUrl);
        outState.putInt("shareRange", shareRange);
        outState.putString("sid", (sid == null) ? "" : sid);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        identifier = savedInstanceState.getString("identifier");
        from = savedInstanceState.getString("from");
        url = savedInstanceState.getString("url");
        title = savedInstanceState.getString("title");
        content = savedInstanceState.getString("content");
        imageUrl = savedInstanceState.getString("imageUrl");
        shareRange = savedInstanceState.getInt("shareRange");
        sid = savedInstanceState.getString("sid");
    }

    /**
     * Drives the progress bar and the title fallback on top of the Cordova chrome client.
     */
    private class MyWebChromeClient extends SystemWebChromeClient {
        public MyWebChromeClient(SystemWebViewEngine parentEngine) {
            super(parentEngine);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            try {
                // At 100 the bar hides; below it the bar is updated and shown again, so each new
                // load restarts it.
                if (newProgress >= 100) {
                    progress_bar.setVisibility(View.GONE);
                } else {
                    progress_bar.setProgress(newProgress);
                    if (!progress_bar.isShown()) {
                        progress_bar.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String titleWeb) {
            // The title is always stored for sharing, but shown in the bar only in web mode when
            // no title was passed in.
            ModuleWebActivity.this.titleWeb = titleWeb;
            if (!TextUtils.isEmpty(titleWeb) && TextUtils.isEmpty(title) && "web".equals(from)) {//标题不为空，传过来的标题为空
                getCustomActionBar().setTitle(titleWeb);
                if (!TextUtils.isEmpty(titleWeb)) {
                    getSupportActionBar().show();
                }
                getSupportActionBar().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Set or cleared by mc_share URLs; it lets the page show the more menu even when shareRange
     * forbids it.
     */
    private boolean shareFlag; //share_flag
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id reads as 0; only ids the attachment bean accepts are checked, so
            // downloads from elsewhere are ignored.
            long downloadApkId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (attachmentBean.isValidDownloadId(downloadApkId)) {
                attachmentBean.queryDownloadStatus(ModuleWebActivity.this, downloadApkId);
            }
        }
    };
}
