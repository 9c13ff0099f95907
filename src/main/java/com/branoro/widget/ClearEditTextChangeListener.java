package com.branoro.widget;

import android.view.View;

public interface ClearEditTextChangeListener {
    /**
     * Called with the view and whether its clear icon now shows.
     */
    void change(View view, boolean clearIconShown);
}
