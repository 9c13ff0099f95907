/*
 * Stand-in for DroidPlugin (com.morgoo.droidplugin), a plugin host that runs APKs inside the app
 * by hooking the Android framework; it is not served, and its hooks cannot work on the JVM.
 * Called members only. The list of plugin APKs installed in this process: install
 * reads the APK's package with the platform PackageManager and records it (an installed package
 * only with the replace flag), delete forgets it.
 * The plugins' code is not run.
 */
package com.morgoo.droidplugin.pm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import com.morgoo.helper.compat.PackageManagerCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginManager {

    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_FAILED_ALREADY_EXISTS = -1;
    public static final int INSTALL_FAILED_INVALID_APK = -2;
    public static final int DELETE_SUCCEEDED = 1;
    public static final int DELETE_FAILED_INTERNAL_ERROR = -1;

    private static final PluginManager sInstance = new PluginManager();

    private Context mHostContext;
    private final Map<String, PackageInfo> mInstalled = new LinkedHashMap<String, PackageInfo>();

    private PluginManager() {
    }

    public static PluginManager getInstance() {
        return sInstance;
    }

    public void init(Context hostContext) {
        mHostContext = hostContext.getApplicationContext() != null ? hostContext.getApplicationContext() : hostContext;
    }

    public synchronized int installPackage(String filepath, int flags) throws RemoteException {
        if (mHostContext == null) {
            throw new RemoteException("plugin manager not initialised");
        }
        PackageInfo info = mHostContext.getPackageManager().getPackageArchiveInfo(filepath, 0);
        if (info == null || info.packageName == null) {
            return INSTALL_FAILED_INVALID_APK;
        }
        if (mInstalled.containsKey(info.packageName) && (flags & PackageManagerCompat.INSTALL_REPLACE_EXISTING) == 0) {
            return INSTALL_FAILED_ALREADY_EXISTS;
        }
        mInstalled.put(info.packageName, info);
        return INSTALL_SUCCEEDED;
    }

    public synchronized int deletePackage(String packageName, int flags) throws RemoteException {
        return mInstalled.remove(packageName) != null ? DELETE_SUCCEEDED : DELETE_FAILED_INTERNAL_ERROR;
    }

    public synchronized List<PackageInfo> getInstalledPackages(int flags) throws RemoteException {
        return new ArrayList<PackageInfo>(mInstalled.values());
    }
}
