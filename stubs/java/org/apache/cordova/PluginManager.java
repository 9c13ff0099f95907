/*
 * Replacement for the Cordova framework (org.apache.cordova) as this app's own fork of it uses
 * it. Knows the plugins of config.xml, makes each one on its first call (through the generated
 * getInstance_ of a plugin that is an AndroidAnnotations bean), and hands a page call
 * exec(service, action, callbackId, args) to the plugin's execute, answering the page itself when
 * the service is unknown, the action is not handled or the plugin throws; tells each plugin made
 * when the page's host is destroyed.
 */
package org.apache.cordova;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginManager {

    private static final String TAG = "PluginManager";

    private final CordovaWebView app;
    private final CordovaInterface ctx;
    private final Map<String, PluginEntry> entryMap = new LinkedHashMap<String, PluginEntry>();
    private final Map<String, CordovaPlugin> pluginMap = new LinkedHashMap<String, CordovaPlugin>();

    public PluginManager(CordovaWebView cordovaWebView, CordovaInterface cordova, List<PluginEntry> pluginEntries) {
        this.app = cordovaWebView;
        this.ctx = cordova;
        for (PluginEntry entry : pluginEntries) {
            entryMap.put(entry.service, entry);
        }
    }

    public synchronized CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = pluginMap.get(service);
        if (plugin == null) {
            PluginEntry entry = entryMap.get(service);
            if (entry == null) {
                return null;
            }
            try {
                plugin = instantiate(entry.pluginClass);
            } catch (Exception e) {
                Log.e(TAG, "cannot make plugin " + entry.pluginClass, e);
                return null;
            }
            plugin.privateInitialize(service, ctx, app);
            pluginMap.put(service, plugin);
        }
        return plugin;
    }

    public synchronized void onDestroy() {
        for (CordovaPlugin plugin : pluginMap.values()) {
            plugin.onDestroy();
        }
    }

    /**
     * A plugin that is an AndroidAnnotations bean (@EBean) is made through its generated
     * subclass, getInstance_(Context), so that its injected fields are set; any other plugin
     * through its no-argument constructor.
     */
    private CordovaPlugin instantiate(String className) throws Exception {
        Class<?> generated = null;
        try {
            generated = Class.forName(className + "_");
        } catch (ClassNotFoundException e) {
            // not a bean
        }
        if (generated != null && CordovaPlugin.class.isAssignableFrom(generated)) {
            Method factory = generated.getMethod("getInstance_", Context.class);
            return (CordovaPlugin) factory.invoke(null, ctx.getActivity());
        }
        return (CordovaPlugin) Class.forName(className).newInstance();
    }

    public void exec(String service, String action, String callbackId, String rawArgs) {
        CordovaPlugin plugin = getPlugin(service);
        CallbackContext callbackContext = new CallbackContext(callbackId, app);
        if (plugin == null) {
            Log.d(TAG, "exec() call to unknown plugin: " + service);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            return;
        }
        try {
            boolean wasValidAction = plugin.execute(action, rawArgs, callbackContext);
            if (!wasValidAction) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            Log.e(TAG, "Uncaught exception from plugin", e);
            callbackContext.error(e.getMessage());
        }
    }
}
