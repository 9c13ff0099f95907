/*
 * Stand-in for DroidPlugin (com.morgoo.droidplugin), a plugin host that runs APKs inside the app
 * by hooking the Android framework; it is not served, and its hooks cannot work on the JVM.
 * Called members only. Hands the application context to the PluginManager; there
 * are no framework hooks to install.
 */
package com.morgoo.droidplugin;

import android.content.Context;

import com.morgoo.droidplugin.pm.PluginManager;

public class PluginHelper {

    private static final PluginHelper sInstance = new PluginHelper();

    private PluginHelper() {
    }

    public static PluginHelper getInstance() {
        return sInstance;
    }

    public void applicationAttachBaseContext(Context baseContext) {
    }

    public void applicationOnCreate(Context baseContext) {
        PluginManager.getInstance().init(baseContext);
    }
}
