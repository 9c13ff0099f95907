package com.branoro.common.util;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * String formatting helpers.
 */
public class StringUtil {

    /**
     * Amount with two decimals, e.g. 3 gives "3.00".
     */
    public static String formatDecimal(double value) {
        return new DecimalFormat("0.00").format(value);
    }

    /**
     * Index letter of a sort key: its first letter in upper case, or "#" for anything else.
     */
    public static String getLetter(String letters) {
        if (TextUtils.isEmpty(letters)) {
            return "#";
        }
        String letter = letters.substring(0, 1).toUpperCase(Locale.ENGLISH);
        return letter.matches("[A-Z]") ? letter : "#";
    }

    /**
     * Joins the items with the separator, e.g. {"a","b"} and ',' give "a,b".
     */
    public static String listToString(String[] list, char separator) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(list[i]);
            }
        }
        return sb.toString();
    }

    /**
     * A duration in milliseconds as days, hours, minutes and seconds, leaving out leading zero
     * units, e.g. 3723000 gives "1h 2m 3s".
     */
    public static String formatDuring(long mss) {
        long days = mss / (1000 * 60 * 60 * 24);
        long hours = (mss % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
        long minutes = (mss % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (mss % (1000 * 60)) / 1000;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("d ");
        }
        if (days > 0 || hours > 0) {
            sb.append(hours).append("h ");
        }
        if (days > 0 || hours > 0 || minutes > 0) {
            sb.append(minutes).append("m ");
        }
        sb.append(seconds).append("s");
        return sb.toString();
    }
}
