/*
 * Base for modules of DrasalioService that answer the IDrasalioService hooks; every hook here is
 * an empty default, and the size and keep-service queries return 0. A module may own a private
 * SharedPreferences file, chosen by a non-empty name. It may also own a background HandlerThread
 * whose Handler comes from generateHandler, and onDestroy stops that thread.
 */
package com.branoro.cloud.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.branoro.cloud.android.task.AbsScSyncTask;
import com.branoro.cloud.client.DrasalioLilacAPI;

import java.util.Set;

public abstract class AbsSubService implements IDrasalioService {
    protected SharedPreferences mPreferences;
    public final DrasalioService mService;
    protected HandlerThread mHandlerThread;
    protected Handler mHandler;
    protected final ContentResolver mResolver;

    protected AbsSubService(DrasalioService service, String preferenceName, boolean needInitHandler) {
        mService = service;
        mResolver = service.getContentResolver();
        // A null or empty name leaves mPreferences null.
        if (!TextUtils.isEmpty(preferenceName)) {
            mPreferences = service.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        } else {
            mPreferences = null;
        }

        // generateHandler runs inside this constructor, before subclass field initializers, so it
        // must not rely on subclass fields; the base version throws, so passing true requires an
        // override.
        if (needInitHandler) {
            mHandlerThread = new HandlerThread("Service-" + getClass().getSimpleName());
            mHandlerThread.start();
            mHandler = generateHandler(mHandlerThread.getLooper());
        }
    }

    public void taskComplete(AbsScSyncTask task, boolean success) {

    }

    protected Handler generateHandler(final Looper l) {
        throw new UnsupportedOperationException(
                "Not support generate main handle in this sub service");
    }

    public abstract DrasalioLilacAPI getApi(String account);

    @Override
    public void getNeedHandleAction(Set<String> actions) {

    }

    @Override
    public void onReceiveAction(Intent intent) {

    }

    @Override
    public void onLogined(String account) {

    }

    @Override
    public void onLogout(String account) {

    }

    @Override
    public void onCurrentAccountChanged(String oldAccount, String newAccount) {

    }

    @Override
    public void onDataCleared(String account) {

    }

    @Override
    public void onClearUserData(String account, boolean cacheOnly) {

    }

    @Override
    public long computeUserDataSize(String account) {
        return 0;
    }

    @Override
    public void onNetChanged() {

    }

    @Override
    public long needKeepService() {
        return 0;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        if (mHandlerThread != null) {
            // Looper.quit drops pending messages, and clearing the fields lets a second onDestroy
            // skip this block.
            mHandler = null;
            mHandlerThread.getLooper().quit();
            mHandlerThread = null;
        }
    }
}
