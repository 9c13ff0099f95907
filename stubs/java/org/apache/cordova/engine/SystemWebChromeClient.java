/*
 * Replacement for the Cordova framework's system web view engine (org.apache.cordova.engine) as
 * this app's own fork of it uses it. The WebChromeClient of a Cordova page; hosts extend it for
 * progress and title.
 */
package org.apache.cordova.engine;

import android.webkit.WebChromeClient;

public class SystemWebChromeClient extends WebChromeClient {

    protected final SystemWebViewEngine parentEngine;

    public SystemWebChromeClient(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }
}
