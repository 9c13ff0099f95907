package com.branoro.cloud.note.camera;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads the EXIF data of pictures.
 */
public class PhotoUtil {

    /**
     * @return the picture's EXIF data; empty (no attributes) when the file can't be read
     */
    public static ExifInterface getExif(String path) {
        try {
            if (path != null) {
                return new ExifInterface(path);
            }
        } catch (IOException e) {
            // fall through to an empty one
        }
        try {
            return new ExifInterface(new ByteArrayInputStream(new byte[0]));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return how many degrees (0, 90, 180, 270) the JPEG's EXIF says to turn it
     */
    public static int getOrientation(byte[] jpeg) {
        int orientation;
        try {
            orientation = new ExifInterface(new ByteArrayInputStream(jpeg))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return 0;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
