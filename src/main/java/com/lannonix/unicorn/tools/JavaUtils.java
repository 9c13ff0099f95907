/*
 * Small helpers that accept null: one copies a collection into a fresh ArrayList, and the others
 * parse numbers with a caller-chosen fallback.
 */
package com.lannonix.unicorn.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JavaUtils {

    /**
     * @return a new list with the collection's elements, an empty list for null.
     */
    public static <T> List<T> collectionToList(Collection<T> collection) {
        List<T> list = new ArrayList<T>();
        if (collection != null) {
            list.addAll(collection);
        }
        return list;
    }

    public static long parseLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // Whitespace is trimmed first, so " 42 " parses as 42. Empty or non-numeric text falls
            // back to the default.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // Values outside int range, such as "3000000000", throw NumberFormatException and so
            // return the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
