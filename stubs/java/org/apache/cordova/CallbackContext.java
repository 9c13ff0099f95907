/*
 * Replacement for the Cordova framework (org.apache.cordova) as this app's own fork of it uses
 * it. Sends a plugin's answers for one call back to the page; after the first answer that does
 * not keep the callback, later ones are dropped.
 */
package org.apache.cordova;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps Cordova's rule that only the first answer without keepCallback reaches the page, but its
 * second-answer warning logs just the callback ID, not the result's message, and it has no byte[]
 * success overload.
 */
public class CallbackContext {

    private static final String LOG_TAG = "CordovaPlugin";

    private final String callbackId;
    private final CordovaWebView webView;
    protected boolean finished;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public boolean isFinished() {
        return finished;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        synchronized (this) {
            if (finished) {
                Log.w(LOG_TAG, "Attempted to send a second callback for ID: " + callbackId);
                return;
            }
            finished = !pluginResult.getKeepCallback();
        }
        webView.sendPluginResult(pluginResult, callbackId);
    }

    public void success(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(int message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void error(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    public void error(String message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }

    public void error(int message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
