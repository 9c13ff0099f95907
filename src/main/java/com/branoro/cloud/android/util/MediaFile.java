/*
 * Maps a file name's extension, ignoring case, to a numeric type and a MIME type through a static
 * table filled once at class load. Type numbers fall in bands: audio 1 to 19, video 21 to 39,
 * image 41 to 59, documents from 61. The is*FileType checks test only those bands, so callers take
 * fileType from getFileType and pass it in. An extension not in the table gives null.
 */
package com.branoro.cloud.android.util;

import java.util.HashMap;
import java.util.Locale;

/**
 * The media kind and MIME type of a file, told by its extension.
 */
public class MediaFile {

    /**
     * The bands leave gaps (20, 40, 60) between kinds; a new type's number must stay inside its
     * kind's band or the range checks put it in the wrong kind.
     */
    private static final int FIRST_AUDIO_FILE_TYPE = 1;
    private static final int LAST_AUDIO_FILE_TYPE = 19;
    private static final int FIRST_VIDEO_FILE_TYPE = 21;
    private static final int LAST_VIDEO_FILE_TYPE = 39;
    private static final int FIRST_IMAGE_FILE_TYPE = 41;
    private static final int LAST_IMAGE_FILE_TYPE = 59;
    /**
     * Documents have only this lower bound; zip (71) and apk (72) are numbered from it.
     */
    private static final int FIRST_DOC_FILE_TYPE = 61;

    public static class MediaFileType {
        public final int fileType;
        public final String mimeType;

        MediaFileType(int fileType, String mimeType) {
            this.fileType = fileType;
            this.mimeType = mimeType;
        }
    }

    /**
     * Keys are lowercase extensions without the dot; getFileType lowercases before lookup, so
     * every key added must be lowercase.
     */
    private static final HashMap<String, MediaFileType> sFileTypeMap = new HashMap<String, MediaFileType>();

    /**
     * A repeated extension replaces the earlier entry, since put overwrites.
     */
    private static void add(String extension, int fileType, String mimeType) {
        sFileTypeMap.put(extension, new MediaFileType(fileType, mimeType));
    }

    static {
        // Extensions can share a type number yet differ in MIME type, e.g. m4a and aac are both 2;
        // the number marks the kind and the MIME string belongs to the extension.
        add("mp3", 1, "audio/mpeg");
        add("m4a", 2, "audio/mp4");
        add("aac", 2, "audio/aac");
        add("wav", 3, "audio/x-wav");
        add("amr", 4, "audio/amr");
        add("awb", 5, "audio/amr-wb");
        add("wma", 6, "audio/x-ms-wma");
        add("ogg", 7, "audio/ogg");
        add("oga", 7, "audio/ogg");
        add("flac", 8, "audio/flac");
        add("mid", 9, "audio/midi");
        add("midi", 9, "audio/midi");

        add("mp4", 21, "video/mp4");
        add("m4v", 21, "video/mp4");
        add("3gp", 22, "video/3gpp");
        add("3gpp", 22, "video/3gpp");
        add("3g2", 23, "video/3gpp2");
        add("wmv", 24, "video/x-ms-wmv");
        add("asf", 25, "video/x-ms-asf");
        add("avi", 26, "video/avi");
        add("mkv", 27, "video/x-matroska");
        add("webm", 28, "video/webm");
        add("mov", 29, "video/quicktime");
        add("flv", 30, "video/x-flv");
        add("rmvb", 31, "video/vnd.rn-realvideo");

        add("jpg", 41, "image/jpeg");
        add("jpeg", 41, "image/jpeg");
        add("gif", 42, "image/gif");
        add("png", 43, "image/png");
        add("bmp", 44, "image/x-ms-bmp");
        add("wbmp", 45, "image/vnd.wap.wbmp");
        add("webp", 46, "image/webp");

        add("txt", 61, "text/plain");
        add("htm", 62, "text/html");
        add("html", 62, "text/html");
        add("pdf", 63, "application/pdf");
        add("doc", 64, "application/msword");
        add("docx", 64, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        add("xls", 65, "application/vnd.ms-excel");
        add("xlsx", 65, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        add("ppt", 66, "application/vnd.ms-powerpoint");
        add("pptx", 66, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        add("wps", 67, "application/wps-office.wps");
        add("et", 67, "application/wps-office.et");
        add("dps", 67, "application/wps-office.dps");
        add("zip", FIRST_DOC_FILE_TYPE + 10, "application/zip");
        add("apk", FIRST_DOC_FILE_TYPE + 11, "application/vnd.android.package-archive");
    }

    /**
     * @return the type of the file name or path, or null for an unknown extension
     */
    public static MediaFileType getFileType(String path) {
        // Only the text after the last dot counts: "a.tar.gz" looks up "gz", a trailing dot looks
        // up "", and "dir.v2/file" looks up "v2/file"; the last two give null.
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // Locale.US keeps lowercasing the same on every device, so "JPG" always becomes "jpg".
        return sFileTypeMap.get(path.substring(dot + 1).toLowerCase(Locale.US));
    }

    public static boolean isAudioFileType(int fileType) {
        // mp3's 1 passes here; mp4's 21 fails here and passes isVideoFileType.
        return fileType >= FIRST_AUDIO_FILE_TYPE && fileType <= LAST_AUDIO_FILE_TYPE;
    }

    public static boolean isVideoFileType(int fileType) {
        return fileType >= FIRST_VIDEO_FILE_TYPE && fileType <= LAST_VIDEO_FILE_TYPE;
    }

    public static boolean isImageFileType(int fileType) {
        return fileType >= FIRST_IMAGE_FILE_TYPE && fileType <= LAST_IMAGE_FILE_TYPE;
    }
}
