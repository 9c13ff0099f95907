/*
 * Reads screen size and density from the context's DisplayMetrics, so the values follow the
 * current configuration.
 */
package com.branoro.common.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes and density conversion.
 */
public class ScreenUtil {

    public static int dip2px(Context context, float dip) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 5dp at density 1.5 is 7.5, plus
        // 0.5 gives 8.
        return (int) (dip * scale + 0.5f);
    }

    public static int getDisplayWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }
}
