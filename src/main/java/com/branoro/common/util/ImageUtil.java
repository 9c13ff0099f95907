package com.branoro.common.util;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public class ImageUtil {

    /**
     * The bitmap scaled to the given size; null stays null.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
