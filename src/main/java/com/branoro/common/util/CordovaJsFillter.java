package com.branoro.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the cordova.js files of the H5 bundles.
 */
public class CordovaJsFillter {

    /**
     * Every file named cordova.js in the folder and its subfolders.
     */
    public static List<File> getCordovaJsFile(File dir) {
        List<File> files = new ArrayList<>();
        collect(dir, files);
        return files;
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else if ("cordova.js".equals(child.getName())) {
                files.add(child);
            }
        }
    }
}
