/*
 * Compares each accelerometer reading with the one before it. It reports a shake when the summed
 * absolute change on the three axes exceeds 15 and more than a second has passed since the last
 * report. After start, or after stop, the first reading only becomes the reference. start
 * registers this object with the sensor manager and stop unregisters it. destroy also drops the
 * listener and the manager, so later start calls return at once.
 */
package com.branoro.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer between start and stop and reports a shake: a strong change of
 * acceleration, at most once per second.
 */
public class ShakeDetector implements SensorEventListener {

    public interface OnShakeListener {
        void OnShake();
    }

    private static final float SHAKE_THRESHOLD = 15f;
    private static final long SHAKE_INTERVAL = 1000;

    private SensorManager mSensorManager;
    private OnShakeListener mOnShakeListener;
    private float mLastX, mLastY, mLastZ;
    private boolean mHasLast;
    private long mLastShakeTime;

    public ShakeDetector(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mOnShakeListener = listener;
    }

    public void start() {
        if (mSensorManager == null) {
            return;
        }
        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        // Clearing the reference means the first reading after a restart is compared with nothing,
        // so the pause cannot count as one large change.
        mHasLast = false;
    }

    public void destroy() {
        stop();
        mOnShakeListener = null;
        mSensorManager = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        if (mHasLast) {
            // Example: readings (0, 9.8, 0) then (10, 2, 3) give 10 + 7.8 + 3 = 20.8, above the
            // threshold.
            float delta = Math.abs(x - mLastX) + Math.abs(y - mLastY) + Math.abs(z - mLastZ);
            long now = System.currentTimeMillis();
            if (delta > SHAKE_THRESHOLD && now - mLastShakeTime > SHAKE_INTERVAL) {
                mLastShakeTime = now;
                if (mOnShakeListener != null) {
                    mOnShakeListener.OnShake();
                }
            }
        }
        mLastX = x;
        mLastY = y;
        mLastZ = z;
        mHasLast = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
