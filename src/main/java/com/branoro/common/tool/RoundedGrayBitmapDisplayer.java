package com.branoro.common.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows a head image with rounded corners, in grey when its owner is offline.
 */
public class RoundedGrayBitmapDisplayer implements BitmapDisplayer {

    private final int cornerRadius;
    private final boolean online;

    public RoundedGrayBitmapDisplayer(int cornerRadiusPixels, boolean online) {
        this.cornerRadius = cornerRadiusPixels;
        this.online = online;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        Bitmap shown = online ? bitmap : toGray(bitmap);
        imageAware.setImageDrawable(new RoundedBitmapDisplayer.RoundedDrawable(shown, cornerRadius, 0));
    }

    private static Bitmap toGray(Bitmap bitmap) {
        Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(bitmap, 0, 0, paint);
        return gray;
    }
}
