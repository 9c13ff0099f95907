/*
 * Hands out folders under one root: the app's external files directory, or its internal files
 * directory when the external one is unavailable. The root is worked out again on each call, and
 * missing folders are created on demand.
 */
package com.lannonix.unicorn.storage.impl;

import android.content.Context;
import android.net.Uri;

import com.lannonix.unicorn.storage.interfaces.RyDirectory;
import com.lannonix.unicorn.tools.XMPPUtils;

import java.io.File;
import java.io.IOException;

/**
 * Directories under the external files directory of the app, or the internal one when there is
 * no external storage.
 */
public class RyDirectoryImpl implements RyDirectory {

    private Context context;

    public RyDirectoryImpl(Context context) {
        this.context = context;
    }

    private File getRoot() {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return root;
    }

    /**
     * Returns null only when the folder is missing and mkdirs fails. An existing folder is
     * returned as it is.
     */
    private File ensure(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    @Override
    public File getCacheDir() {
        return ensure(new File(getRoot(), "cache"));
    }

    @Override
    public File newTempFile() {
        // When the temp folder cannot be created, the file goes to the app's cache directory
        // instead.
        File dir = ensure(new File(getRoot(), "temp"));
        if (dir == null) {
            dir = context.getCacheDir();
        }
        try {
            return File.createTempFile("ry_", ".tmp", dir);
        } catch (IOException e) {
            // The fallback name comes from System.nanoTime, so it differs from names handed out
            // earlier.
            return new File(dir, "ry" + System.nanoTime() + ".tmp");
        }
    }

    @Override
    public File getUserRoot(String jid) {
        // The resource is stripped and the bare jid URI-encoded, so bob@host/android and
        // bob@host/pc share users/bob%40host.
        File dir = new File(new File(getRoot(), "users"), Uri.encode(XMPPUtils.parseBareAddress(jid)));
        ensure(dir);
        return dir;
    }
}
