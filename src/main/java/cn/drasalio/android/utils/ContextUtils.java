package cn.drasalio.android.utils;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.security.MessageDigest;

/**
 * Facts about the running app, read from the process's Application (the one the framework made),
 * so that code without a Context at hand can use them.
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    private static Application getApplication() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Application) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application in this process yet", e);
        }
    }

    public static String getPackageName() {
        return getApplication().getPackageName();
    }

    /**
     * @return the manifest's versionName, or "" when the package can't be read
     */
    public static String getAppVersionName() {
        Application app = getApplication();
        try {
            String name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * @return the MD5 (hex) of this device's ANDROID_ID
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceIdMD5() {
        String id = Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            id = "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(id.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
