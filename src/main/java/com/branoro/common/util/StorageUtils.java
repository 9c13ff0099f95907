package com.branoro.common.util;

import android.os.Environment;

/**
 * External storage state and size texts.
 */
public class StorageUtils {

    public static boolean isSDCardPresent() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Size in B, KB or MB, e.g. 2048 gives "2.0KB".
     */
    public static String size(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return String.format("%.1fKB", size / 1024f);
        }
        return String.format("%.1fMB", size / (1024f * 1024f));
    }
}
