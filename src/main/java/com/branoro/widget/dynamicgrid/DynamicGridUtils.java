package com.branoro.widget.dynamicgrid;

import java.util.List;

public class DynamicGridUtils {

    /**
     * Moves the element at indexFrom to indexTo; the elements between shift by one.
     */
    public static <T> void reorder(List<T> list, int indexFrom, int indexTo) {
        T obj = list.remove(indexFrom);
        list.add(indexTo, obj);
    }
}
