package cn.drasalio.android.utils;

import android.content.Context;

import java.io.File;

/**
 * The app's folders on external storage. Each method returns null when external storage can't be
 * used; callers then fall back to internal storage.
 */
public final class CacheUtils {

    private CacheUtils() {
    }

    /**
     * @param create make the folder when it does not exist yet
     */
    public static File getExternalCacheDir(Context context, boolean create) {
        return prepare(context.getExternalCacheDir(), create);
    }

    /**
     * The app's own files folder on external storage.
     *
     * @param create make the folder when it does not exist yet
     */
    public static File getExternalDataDir(Context context, boolean create) {
        return prepare(context.getExternalFilesDir(null), create);
    }

    private static File prepare(File dir, boolean create) {
        if (dir != null && create && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
