/*
 * Hosts web content in a Cordova-based activity, loading either an installed module's local page,
 * a remote URL, or a debug copy of a module, as chosen by the from extra in afterViews. The web
 * view is taken from the Cordova engine and given custom page and chrome clients. Navigation
 * passes through overrideUrlLoading, which turns marker URLs into native actions such as exit,
 * file download, opening another module, dialing or toggling the share menu. Share data is
 * gathered on demand by running a script in the page and merged with extras and subscription data
 * before ShareActivity_ starts. Module progress, unread counts and location updates arrive through
 * onEventMainThread handlers and are pushed back into the page as JavaScript calls, while database
 * and REST work runs in @Background methods.
 */
package com.branoro.activity;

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
import android.webkit.CookieSyncManager;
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
import com.umeng.socialize.utils.Log;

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

/**
 * AndroidAnnotations generates ModuleWebActivity_ from these annotations; that subclass injects
 * the views, extras, beans and string resources below, and it is the class to start, as
 * overrideUrlLoading does with ModuleWebActivity_.intent.
 */
@EActivity(R.layout.activity_module_web)
@OptionsMenu(R.menu.service_detail)
public class ModuleWebActivity extends MdBaseCordovaActivity implements MideaCommonListener {

    private static final String TAG = ModuleWebActivity.class.getSimpleName();
    @ViewById
    RelativeLayout container;
    @ViewById
    FrameLayout drag_layout;
    @ViewById
    ImageView goback_iv;
    @ViewById
    ProgressBar progress_bar;
    @StringRes
    String base_appkey;
    @StringRes
    String menu_share;
    @App
    ConnectApplication application;
    /**
     * Module identifier: used for the database lookup, handed to the plugin bean, and checked by
     * isSpecialWeb to pick the download listener.
     */
    @Extra
    String identifier;
    /**
     * Selects the load path in afterViews: "main", "web" or "debug"; any other value loads nothing
     * and the web view stays invisible.
     */
    @Extra
    String from;
    /**
     * Remote page for the "web" path; loadUrlWeb stores it back with "$Android" appended, so later
     * reads (stat request, saved state) carry the suffix.
     */
    @Extra
    String url;
    @Extra
    String title;
    @Extra
    String defTitle;
    @Extra
    String content;
    @Extra
    String imageUrl;
    @Extra
    boolean isFromChainWork;
    /**
     * -2 means neither caller nor page has set a range; clickMore turns -2 into 1 when the page
     * gives none. Values -1 and 0 block sharing, while 1 and 2 show the share menu item.
     */
    @Extra
    int shareRange = -2;
    @ViewById
    TextView loading_tv;
    @ViewById
    View share_layout;
    @Extra
    String sharePageTitle;
    /**
     * Toggled by the mc_share URL marker; when true the share item is shown whatever shareRange
     * holds.
     */
    @Extra
    boolean shareFlag;
    /**
     * Service id: when non-empty it triggers the view stat request, is sent to the page after each
     * load, and pulls subscription data into the share fields; handleViewService parses it as an
     * integer.
     */
    @Extra
    String sid;
    @Bean
    GaodeMapBean mapBean;
    @Bean
    RyConfigBean configBean;
    @Bean
    LoginBean loginBean;
    @Bean
    RyXMPPBean xmppBean;
    @Bean
    PluginBean pluginBean;
    @SystemService
    LayoutInflater inflater;
    @Bean
    AttachmentBean attachmentBean;
    @Bean
    PluginBean mPluginBean;
    @Bean
    ModuleHistoryDao moduleHistoryDao;
    @Bean
    ModuleDao moduleDao;
    @Bean
    ServiceBean serviceBean;
    @Bean
    ModuleBean moduleBean;
    @Bean
    MdRestErrorHandler mdRestErrorHandler;
    @Bean
    ApplicationBean applicationBean;

