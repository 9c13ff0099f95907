package com.branoro.common.util;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * MIME types for opening files with other apps.
 */
public class FileIntent {

    /**
     * The MIME type for the file's extension, "*&#47;*" when it is unknown.
     */
    public static String getMIMEType(File file) {
        String ext = FileUtil.getExtName(file.getName()).toLowerCase(Locale.ENGLISH);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "*/*";
    }
}
