package com.branoro.cloud.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.drasalio.android.utils.SDCardUtil;

import java.io.File;

/**
 * Where the cloud module keeps files on the SD card: a root folder for the app with one folder per
 * account (downloads, the offline files), a picture cache, a temp folder and named caches such
 * as "PdfCache".
 */
public class PathUtil {

    private static PathUtil sInstance;

    private final String mRoot;

    private PathUtil(Context context) {
        mRoot = SDCardUtil.getSdDirectory() + File.separator + context.getPackageName() + File.separator + "cloud";
    }

    /**
     * Must run once before {@link #getInstance()}.
     */
    public static synchronized void initial(Context context) {
        if (sInstance == null) {
            sInstance = new PathUtil(context.getApplicationContext());
        }
    }

    public static synchronized PathUtil getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("PathUtil.initial has not run");
        }
        return sInstance;
    }

    private static String ensure(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * @return the folder (made if missing) of an account, or of a named cache
     */
    public String getRootPath(String name) {
        return ensure(new File(mRoot, name == null ? "" : name));
    }

    /**
     * @return the folder (made if missing) for an account's picture previews, outside its
     *         offline files
     */
    public String getPicRootPath(String account) {
        return ensure(new File(new File(mRoot, ".pic"), account == null ? "" : account));
    }

    /**
     * @return the folder (made if missing) for an account's temporary copies
     */
    public String getTempRootPath(String account) {
        return ensure(new File(new File(mRoot, ".temp"), account == null ? "" : account));
    }

    /**
     * @return true when the app with this package name is installed
     */
    public static boolean checkPackage(Context context, String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return false;
        }
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
