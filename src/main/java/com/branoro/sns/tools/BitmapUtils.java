package com.branoro.sns.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

/**
 * Pictures of a coworker post, made small enough to upload.
 */
public class BitmapUtils {

    /**
     * Decodes the picture file sampled down (by powers of two) until it is no larger than the
     * screen, at least 480 x 800; null when the file cannot be decoded.
     */
    public static Bitmap getSmallBitmap(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int reqWidth = Math.max(metrics.widthPixels, 480);
        int reqHeight = Math.max(metrics.heightPixels, 800);
        int inSampleSize = 1;
        while (options.outWidth / inSampleSize > reqWidth || options.outHeight / inSampleSize > reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
