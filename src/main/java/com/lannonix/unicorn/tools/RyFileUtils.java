/*
 * Maps file names to MIME types, closes streams without throwing and formats byte counts for
 * display. The MIME lookup checks a fixed extension table first and only then falls back to
 * URLConnection's built-in guess from the name.
 */
package com.lannonix.unicorn.tools;

import java.io.Closeable;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 文件工具
 */
public class RyFileUtils {
    public static final String MIMETYPE_JPG = "image/jpeg";
    public static final String MIMETYPE_AUDIO_AMR = "audio/amr";

    /**
     * Keys are lower-case extensions without the dot. The static block fills it once, and
     * afterwards it is only read.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("jpg", MIMETYPE_JPG);
        MIME_TYPES.put("jpeg", MIMETYPE_JPG);
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("amr", MIMETYPE_AUDIO_AMR);
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put("zip", "application/zip");
        MIME_TYPES.put("apk", "application/vnd.android.package-archive");
    }

    /**
     * Null is ignored and any exception from close is swallowed, so this can sit in finally blocks
     * for streams that may never have been opened.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * @return the MIME type for the file name's extension, or null when unknown or no extension.
     */
    public static String getMimeType(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // A name with no dot, or with a trailing dot such as "photo.", has no extension to look
        // up.
        if (dot < 0 || dot == fileName.length() - 1) {
            return null;
        }
        // The extension is lower-cased with Locale.US, so "IMG.JPG" maps to image/jpeg whatever
        // the device language.
        String type = MIME_TYPES.get(fileName.substring(dot + 1).toLowerCase(Locale.US));
        if (type == null) {
            // Extensions missing from the table, or names the platform cannot guess, end as null.
            type = URLConnection.guessContentTypeFromName(fileName);
        }
        return type;
    }

    /**
     * 1536 -> "1.5 KB"
     */
    public static String readableFileSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = new String[] {"B", "KB", "MB", "GB", "TB"};
        // The group is the whole power of 1024 at or below the size. For 1536, log base 1024 is
        // about 1.06, so the group is 1 and the unit is KB.
        int group = (int) (Math.log10(size) / Math.log10(1024));
        // Sizes of 1024 TB or more stay in TB instead of indexing past the end of the units array.
        group = Math.min(group, units.length - 1);
        // The pattern shows at most one decimal and groups thousands, using the separators of the
        // default locale.
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }
}
