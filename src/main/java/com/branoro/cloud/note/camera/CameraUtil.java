package com.branoro.cloud.note.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.view.OrientationEventListener;
import android.view.Surface;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Camera helpers of the photo note: picture names, and the rotations between the sensor, the
 * screen and how the device is held.
 */
public class CameraUtil {

    /** Degrees the device must turn past a quadrant's edge before the orientation snaps over. */
    private static final int ORIENTATION_HYSTERESIS = 5;

    private static SimpleDateFormat sJpegNameFormat;
    private static long sLastJpegDate;
    private static int sSameSecondCount;

    /**
     * Sets up the picture names ("IMG_20160504_130702") in the device's locale.
     */
    public static synchronized void initialize(Context context) {
        sJpegNameFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss",
                context.getResources().getConfiguration().locale);
    }

    /**
     * @return the picture name for that time; pictures taken in the same second get "_1", "_2"...
     */
    public static synchronized String createJpegName(long dateTaken) {
        if (sJpegNameFormat == null) {
            sJpegNameFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        }
        long second = dateTaken / 1000;
        String name = sJpegNameFormat.format(new Date(dateTaken));
        if (second == sLastJpegDate) {
            sSameSecondCount++;
            return name + "_" + sSameSecondCount;
        }
        sLastJpegDate = second;
        sSameSecondCount = 0;
        return name;
    }

    /**
     * @return how far (0, 90, 180, 270) the screen content is turned from the device's natural
     *         orientation
     */
    public static int getDisplayRotation(Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Turns the preview so it shows upright on the screen.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = getDisplayRotation(activity);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // the front camera's preview is mirrored
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * Snaps the sensor's orientation to 0, 90, 180 or 270, keeping the last one until the device
     * has turned clearly past it.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            dist = Math.min(dist, 360 - dist);
            changeOrientation = dist >= 45 + ORIENTATION_HYSTERESIS;
        }
        if (changeOrientation) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    /**
     * @param orientation how the device is held (degrees clockwise, multiple of 90)
     * @return the rotation to write into the picture so it shows upright
     */
    public static int getJpegRotation(Camera.CameraInfo info, int orientation) {
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - orientation + 360) % 360;
        }
        return (info.orientation + orientation) % 360;
    }

    /**
     * For a device without camera info: its one (back) camera is taken to sit at 90 degrees, as
     * on phones.
     */
    public static int getJpegRotation(int orientation) {
        return (90 + orientation) % 360;
    }

    /**
     * Writes where and when the picture is taken into it, or clears that when the place is not
     * known.
     */
    public static void setGpsParameters(Camera.Parameters parameters, Location loc) {
        parameters.removeGpsData();
        if (loc == null) {
            return;
        }
        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        if (lat == 0 && lon == 0) {
            return;
        }
        parameters.setGpsLatitude(lat);
        parameters.setGpsLongitude(lon);
        parameters.setGpsProcessingMethod(loc.getProvider() != null ? loc.getProvider().toUpperCase() : "GPS");
        parameters.setGpsAltitude(loc.hasAltitude() ? loc.getAltitude() : 0);
        if (loc.getTime() != 0) {
            parameters.setGpsTimestamp(loc.getTime() / 1000);
        }
    }
}
