package com.branoro.cloud.android.util;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.WindowManager;

/**
 * Sizes of the system bars that a translucent window draws under.
 */
public class TranslucentHelper {

    /**
     * @return the height of the navigation bar when the window lays out under it (translucent
     *         navigation), else 0
     */
    public static int getNavigationBarHeight(Activity activity) {
        if (Build.VERSION.SDK_INT < 19) {
            return 0;
        }
        int flags = activity.getWindow().getAttributes().flags;
        if ((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) == 0) {
            return 0;
        }
        Resources res = activity.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
