package com.branoro.common.util;

import android.content.Context;

import java.io.File;
import java.text.DecimalFormat;

/**
 * File system helpers.
 */
public class FileUtil {

    /**
     * Size in B, KB, MB or GB, e.g. 1536 gives "1.50KB".
     */
    public static String convertFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void deleteFile(String path) {
        deleteFile(path, true);
    }

    /**
     * Deletes what the folder holds, and the folder itself when deleteSelf is set.
     */
    public static void deleteFile(String path, boolean deleteSelf) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child.getPath(), true);
                }
            }
        }
        if (deleteSelf && file.exists()) {
            file.delete();
        }
    }

    /**
     * Total size in bytes of the file, or of everything in the folder.
     */
    public static long getAllSize(String path) {
        if (path == null) {
            return 0;
        }
        return getSize(new File(path));
    }

    private static long getSize(File file) {
        if (!file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    /**
     * The app's cache folder, on external storage when there is one.
     */
    public static String getCahcePath(Context context) {
        File dir = null;
        if (StorageUtils.isSDCardPresent()) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getPath();
    }

    /**
     * The extension after the last dot, without the dot; "" when there is none.
     */
    public static String getExtName(String fileName) {
        if (fileName == null) {
            return "";
        }
        int index = fileName.lastIndexOf('.');
        return index >= 0 && index < fileName.length() - 1 ? fileName.substring(index + 1) : "";
    }

    public static boolean isExist(String path) {
        return path != null && new File(path).exists();
    }
}
