/*
 * Keeps one low-priority handler thread for database work, replacing it with a new one when the
 * previous thread has died.
 */
package com.branoro.cloud.android.task;

import android.os.HandlerThread;

public class DBThread extends HandlerThread {

    private DBThread() {
        super("SCFile DB Handle Thread", Thread.MIN_PRIORITY);
    }

    private static DBThread sInstance;

    public static DBThread startThread() {
        if (sInstance == null || !sInstance.isAlive()) {
            sInstance = new DBThread();
        }
        if (!sInstance.isAlive()) {
            sInstance.start();
        }
        return sInstance;
    }
}
