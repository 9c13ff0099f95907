/*
 * Starts the capture screen for the web page and returns its scan result, and also hands out
 * stored scan extras once. Both scan actions launch the same intent and differ only in request
 * code. onActivityResult uses that code to decide how to read the returned data, and it answers
 * the callback saved by the last execute call.
 */
package com.branoro.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.branoro.bean.PluginBean;
import com.branoro.bean.PluginBean_;
import com.branoro.core.R;
import com.branoro.helper.IntentBuilder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MideaBarcodePlugin extends CordovaPlugin {

    /**
     * Request codes that onActivityResult uses to tell the two scan actions apart.
     */
    public static final int FLAG_SCAN = 1;
    public static final int FLAG_SCAN_NOW = 2;

    CallbackContext mCallbackContext;

    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returning false tells Cordova the action is not handled here.
        boolean ret = true;
        mCallbackContext = callbackContext;

        Context context = cordova.getActivity().getBaseContext();
        if (action.equals("scan")) {
            cordova.setActivityResultCallback(this);
            Intent intent = IntentBuilder.buildCapture();
            intent.putExtra("from", "1");
            cordova.startActivityForResult(this, intent, FLAG_SCAN);
        } else if (action.equals("getScanExtra")) {
            PluginBean pluginBean = PluginBean_.getInstance_(context);
            // The extras are cleared right after being sent, so a second getScanExtra call without
            // a new scan returns null.
            callbackContext.success(pluginBean.getScanExtras());
            pluginBean.setScanExtras(null);
        } else if (action.equals("scanNow")) {
            cordova.setActivityResultCallback(this);
            Intent intent = IntentBuilder.buildCapture();
            intent.putExtra("from", "1");
            cordova.startActivityForResult(this, intent, FLAG_SCAN_NOW);
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any non-OK result, whatever the request code, is reported as an error with the localized
        // failure text.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FLAG_SCAN: {
                    // A regular scan answers {"text":result,"format":type}; if building the JSON
                    // throws, the trace is printed and the callback is never answered.
                    String result = intent.getStringExtra("SCAN_RESULT");
                    String sType = intent.getStringExtra("SCAN_RESULT_TYPE");
                    try {
                        JSONObject json = new JSONObject();
                        json.put("text", result);
                        json.put("format", sType);

                        if (mCallbackContext != null) {
                            mCallbackContext.success(json);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case FLAG_SCAN_NOW: {
                    if (mCallbackContext != null) {
                        // A scanNow result passes the raw "MideaJson" extra string through
                        // unchanged.
                        mCallbackContext.success(intent.getStringExtra("MideaJson"));
                    }
                    break;
                }
                default: break;
            }
        } else {
            if (mCallbackContext != null) {
                mCallbackContext.error(cordova.getWebActivity().getString(R.string.tips_plugin_barcode_fail));
            }
        }
    }

}
