/*
 * Decodes a stream into a Bitmap through BitmapFactory with no options; data that cannot be
 * decoded gives null.
 */
package com.lannonix.unicorn.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * 图片工具
 */
public class BitmapUtils {

    public static Bitmap loadBitmap(InputStream inputStream) {
        return BitmapFactory.decodeStream(inputStream);
    }
}
