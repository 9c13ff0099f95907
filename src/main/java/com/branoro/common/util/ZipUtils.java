/*
 * Unpacks a zip archive entry by entry into a target folder, streaming each file through one
 * shared buffer. Any entry whose resolved path falls outside that folder is refused.
 */
package com.branoro.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip archives.
 */
public class ZipUtils {

    public static void unZipFile(String zipPath, String destDir) throws IOException {
        unZipFile(new File(zipPath), new File(destDir));
    }

    /**
     * Unpacks every entry into the folder, keeping the archive's folder structure.
     */
    public static void unZipFile(File zipFile, File destDir) throws IOException {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                String destPath = destDir.getCanonicalPath();
                String outPath = out.getCanonicalPath();
                // Canonical paths resolve .. and links, and adding a separator makes /data/out2
                // fail against /data/out. Throwing stops the whole unpack and leaves the entries
                // already written in place.
                if (!outPath.equals(destPath) && !outPath.startsWith(destPath.endsWith(File.separator) ? destPath : destPath + File.separator)) {
                    throw new IOException("Zip entry is outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are made here because an archive need not list directory
                    // entries before their files.
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    try {
                        int len;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // each file gets only its own bytes.
                        while ((len = zis.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                        }
                    } finally {
                        os.close();
                    }
                }
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
    }
}
