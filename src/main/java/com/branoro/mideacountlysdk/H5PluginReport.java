package com.branoro.mideacountlysdk;

import org.json.JSONArray;

/**
 * Reports a call of an H5 module to a native plugin as a custom behaviour event: page "webPlugin",
 * action the plugin action.
 */
public class H5PluginReport {

    public static void execute(String action, JSONArray args) {
        Countly.sharedInstance().customEvent("webPlugin", action);
    }
}
