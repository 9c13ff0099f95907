/*
 * Replacement for the Cordova framework's system web view engine (org.apache.cordova.engine) as
 * this app's own fork of it uses it. Sets the WebView up for Cordova pages (JavaScript, DOM
 * storage, file access, the default clients) and adds the bridge: the page calls
 * _cordovaNative.exec(service, action, callbackId, argsJson), which goes to the PluginManager;
 * answers come back as cordova.callbackFromNative(callbackId, isSuccess, status, [message],
 * keepCallback). A page without its own cordova.js gets a small window.cordova with exec and
 * callbackFromNative when it has loaded (SystemWebViewClient.onPageFinished).
 */
package org.apache.cordova.engine;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;

public class SystemWebViewEngine {

    public static final String BRIDGE_NAME = "_cordovaNative";

    static final String CORDOVA_JS = "if(!window.cordova){window.cordova={callbackId:Math.floor(Math.random()*2000000000),"
            + "callbacks:{},"
            + "exec:function(success,fail,service,action,args){var id=service+cordova.callbackId++;"
            + "if(success||fail){cordova.callbacks[id]={success:success,fail:fail};}"
            + "window." + BRIDGE_NAME + ".exec(service,action,id,JSON.stringify(args||[]));},"
            + "callbackFromNative:function(id,isSuccess,status,args,keepCallback){var cb=cordova.callbacks[id];"
            + "if(cb){if(isSuccess&&status==1){cb.success&&cb.success.apply(null,args);}"
            + "else if(!isSuccess){cb.fail&&cb.fail.apply(null,args);}"
            + "if(!keepCallback){delete cordova.callbacks[id];}}}};}";

    protected final SystemWebView webView;
    protected CordovaWebView parentWebView;
    protected CordovaInterface cordova;
    protected PluginManager pluginManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SystemWebViewEngine(SystemWebView webView) {
        this.webView = webView;
    }

    public SystemWebView getView() {
        return webView;
    }

    public CordovaWebView getCordovaWebView() {
        return parentWebView;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, PluginManager pluginManager) {
        this.parentWebView = parentWebView;
        this.cordova = cordova;
        this.pluginManager = pluginManager;
        webView.init(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        webView.setWebViewClient(new SystemWebViewClient(this));
        webView.setWebChromeClient(new SystemWebChromeClient(this));
        webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    public void loadUrl(final String url) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /** Runs the statement in the page; a leading "javascript:" is dropped. */
    public void evaluateJavascript(String statement) {
        final String js = statement.startsWith("javascript:") ? statement.substring("javascript:".length()) : statement;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /** What the page reaches as window._cordovaNative. */
    public class Bridge {
        @JavascriptInterface
        public void exec(String service, String action, String callbackId, String arguments) {
            pluginManager.exec(service, action, callbackId, arguments);
        }
    }
}
