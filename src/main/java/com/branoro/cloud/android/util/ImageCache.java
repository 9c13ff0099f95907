/*
 * Serves thumbnail drawables keyed by file id and size. fetchDrawable looks in an in-memory LRU
 * keyed by id, size and scale type, then asks the thumb service for a saved file path and decodes
 * it. getDrawable tries that first; when nothing exists yet, it records the listener in mPending
 * and asks the service to load the thumbnail, passing the key in an extra bundle. The receiver
 * takes the key back out of the loaded broadcast, removes that key's listeners and tells each one
 * the path. mPending is shared between callers and the receiver, so every access holds its lock;
 * release unregisters the receiver.
 */
package com.branoro.cloud.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.drasalio.android.log.Log;

import com.branoro.cloud.android.DrasalioService;
import com.branoro.cloud.android.thumb.IThumbService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Thumbnails of cloud files for the lists: kept in memory, read from the thumbnail files the
 * thumbnail service saved, and fetched through that service when there is none yet (the service
 * broadcasts when it has one).
 */
public class ImageCache {
    private static final String TAG = "ImageCache";
    /**
     * Sent to the service inside the loadThumb extra bundle and read back from the broadcast's
     * "extra_extra" bundle; it is how a broadcast finds its waiting listeners.
     */
    private static final String EXTRA_CACHE_KEY = "image_cache_key";

    public interface OnLoadedListener {
        /**
         * @param imageUrl the key of the thumbnail (fid-width-height)
         * @param mImagePath the thumbnail file, when it was loaded
         */
        void onLoaded(String imageUrl, String mImagePath, boolean isSuccess);
    }

    private final Context mContext;
    private final IThumbService mThumbService;
    private final LruCache<String, Bitmap> mMemoryCache;
    /**
     * One list per key without scale type, so concurrent requests for the same thumbnail share a
     * single service call.
     */
    private final HashMap<String, List<OnLoadedListener>> mPending = new HashMap<String, List<OnLoadedListener>>();

    private final BroadcastReceiver mLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extra = intent.getBundleExtra("extra_extra");
            String key = extra != null ? extra.getString(EXTRA_CACHE_KEY) : null;
            if (key == null) {
                return;
            }
            List<OnLoadedListener> listeners;
            synchronized (mPending) {
                // Removing under the lock hands the list to this broadcast alone, so a later
                // request for the same key starts a new load. Listeners run outside the lock, so
                // they may call getDrawable again.
                listeners = mPending.remove(key);
            }
            String path = intent.getStringExtra("extra_dest");
            // An empty or missing path counts as failure; listeners still hear, with success
            // false.
            boolean success = !TextUtils.isEmpty(path);
            if (listeners != null) {
                for (OnLoadedListener listener : listeners) {
                    if (listener != null) {
                        listener.onLoaded(key, path, success);
                    }
                }
            }
        }
    };

    public ImageCache(Context context, IThumbService thumbService) {
        mContext = context;
        mThumbService = thumbService;
        // The budget is one eighth of the heap in KB, e.g. a 64 MB heap gives 8192; sizeOf also
        // counts KB so the units match.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // A 100x100 ARGB_8888 bitmap has 400-byte rows, so it counts 40000 / 1024 = 39 KB,
                // rounded down.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
        mContext.registerReceiver(mLoadedReceiver, new IntentFilter(DrasalioService.ACTION_THUMB_LOADED));
    }

    private static String key(long fid, int width, int height) {
        // fid 42 at 96x96 gives "42-96-96".
        return fid + "-" + width + "-" + height;
    }

    /**
     * @return the thumbnail when it is in memory or on disk; otherwise null, and the thumbnail is
     *         fetched: the listener hears when it is there
     */
    public Drawable getDrawable(long gid, long fid, OnLoadedListener listener, int width, int height,
            ImageView.ScaleType scaleType) {
        Drawable drawable = fetchDrawable(fid, width, height, scaleType);
        if (drawable != null) {
            return drawable;
        }
        String key = key(fid, width, height);
        boolean request;
        synchronized (mPending) {
            List<OnLoadedListener> listeners = mPending.get(key);
            // Only the first caller for a key sends a request; later ones join the list, and the
            // contains check keeps one listener from hearing twice.
            request = listeners == null;
            if (request) {
                listeners = new ArrayList<OnLoadedListener>();
                mPending.put(key, listeners);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        if (request) {
            Bundle extra = new Bundle();
            extra.putString(EXTRA_CACHE_KEY, key);
            try {
                mThumbService.loadThumb(gid, fid, null, width, height, extra, true);
            } catch (RemoteException e) {
                Log.w(TAG, e);
                // On a failed call the entry is dropped so the next getDrawable retries; listeners
                // already queued hear nothing.
                synchronized (mPending) {
                    mPending.remove(key);
                }
            }
        }
        return null;
    }

    /**
     * @return the thumbnail from memory or from its file, or null; never fetches
     */
    public Drawable fetchDrawable(long fid, int width, int height, ImageView.ScaleType scaleType) {
        // The scale type is part of the memory key, e.g. "42-96-96-CENTER_CROP", because cropped
        // and uncropped decodes of one file differ.
        String key = key(fid, width, height) + "-" + scaleType;
        Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap == null) {
            String path;
            try {
                path = mThumbService.getThumb(fid, width, height);
            } catch (RemoteException e) {
                Log.w(TAG, e);
                path = null;
            }
            // No saved file yet, so this returns null and leaves fetching to getDrawable.
            if (TextUtils.isEmpty(path)) {
                return null;
            }
            bitmap = decode(path, width, height, scaleType);
            if (bitmap == null) {
                return null;
            }
            mMemoryCache.put(key, bitmap);
        }
        // Each call wraps the shared cached bitmap in a new drawable.
        return new BitmapDrawable(mContext.getResources(), bitmap);
    }

    /**
     * Reads the file at about the size asked for; CENTER_CROP cuts it to exactly that size.
     */
    private static Bitmap decode(String path, int width, int height, ImageView.ScaleType scaleType) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the dimensions; a file that isn't an image leaves them
        // non-positive and yields null.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // The sample doubles while the halved size still covers the target: a 1000x800 file for
        // 150x100 gets 4 (250x200) and stops there, since 125 < 150.
        while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        // Only CENTER_CROP with a bitmap larger than the target in both directions is cut; other
        // bitmaps return as decoded, possibly larger than asked.
        if (bitmap == null || scaleType != ImageView.ScaleType.CENTER_CROP
                || bitmap.getWidth() <= width || bitmap.getHeight() <= height) {
            return bitmap;
        }
        // With 250x200 for 150x100, the scale is max(0.6, 0.5) = 0.6, so the crop is 250x167 from
        // y 16, then it is scaled to 150x100.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int cropW = Math.round(width / scale);
        int cropH = Math.round(height / scale);
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cropW) / 2,
                (bitmap.getHeight() - cropH) / 2, cropW, cropH);
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, width, height, true);
        // createBitmap and createScaledBitmap may return their source unchanged; these checks keep
        // the returned bitmap from being recycled.
        if (scaled != cropped) {
            cropped.recycle();
        }
        if (cropped != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * Stops listening for thumbnails and drops what is in memory.
     */
    public void release() {
        try {
            // A second unregister throws IllegalArgumentException; catching it lets release run
            // more than once.
            mContext.unregisterReceiver(mLoadedReceiver);
        } catch (IllegalArgumentException e) {
            // already unregistered
        }
        synchronized (mPending) {
            // Pending listeners are dropped without being told.
            mPending.clear();
        }
        mMemoryCache.evictAll();
    }
}
