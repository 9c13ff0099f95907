package cn.drasalio.android.utils;

import android.os.Environment;

/**
 * The shared external storage (SD card).
 */
public final class SDCardUtil {

    private SDCardUtil() {
    }

    public static boolean isSDCardReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getSdDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
