/*
 * Builds the JSON objects that analytics reports are sent with. getCommon supplies the fields
 * every report shares. The basic report adds screen resolution, brand and network type on top of
 * those fields. The crash report adds only the brand, and the behaviour report adds nothing. Every
 * call builds a new object and stamps it with the current time. A JSONException is printed and
 * swallowed, so a caller always gets an object back, even when some keys are missing.
 */
package com.branoro.mideacountlysdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The device and app fields that every analytics report starts from.
 */
public class DeviceInfo {

    /**
     * Fields of a basic report (login, logout, start-up, install): device, system, screen,
     * network, app and time.
     */
    public static JSONObject getBasicDataJson(Context context) {
        // The common fields come first, and the keys below go into the same object, so a basic
        // report is a superset of the behaviour report.
        JSONObject json = getCommon(context);
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Width, then height, in pixels, joined by "x". A 1080 by 1920 metric gives
            // "1080x1920".
            json.put("device_resolution", dm.widthPixels + "x" + dm.heightPixels);
            json.put("device_brand", Build.BRAND);
            json.put("network_type", getNetworkType(context));
        } catch (JSONException e) {
            // If a put fails, the keys added before it stay, and the partly filled object is still
            // returned.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Fields of a behaviour report (clicks, swipes, H5 actions).
     */
    public static JSONObject getBehaviorData(Context context) {
        // This is a fresh object on each call, so a caller can add its own event keys without
        // touching other reports.
        return getCommon(context);
    }

    /**
     * Fields of a crash report.
     */
    public static JSONObject getCrashData(Context context) {
        // A crash report is the common fields plus the brand. It carries no screen or network
        // data.
        JSONObject json = getCommon(context);
        try {
            json.put("device_brand", Build.BRAND);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static JSONObject getCommon(Context context) {
        // A new object on each call, so reports never share or overwrite each other's keys.
        JSONObject json = new JSONObject();
        try {
            // This is the platform's per-device ANDROID_ID string, read from secure settings.
            json.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            json.put("device_model", Build.MODEL);
            json.put("os", "Android");
            json.put("os_version", Build.VERSION.RELEASE);
            // The name is resolved through resources, so it follows the device's current language
            // if the string is translated.
            json.put("app_name", context.getString(R.string.app_name));
            json.put("app_package", context.getPackageName());
            json.put("app_version", getVersionName(context));
            // The time is formatted when this method runs, as "yyyy-MM-dd HH:mm:ss", in the
            // default time zone. A new formatter is made each time, so no SimpleDateFormat
            // instance is shared between callers.
            json.put("action_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * This method asks the package manager for the running package's info. It returns the
     * versionName, or "" when the lookup throws NameNotFoundException.
     */
    private static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static String getNetworkType(Context context) {
        // The service lookup can return null, so the next line checks it before asking for the
        // active network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // This returns "none" when there is no connectivity service, no active network, or the
        // network is not connected. Otherwise it returns the platform's type name, for example
        // "WIFI" or "MOBILE".
        return info != null && info.isConnected() ? info.getTypeName() : "none";
    }
}
