/*
 * Replacement for the Cordova framework (org.apache.cordova) as this app's own fork of it uses
 * it (see CordovaInterface for why the served framework cannot be used). The web view of a
 * Cordova screen, as hosts and plugins see it.
 */
package org.apache.cordova;

import android.view.View;

public interface CordovaWebView {

    View getView();

    void loadUrl(String url);

    /** Runs the JavaScript statement in the page (a leading "javascript:" is allowed). */
    void sendJavascript(String statement);

    void sendPluginResult(PluginResult cr, String callbackId);

    /** Goes back in the page history; false when there is nothing to go back to. */
    boolean backHistory();

    void clearCache();

    void clearHistory();

    PluginManager getPluginManager();

    void handleDestroy();
}
