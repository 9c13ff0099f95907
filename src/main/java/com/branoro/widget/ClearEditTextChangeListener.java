package com.branoro.widget;

import android.view.View;

public interface ClearEditTextChangeListener {
    /**
     * Called with the view and whether that view now holds focus.
     */
    void change(View view, boolean focus);
}
