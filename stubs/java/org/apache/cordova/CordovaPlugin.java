/*
 * Replacement for the Cordova framework (org.apache.cordova) as this app's own fork of it uses
 * it. Base of the app's plugins: the host gives each plugin its CordovaInterface and web view in
 * initialize; a page call reaches execute(action, args, callbackContext); the result of an
 * activity the plugin started reaches onActivityResult; onDestroy, when the page's host is destroyed.
 */
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

    public CordovaWebView webView;
    public CordovaInterface cordova;
    protected String serviceName;

    public final void privateInitialize(String serviceName, CordovaInterface cordova, CordovaWebView webView) {
        this.serviceName = serviceName;
        this.cordova = cordova;
        this.webView = webView;
        initialize(cordova, webView);
    }

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    }

    /** The page's arguments as raw JSON text; by default parsed and handed to the JSONArray form. */
    public boolean execute(String action, String rawArgs, CallbackContext callbackContext) throws JSONException {
        JSONArray args = new JSONArray(rawArgs == null || rawArgs.length() == 0 ? "[]" : rawArgs);
        return execute(action, args, callbackContext);
    }

    /** @return false when the action is not known to the plugin */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onDestroy() {
    }
}
