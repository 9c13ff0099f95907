package com.branoro.tool;

import android.view.View;

/**
 * Callback that hands over an item of type T together with a View.
 */
public interface SelectAble<T> {

    void onSelect(T t, View view);
}
