/*
 * Replacement for the Cordova framework's system web view engine (org.apache.cordova.engine) as
 * this app's own fork of it uses it. The WebViewClient of a Cordova page: links load in the same
 * web view, and a loaded page gets the cordova bridge script when it has none of its own.
 */
package org.apache.cordova.engine;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SystemWebViewClient extends WebViewClient {

    protected final SystemWebViewEngine parentEngine;

    public SystemWebViewClient(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.evaluateJavascript(SystemWebViewEngine.CORDOVA_JS, null);
    }
}
