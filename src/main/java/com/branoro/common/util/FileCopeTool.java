package com.branoro.common.util;

import android.content.Context;

import com.branoro.common.config.URL;
import com.branoro.common.log.FxLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Copies assets and files, and removes folders.
 */
public class FileCopeTool {

    /**
     * Copies an asset to the path, creating its folder; false when the copy failed.
     */
    public static boolean CopyAssetsFile(Context context, String assetPath, String destPath) {
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            File dest = new File(destPath);
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            write(in, dest);
            return true;
        } catch (IOException e) {
            FxLog.e(e.getMessage());
            return false;
        } finally {
            close(in);
        }
    }

    public static void copyFile(File src, File dest) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            write(in, dest);
        } finally {
            close(in);
        }
    }

    /**
     * Gives the module's own cordova.js files the app's www/cordova.js, so a module under
     * debugging runs against the bridge this app carries.
     */
    public static void copyFile(String identifier) {
        File src = new File(URL.PACKAGEPATH + "/www", "cordova.js");
        if (!src.exists()) {
            return;
        }
        List<File> files = CordovaJsFillter.getCordovaJsFile(new File(URL.getModulePath(identifier)));
        for (File file : files) {
            try {
                copyFile(src, file);
            } catch (IOException e) {
                FxLog.e(e.getMessage());
            }
        }
    }

    public static boolean isfileExist(String dir, String name) {
        return new File(dir, name).exists();
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static void delFolder(String path) {
        FileUtil.deleteFile(path, true);
    }

    private static void write(InputStream in, File dest) throws IOException {
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
