/*
 * Replacement for the Cordova framework's system web view engine (org.apache.cordova.engine) as
 * this app's own fork of it uses it (see org.apache.cordova.CordovaInterface for why the served
 * framework cannot be used). The Android WebView of a Cordova screen; it knows its engine.
 */
package org.apache.cordova.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class SystemWebView extends WebView {

    private SystemWebViewEngine parentEngine;

    public SystemWebView(Context context) {
        this(context, null);
    }

    public SystemWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void init(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }

    public SystemWebViewEngine getParentEngine() {
        return parentEngine;
    }
}
