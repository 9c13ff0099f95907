/*
 * Stand-in for the Telbevo voice/face verification SDK (com.telbevo.sdk), a vendor SDK that is
 * not served and whose verification service cannot be reached here. Called members only. Keeps the app key and id the app registers; no caller
 * registers a result handler, so getHandler() answers null.
 */
package com.telbevo.sdk.ui;

import android.content.Context;
import android.os.Handler;

public class TelbevoUISDK {

    private static String sAppKey;
    private static String sAppId;

    private TelbevoUISDK() {
    }

    public static void setAppInfo(Context context, String appKey, String appId) {
        sAppKey = appKey;
        sAppId = appId;
    }

    public static Handler getHandler() {
        return null;
    }
}
