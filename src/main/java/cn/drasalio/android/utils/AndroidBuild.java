package cn.drasalio.android.utils;

import android.os.Build;

/**
 * Facts about the Android build the app runs on.
 */
public final class AndroidBuild {

    private AndroidBuild() {
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }
}
