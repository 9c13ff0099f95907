/*
 * Rewrites a plain http URL prefix to https.
 */
package com.branoro.cloud.android.util;

public class HttpUtil {
    /**
     * Method to convert http to https
     */
    public static String changToHttps(String str) {
        if (str.isEmpty()) {
            str = "";
        } else if (str.startsWith("http") && !str.startsWith("https")) {
            str = "https" + str.substring(4);
        }
        return str;
    }
}
