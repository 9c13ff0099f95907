package com.branoro.activity;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.branoro.common.log.FxLog;

/**
 * The camera of the face screens: the front camera (else the first one) previewing upright into
 * the screen's surface.
 */
class FaceCamera {

    /**
     * The opened camera, or null when there is none or it cannot be had.
     */
    static Camera open(SurfaceHolder holder) {
        Camera camera = null;
        try {
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    id = i;
                    break;
                }
            }
            camera = Camera.open(id);
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            release(camera);
            camera = null;
        }
        return camera;
    }

    static void release(Camera camera) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
    }
}
