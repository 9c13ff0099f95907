/*
 * Replacement for the Cordova framework (org.apache.cordova) as this app's own fork of it uses
 * it. The CordovaWebView over a SystemWebView: loads pages, runs script, and turns plugin
 * results into cordova.callbackFromNative calls in the page.
 */
package org.apache.cordova;

import android.content.Context;
import android.view.View;

import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

import java.util.List;

public class CordovaWebViewImpl implements CordovaWebView {

    private final SystemWebViewEngine engine;
    private PluginManager pluginManager;

    public CordovaWebViewImpl(Context context) {
        engine = new SystemWebViewEngine(new SystemWebView(context));
    }

    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries) {
        pluginManager = new PluginManager(this, cordova, pluginEntries);
        engine.init(this, cordova, pluginManager);
    }

    @Override
    public View getView() {
        return engine.getView();
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void loadUrl(String url) {
        engine.loadUrl(url);
    }

    @Override
    public void sendJavascript(String statement) {
        engine.evaluateJavascript(statement);
    }

    /**
     * Unlike Cordova, which queues results through its bridge and drops a NO_RESULT that keeps its
     * callback, this sends every result with a callback ID straight to the page as a
     * callbackFromNative script, with the raw message between the brackets.
     */
    @Override
    public void sendPluginResult(PluginResult cr, String callbackId) {
        if (callbackId == null || callbackId.length() == 0) {
            return;
        }
        int status = cr.getStatus();
        boolean success = status == PluginResult.Status.OK.ordinal() || status == PluginResult.Status.NO_RESULT.ordinal();
        sendJavascript("cordova.callbackFromNative(" + org.json.JSONObject.quote(callbackId) + "," + success + ","
                + status + ",[" + cr.getMessage() + "]," + cr.getKeepCallback() + ");");
    }

    @Override
    public boolean backHistory() {
        SystemWebView webView = engine.getView();
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void clearCache() {
        engine.getView().clearCache(true);
    }

    @Override
    public void clearHistory() {
        engine.getView().clearHistory();
    }

    @Override
    public void handleDestroy() {
        pluginManager.onDestroy();
        engine.getView().stopLoading();
        engine.getView().destroy();
    }
}
