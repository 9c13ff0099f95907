package cn.drasalio.android.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * File name parts and the MIME types that count as documents.
 */
public final class FileNameUtil {

    /** MIME types of documents (text, PDF, Office and WPS files). */
    public static final Set<String> sDocMimeTypesSet = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "text/plain",
            "text/html",
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/wps-office.wps",
            "application/wps-office.et",
            "application/wps-office.dps")));

    private FileNameUtil() {
    }

    /**
     * @return the text after the last dot of the name (not of a folder in a path), or "" when
     *         there is none
     */
    public static String getExtFromFilename(String filename) {
        int dot = filename.lastIndexOf('.');
        int slash = filename.lastIndexOf('/');
        if (dot < 0 || dot < slash) {
            return "";
        }
        return filename.substring(dot + 1);
    }

    /**
     * @return the name without its extension and without any folder part
     */
    public static String getNameFromFilename(String filename) {
        int slash = filename.lastIndexOf('/');
        String name = slash >= 0 ? filename.substring(slash + 1) : filename;
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