    /**
     * Filled on a background thread by handleLoadModule, or lazily by callH5mideaMessageNotifi;
     * module-specific handlers below do nothing while it is null.
     */
    private ModuleInfo moduleInfo;
    /**
     * Set once a module page has been loaded, so finish sends the matching logout monitor call
     * only for a loaded module.
     */
    private boolean isLoad;
    private String accessToken;
    MenuItem menuItem;
    private SystemWebView webView;
    private String wxUrl;
    /**
     * Set by the first onPageFinished; clickMore refuses to read share data until then because the
     * page head may not exist yet.
     */
    boolean hasLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FxLog.d(TAG, "onCreate");
    }

    @AfterViews
    void afterViews() {
        FxLog.d(TAG, "afterViews");
        // Registers this activity as the plugin callback target, so plugin calls such as
        // showTitle, goBack and exit land in the overrides below.
        pluginBean.setMideaCommonListener(this);
        pluginBean.setOpenIdentifier(identifier);
        // Left button: a "web" page with no sid whose URL lacks a fixed marker closes directly;
        // every other case walks the web history back through goBack, which exits once history is
        // empty.
        getCustomActionBar().setActionBarListener(new CustomActionBar.ActionBarClickListener() {
                                                      @Override
                                                      public void leftClick() {
                                                          if ("web".equals(from)) {
                                                              if (TextUtils.isEmpty(sid) && !url.contains("midea")) {
                                                                  finish();
                                                              } else {
                                                                  goBack();
                                                              }
                                                          } else {
                                                              goBack();
                                                          }
                                                      }
                                                  }

        );
        // The bar starts hidden; loadUrlWeb and onReceivedTitle show it only once there is a title
        // to display.
        hideTitle();
        // appView is read right after this, so the Cordova init must run first.
        super.init();
        accessToken = configBean.getConfiguration().getString("user_accesstoken");
        webView = (SystemWebView) appView.getView();
        // Kept invisible until a load path succeeds and makes it visible.
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new MyWebViewClient(webView.getParentEngine()));
        webView.setWebChromeClient(new MyWebChromeClient(webView.getParentEngine()));
        container.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings settings = webView.getSettings();
        // Appends a suffix to the existing user agent so served pages can recognize this host.
        settings.setUserAgentString(settings.getUserAgentString() + "/mideaConnect");
        // Below KitKat images are held back during load and switched on in onPageFinished; newer
        // versions load them immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLoadsImagesAutomatically(true);
        } else {
            settings.setLoadsImagesAutomatically(false);
        }
        // View.setAlpha needs API level 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            goback_iv.setAlpha(0.5f);
        }

        if ("main".equals(from)) {
            handleLoadModule(identifier);
        } else if ("web".equals(from)) {
            loadUrlWeb();
        } else if ("debug".equals(from)) {
            loadDebugWeb(identifier);
        }

        // Only three fixed identifiers get the listener that downloads with the page's cookies.
        if (isSpecialWeb(identifier)) {
            setSpecialDownloadListener();
        }
        // The download-complete receiver registered here is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
        registerReceiver(receiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The visibility rule is re-evaluated whenever invalidateOptionsMenu is called, for
        // example after an mc_share marker changes shareFlag.
        menuItem = menu.findItem(com.branoro.core.R.id.action_more);
        menuItem.setVisible(shareRange == 1 || shareRange == 2 || shareFlag);
        return super.onCreateOptionsMenu(menu);
    }

    @OptionsItem(R.id.action_more)
    void clickMore() {
        // Blocks sharing with a toast until the first page has finished loading.
        if (!hasLoaded) {
            applicationBean.showToast("请稍等,正在加载中..");
            return;
        }
        // The script's return value is a JSON string, which evaluateJavascript delivers
        // JSON-encoded once more, so the callback must undo that outer layer.
        webView.evaluateJavascript(jsStr, new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String value) {
                if (!TextUtils.isEmpty(value)) {
                    try {
                        // Turns the encoded form back into plain JSON: escaped quotes are
                        // unescaped, then the surrounding quotes are cut off. For example
                        // "{\"loading\":\"\"}" with its outer quotes becomes {"loading":""}.
                        value = value.replace("\\\"", "\"");
                        value = value.substring(1, value.length() - 1);
                        JSONObject json = new JSONObject(value);
                        // optInt coerces numeric strings, so a loading meta whose content is "1"
                        // yields 1 and stops the share with a toast.
                        int isLoading = json.optInt("loading");
                        if (isLoading == 1) {
                            applicationBean.showToast("请稍等,正在加载中..");
                            return;
                        }
                        wxUrl = json.optString("wxUrl");
                        // Page metadata replaces the extras only when non-empty, so a page without
                        // meta tags keeps the caller's title, content and image.
                        if (!TextUtils.isEmpty(json.optString("keywords")))
                            title = json.optString("keywords");

                        if (!TextUtils.isEmpty(json.optString("description")))
                            content = json.optString("description");

                        if (!TextUtils.isEmpty(json.optString("shortcutIcon")))
                            imageUrl = json.optString("shortcutIcon");

                        // The script defaults shareRange to '-1', so -1 means the page set
                        // nothing. Example: no meta with extra -2 gives 1; meta content "2" gives
                        // 2; non-numeric content gives 0 and blocks sharing.
                        if (json.optInt("shareRange") != -1)
                            shareRange = json.optInt("shareRange");
                        else if (shareRange == -2) {
                            shareRange = 1;
                        }

                        if (shareRange == -1 || shareRange == 0) {
                            applicationBean.showToast("该内容不能分享");
                            return;
                        }

                        // For service pages, missing image and title come from the subscription,
                        // the share page title is always the service name, and content falls back
                        // to the title reported by the chrome client.
                        if (!TextUtils.isEmpty(sid)) {
                            ServiceSubscribeInfo subscribeInfo = serviceBean.fetchSubscribe(sid);
                            if (TextUtils.isEmpty(imageUrl)) imageUrl = subscribeInfo.getIcon();
                            if (TextUtils.isEmpty(title))
                                title = subscribeInfo.getServiceName();

                            sharePageTitle = subscribeInfo.getServiceName();
                            if (TextUtils.isEmpty(content)) content = titleWeb;
                            if (TextUtils.isEmpty(content)) content = titleWeb;
                        }

                        // Last fallback for the title is the web view's current page title.
                        if (TextUtils.isEmpty(title)) title = webView.getTitle();

                        // When there is no sid, or the URL lacks the fixed marker, the title from
                        // the script's document.title replaces whatever was chosen above.
                        if (TextUtils.isEmpty(sid) || !url.contains("midea"))
                            title = json.optString("title");
                        share();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Shares the web view's current URL rather than the url extra, tagged with the current user's
     * id.
     */
    private void share() {
        String url = webView.getUrl();
        // Cuts everything from "username=" onward, so any existing username and later parameters
        // are dropped before the current user's is added.
        if (url.contains("username=")) {
            int u = url.indexOf("username=");
            url = url.substring(0, u);
        }
        url += (url.contains("?") ? "&" : "?") + "username=" + application.getUid();
        ShareActivity_.intent(ModuleWebActivity.this).title(title).content(content).url(url).imageUrl(imageUrl).wxUrl(wxUrl).shareRange(shareRange).sharePageTitle(sharePageTitle).start();
        // Zero resources disable the transition animation for the share screen.
        overridePendingTransition(0, 0);
    }

    /**
     * True only for three fixed identifiers; a null or empty identifier gives false.
     */
    private boolean isSpecialWeb(String identifier) {
        if (!TextUtils.isEmpty(identifier)) {
            if ("com.branoro.mideaemail".equals(identifier)
                    || "com.branoro.mip.todo".equals(identifier) || "com.branoro.mip.schedule".equals(identifier)) {
                return true;
            }
        }
        return false;
    }

    private void setSpecialDownloadListener() {
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Passes the cookies the web view holds for that URL, together with the content
                // disposition, to the download helper.
                String cookieStr = CookieManager.getInstance().getCookie(url);
                attachmentBean.downloadFile(url, cookieStr, contentDisposition);
            }
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A missing extra yields 0; attachmentBean decides whether the id belongs to one of
            // its own downloads before querying its status.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (attachmentBean.isValidDownloadId(id)) {
                attachmentBean.queryDownloadStatus(ModuleWebActivity.this, id);
            }
        }
    };


    /**
     * Maps marker URLs to native actions, with the first matching branch winning. The mc_ markers
     * and the download path match case-insensitively anywhere in the URL, tel: and sms: match
     * case-sensitively, and mcwidgetidentifier: must be a prefix. Returns true when handled so the
     * Cordova client skips the URL; false, or any exception (logged), leaves normal handling.
     */
    private boolean overrideUrlLoading(String url) {
        try {
            if (!TextUtils.isEmpty(url)) {
                if (url.toLowerCase().contains("mc_exit")) {
                    exit();
                    return true;
                } else if (url.toLowerCase().contains("mc_open_file")) {
                    String tag = "mc_open_file";
                    String fileUrl = url.substring(url.toLowerCase().indexOf(tag) + tag.length() + 1);
                    attachmentBean.downloadFile(fileUrl);
                    return true;
                } else if (url.toLowerCase().contains("mc_widget_identifier")) {
                    // Reads the identifier from the URL's parameters and opens that module through
                    // the "main" load path.
                    String identifier = mPluginBean.getUrlExtras(url).optString("mc_widget_identifier");
                    startActivity(IntentBuilder.buildModuleWeb("main", identifier));
                    return true;
                }  else if (url.toLowerCase().contains("com/map/mam/apps/download")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    startActivity(intent);
                    return true;
                } else if (url.toLowerCase().contains("mc_share")) {
                    // Example: "...mc_share=1" sets the flag and "...mc_share=0" clears it; any
                    // other character leaves it unchanged, but the URL is still consumed and the
                    // menu refreshed.
                    String tag = "mc_share=";
                    int index = url.indexOf(tag);
                    // the flag is the single character after "mc_share="
                    String action = url.substring(index + tag.length(), index + tag.length() + 1);
                    if (action.equals("1")) {
                        shareFlag = true;
                    } else if (action.equals("0")) {
                        shareFlag = false;
                    }
                    // Forces onCreateOptionsMenu to run again so the share item follows the new
                    // flag.
                    getCustomActionBar().invalidateOptionsMenu();
                    return true;
                }  else if (url.contains("tel:")) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                    return true;
                } else if (url.contains("sms:")) {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                    return true;
                } else if (url.toLowerCase().startsWith("mcwidgetidentifier:")) {
                    // Example: "mcwidgetidentifier:com.a.b" splits into args[1] "com.a.b"; a
                    // missing or empty part returns false for default handling.
                    String[] args = url.split(":");
                    String identifier = null;
                    if (args.length >= 2) {
                        identifier = args[1];
                    }
                    if (TextUtils.isEmpty(identifier)) {
                        return false;
                    }

                    // A failing query throws into the outer catch, which logs it and returns
                    // false.
                    ModuleInfo item = moduleDao.queryForIdentifier(identifier);
                    if (item != null) {
                        // An updatable module is upgraded instead of opened, and the page gets no
                        // success callback in that case.
                        if (item.isUpdatable()) {
                            moduleBean.upgrade(item);
                        } else {
                            if (item.isNative()) {
                                ModuleNativeActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK).identifier(item.getIdentifier()).start();
                            } else {
                                ModuleWebActivity_.intent(this).from("main").identifier(item.getIdentifier()).start();
                            }
                            // Tells the page the module was opened by calling its
                            // mcWidgetIdentifierSucceed function.
                            if (webView != null) {
                                String jsCallBack = "mcWidgetIdentifierSucceed('Succeed');";
                                webView.evaluateJavascript(jsCallBack, null);
                            }
                        }
                    }
                    // Returns true once an identifier is present, even when no module matches, so
                    // the marker URL never loads.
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
        // Drops the page cache and back history before the Cordova view is torn down.
        if (appView != null) {
            appView.clearCache();
            appView.clearHistory();
        }
        // Stops shake and location updates the page may have started through plugins.
        pluginBean.shakeStop();
        container.removeAllViews();
        mapBean.stopUpdatingLocation();
        super.onDestroy();
        // Unregisters the receiver added in afterViews.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * REUSE runs this inline when already on the UI thread, otherwise it is posted there;
     * handleLoadModule calls it from a background thread.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void loadModuleWeb(ModuleInfo moduleInfo) {
        getCustomActionBar().setTitle(moduleInfo.getName());
        getCustomActionBar().showBottomLine(true);
        loadModuleWebInit(moduleInfo.getIdentifier());
    }

    /**
     * Resolves the module on a background thread. An empty identifier or unknown module shows a
     * toast and finishes. Missing files start an upgrade (auto-download or auto-update modules
     * that are updatable) or an install (all others); completion then arrives as a
     * RefreshModuleChangeEvent that loads the page. Modules already on disk load at once.
     */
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
            } else {
                if (!moduleBean.isExits(moduleInfo)) {
                    try {
                        List<ModuleInfo> autoDownloads = moduleDao.queryForAutoDownload();
                        List<ModuleInfo> autoUpdates = moduleDao.queryForAutoUpdate();
                        // Membership in the auto lists relies on ModuleInfo equality.
                        if (autoDownloads.contains(moduleInfo) || autoUpdates.contains(moduleInfo)) {
                            if (moduleInfo.isUpdatable()) {
                                moduleBean.upgrade(moduleInfo);
                            }
                        } else {
                            moduleBean.install(moduleInfo);
                        }
                    } catch (SQLException e) {
                        FxLog.e(e.getMessage());
                    }
                } else {
                    loadModuleWeb(moduleInfo);
                }
            }
        }
    }

    /**
     * Works out the unread count for the module's service chat and hands it to the page's
     * mideaMessageNotifi function. The JID is serviceNo@serviceName and is compared
     * case-insensitively, so "svc@chat" matches an event for "SVC@Chat". The finally block sends
     * the count every time, 0 when the JIDs differ or on error.
     */
    @Background
    void callH5mideaMessageNotifi(String eventJid) {
        long unread = 0;
        try {
            if (moduleInfo == null) {
                moduleInfo = moduleDao.queryForIdentifier(identifier);
            }
            String jid = moduleInfo.getServiceNo() + "@" + pluginBean.getServiceName();
            if (moduleInfo != null && !TextUtils.isEmpty(eventJid)
                    && !TextUtils.isEmpty(jid) && TextUtils.equals(eventJid.toLowerCase(), jid.toLowerCase())) {
                unread = xmppBean.provideMessageManager().getUnread(eventJid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (appView != null) {
                appView.sendJavascript("javascript:mideaMessageNotifi(" + unread + ")");
            }
        }
    }

    /**
     * Rechecks that the module is on disk because event handlers call this too. It loads the local
     * page, bumps the history count, and sends the login monitor. Each step logs its own failure
     * so the others still run. When the module is missing, the activity exits.
     */
    private void loadModuleWebInit(String identifier) {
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
            // Arms the logout monitor call in finish.
            isLoad = true;
        } else {
            exit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * The share page title, when given, wins over the title extra, and the bar is shown only with
     * a non-empty title. An empty url exits at once.
     */
    private void loadUrlWeb() {
        if (!TextUtils.isEmpty(sharePageTitle)) {
            title = sharePageTitle;
        }
        getCustomActionBar().setTitle(title);
        if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().show();
        }
        getSupportActionBar().invalidateOptionsMenu();

        if (!TextUtils.isEmpty(url)) {
            try {
                url = TextUtils.concat(url, "$Android").toString();
                // Cookies are set before the load so the first request already carries the token.
                syncCookie(ModuleWebActivity.this, url);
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

    /**
     * Clears every session and persistent cookie, then sets a single token cookie from the stored
     * configuration, scoped to a fixed domain, for the given URL. The sync call pushes it to
     * storage. Only whether a cookie now exists is logged, never its value, and any exception is
     * logged and ignored.
     */
    private void syncCookie(Context context, String url) {
        try {
            Log.d("Nat: webView.syncCookie.url", url);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
            String cookieValue = String.format("%s=%s", "mideatest_sso_token",
                    configBean.getConfiguration().getString("user_ssotoken")) +
                    String.format(";domain=%s", "netdisktest.example");
            cookieManager.setCookie(url, cookieValue);

            CookieSyncManager.getInstance().sync();
            String newCookie = cookieManager.getCookie(url);
            if (newCookie != null) {
                Log.d("Nat: webView.syncCookie.newCookie", "cookie set");
            }
        } catch (Exception e) {
            Log.e("Nat: webView.syncCookie failed", e.toString());
        }
    }

    /**
     * Loads only when the module folder has an index.html, copying the module files before
     * loading; otherwise the activity exits.
     */
    private void loadDebugWeb(String identifier) {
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

    @Override
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void showMenu() {
        FxLog.d(TAG, "showMenu");
    }

    @Override
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void showTitle() {
        // Plugin callbacks run on the UI thread via REUSE, since action bar and view calls require
        // it.
        FxLog.d(TAG, "showTitle");
        getSupportActionBar().show();
    }

    @Override
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void hideTitle() {
        FxLog.d(TAG, "hideTitle");
        getSupportActionBar().hide();
    }

    @Override
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void goBack() {
        FxLog.d(TAG, "goBack");
        // backHistory returns false when there is no earlier page, in which case the activity
        // closes.
        if (!appView.backHistory()) {
            exit();
        }
    }

    @Override
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void logout() {
        FxLog.d(TAG, "logout");
        // Clears the session, opens the login screen, and closes this activity.
        loginBean.doLogout();
        startActivity(IntentBuilder.buildLogin(null, null));
        finish();
    }

    @Override
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void showFloat() {
        goback_iv.setVisibility(View.VISIBLE);
    }

    @Override
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void hideFloat() {
        goback_iv.setVisibility(View.GONE);
    }

    /**
     * Reports an analytics event named after the module, dots turned into underscores ("com.a.b"
     * becomes "com_a_b"); it is skipped without a module or with a null or empty map.
     */
    @Override
    public void umengEvent(HashMap<String, String> map, int duration) {
        if (moduleInfo != null && map != null && map.size() > 0) {
            MobclickAgent.onEventValue(this, moduleInfo.getIdentifier().replace(".", "_"), map, duration);
        }
    }

    @Override
    public void h5LoginCallBack(String jsonStr) {
    }


    /**
     * The floating button closes the activity directly, ignoring web history.
     */
    @Click(R.id.goback_iv)
    void clickFloat() {
        endActivity();
    }

    @Override
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void exit() {
        FxLog.d(TAG, "exit");
        endActivity();
    }

    /**
     * The logout monitor is queued to a background thread, so it runs after the activity starts
     * finishing; chain-work callers are notified that the web view closed.
     */
    @Override
    public void finish() {
        if (isLoad) monitor(false);
        if (isFromChainWork) {
            EventBus.getDefault().post(new ConnectEvent.WebviewCloseEvent());
        }
        super.finish();
    }

    /**
     * Reports a module login or logout on a background thread, only when a module is known, the
     * user has a JID and the app is logged in. The stored session key authorizes the request, and
     * success is only logged.
     */
    @Background
    void monitor(boolean login) {
        if (moduleInfo != null && !TextUtils.isEmpty(configuration.getUserJid())) {
            String sessionKey = configuration.getString("user_sessionkey");
            if (application.isLogin()) {
                MonitorRequest request = new MonitorRequest();
                request.setUsername(application.getUid());
                request.setIdentifier(moduleInfo.getIdentifier());
                request.setWidgetVersion(moduleInfo.getVersion());
                request.setAppKey(base_appkey);
                request.setAppVersion(URL.APP_VERSION);
                request.setPlatform("android");
                request.setAction(login ? "login" : "logout");
                BaseResult result = application.getRestClient().monitorWidget(request, sessionKey);
                if (mdRestErrorHandler.checkResult(result)) {
                    FxLog.d("monitor Identifier:" + moduleInfo.getIdentifier() + " Version:" + moduleInfo.getVersion());
                }
            }
        }
    }

    /**
     * Install or upgrade of this module finished: hide the progress text and load the page.
     */
    public void onEventMainThread(MdEvent.RefreshModuleChangeEvent event) {
        if (moduleInfo != null && event.getModule() != null && moduleInfo.getIdentifier().equals(event.getModule().getIdentifier())) {
            loading_tv.setVisibility(View.GONE);
            loadModuleWebInit(moduleInfo.getIdentifier());
        }
    }

    /**
     * Shows the loading string followed by the percent, e.g. the string, 45, then "%".
     */
    public void onEventMainThread(MdEvent.RefreshModuleProgressEvent event) {
        if (moduleInfo != null && event.getModule() != null && moduleInfo.getIdentifier().equals(event.getModule().getIdentifier())) {
            loading_tv.setText(getString(com.branoro.core.R.string.loading) + event.getProgress() + "%");
            loading_tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A failed install or upgrade of this module closes the activity.
     */
    public void onEventMainThread(MdEvent.RefreshModuleFailEvent event) {
        if (moduleInfo != null && moduleInfo.getIdentifier().equals(event.getModule().getIdentifier())) {
            endActivity();
        }
    }

    /**
     * Both a new message and a read receipt refresh the unread count shown in the page.
     */
    public void onEventMainThread(RyMessageManager.RyEventMessageReceived eventMessageReceived) {
        if (eventMessageReceived != null) {
            callH5mideaMessageNotifi(eventMessageReceived.getJid());
        }
    }

    public void onEventMainThread(RyMessageManager.RyEventMessageRead ryEventMessageRead) {
        if (ryEventMessageRead != null) {
            callH5mideaMessageNotifi(ryEventMessageRead.getJid());
        }
    }

    /**
     * The location JSON is inlined as an object literal argument to the page's mideaUpdateLocation
     * function.
     */
    public void onEventMainThread(MdEvent.UpdatingMapLocationEvent event) {
        if (event != null && appView != null && appView != null) {
            appView.sendJavascript("javascript:mideaUpdateLocation(" + event.getJsonObject() + ")");
        }
    }

    /**
     * After a successful login the module page is reloaded; other states are ignored.
     */
    public void onEventMainThread(MdEvent.LoginEvent event) {
        switch (event.getState()) {
            case Success:
                if (moduleInfo != null) {
                    loadModuleWebInit(moduleInfo.getIdentifier());
                }
                break;
        }
    }


    /**
     * Sends a "view" stat for the service page on a background thread; a sid that is not numeric
     * throws in Integer.valueOf and is only logged.
     */
    @Background
    void handleViewService() {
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

    /**
     * Nulls are stored as "", so restored fields are empty rather than null; TextUtils.isEmpty
     * treats both alike. Only these eight values are saved, and the other extras come back from
     * the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("identifier", identifier == null ? "" : identifier);
        outState.putString("from", from == null ? "" : from);
        outState.putString("url", url == null ? "" : url);
        outState.putString("title", title == null ? "" : title);
        outState.putString("content", content == null ? "" : content);
        outState.putString("imageUrl", imageUrl == null ? "" : imageUrl);
        outState.putInt("shareRange", shareRange);
        outState.putString("sid", sid == null ? "" : sid);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onStart, so afterViews has already loaded using the intent extras; the restored
     * values affect only later share, back and stat behavior.
     */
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

    private class MyWebViewClient extends SystemWebViewClient {

        public MyWebViewClient(SystemWebViewEngine parentEngine) {
            super(parentEngine);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Set on every finished page, which enables the share menu action.
            hasLoaded = true;
            super.onPageFinished(view, url);
            // Switches image loading on once the page is done, for the pre-KitKat case deferred in
            // afterViews.
            if (!webView.getSettings().getLoadsImagesAutomatically()) {
                webView.getSettings().setLoadsImagesAutomatically(true);
            }
            if (!TextUtils.isEmpty(sid)) {
                Log.i("has call sendAppkeyAndSid");
                // Hands the app key and sid to the page's sendAppkeyAndSid function after each
                // load.
                String js = "sendAppkeyAndSid('" + base_appkey + "','" + sid + "');";
                webView.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        Log.i("sendAppkeyAndSid onReceiveValue" + value);
                    }
                });
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Native handling takes priority; only unhandled URLs reach the Cordova client.
            return overrideUrlLoading(url) ? true : super.shouldOverrideUrlLoading(view, url);
        }
    }

    private class MyWebChromeClient extends SystemWebChromeClient {
        public MyWebChromeClient(SystemWebViewEngine parentEngine) {
            super(parentEngine);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            try {
                // The bar disappears at 100 and is shown with the current value for anything
                // below.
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
        public void onReceivedTitle(WebView view, String title) {
            // Always keeps the latest page title, which clickMore uses as a fallback for share
            // content.
            titleWeb = title;
            // The page title reaches the action bar only for "web" pages with neither a title
            // extra nor a share page title.
            if (!TextUtils.isEmpty(title) && TextUtils.isEmpty(ModuleWebActivity.this.title) && "web".equals(from) && TextUtils.isEmpty(sharePageTitle)) {
                getCustomActionBar().setTitle(title);
                if (!TextUtils.isEmpty(title)) {
                    getSupportActionBar().show();
                }
                getSupportActionBar().invalidateOptionsMenu();
            }
        }
    }

    // Collects the share metadata (meta tags, shortcut icon, title, wxUrl) of the page as a JSON string
    private static final String jsStr = "(function() {\n" +
            "    var metaArray = document.head.getElementsByTagName('meta'),\n" +
            "    linkArray = document.head.getElementsByTagName('link'),\n" +
            "    obj = {\n" +
            "        keywords: '',\n" +
            "        description: '',\n" +
            "        shareRange: '-1',\n" +
            "        loading: '',\n" +
            "        title: '',\n" +
            "        shortcutIcon: '',\n" +
            "        wxUrl: ''\n" +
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
            "    obj.title = document.title;" +
            "    if(document.head.getElementsByClassName('wxUrl')&&document.head.getElementsByClassName('wxUrl')[0]){" +
            "    obj.wxUrl = document.head.getElementsByClassName('wxUrl')[0].getAttribute('content');" +
            "}" +
            "    return JSON.stringify(obj);\n" +
            "})();\n";
    /**
     * Last title reported by the chrome client; null until the first title arrives.
     */
    private String titleWeb;

}
