/*
 * Process-wide loader for a shared file's preview image. loadImage builds the address from
 * shareId, fid, width and height query parameters; a pool of two threads then downloads and
 * decodes it. The result is posted to the main looper, so the listener always runs on the UI
 * thread. Any failure (a bad status, a network error or undecodable data) reaches the listener as
 * onError.
 */
package com.branoro.cloud.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.drasalio.android.log.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the preview image of a shared file from the share server's thumbnail address
 * (GET url?shareId=&fid=&width=&height=) off the UI thread; the listener hears on the UI thread.
 */
public class ImagePreviewLoader {
    private static final String TAG = "ImagePreviewLoader";
    /**
     * 30 seconds, applied to both connecting and reading.
     */
    private static final int TIMEOUT = 30 * 1000;

    /**
     * Created lazily under the class lock by getInstance and kept for the life of the process.
     */
    private static ImagePreviewLoader sInstance;

    public interface OnImageLoadListener {
        void onCompleted(Bitmap bitmap);

        void onError();
    }

    /**
     * At most two downloads run at once; further ones wait in the pool's queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ImagePreviewLoader() {
    }

    public static synchronized ImagePreviewLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ImagePreviewLoader();
        }
        return sInstance;
    }

    public void loadImage(String url, String shareId, String fid, int width, int height,
            final OnImageLoadListener listener) {
        // appendQueryParameter encodes each value and keeps any query the url already has, e.g.
        // width 200 adds "width=200".
        final String address = Uri.parse(url).buildUpon()
                .appendQueryParameter("shareId", shareId)
                .appendQueryParameter("fid", fid)
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build().toString();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread; fetch returns null instead of throwing, so the post to
                // the main thread always happens.
                final Bitmap bitmap = fetch(address);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            listener.onCompleted(bitmap);
                        } else {
                            listener.onError();
                        }
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status other than 200 yields null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for data it can't decode, which the listener sees as
                // onError.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "Load " + address + " failed", e);
            return null;
        } finally {
            if (connection != null) {
                // Disconnecting in finally frees the connection on every path, including the early
                // return.
                connection.disconnect();
            }
        }
    }
}
