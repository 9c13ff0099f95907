/*
 * Every loaded preview is kept by file path as a Drawable.ConstantState, and each view showing it
 * gets its own Drawable built from that state. mRequests maps a view to the path it last asked
 * for: loadIcon writes it, cancelRequest and a cache hit clear it, and the main-thread delivery
 * checks it so a reused view never shows an older file's preview. Loads run one at a time on a
 * single worker thread, in the order they were requested.
 */
package com.branoro.cloud.android.filebrowser;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Previews of local files for the file lists: the icon of an APK, a small copy of a picture, a
 * frame of a video. Loaded off the UI thread and kept in memory; a preview that is not in memory
 * yet is set on its view when it arrives, unless the view has been given another file meanwhile.
 */
public class FileIconLoader {

    public interface IconLoadFinishListener {
        void onIconLoadFinished(ImageView view);
    }

    /**
     * Converted to pixels in the constructor: at density 2.0 this gives 96 px, the smallest side a
     * decoded picture is kept above.
     */
    private static final int PREVIEW_SIZE_DP = 48;

    private final Context mContext;
    private final IconLoadFinishListener mListener;
    private final int mPreviewSize;
    /**
     * Written by the worker and read by loadIcon, so every access holds its lock; nothing in this
     * class removes an entry, so each distinct path stays cached.
     */
    private final HashMap<String, Drawable.ConstantState> mCache = new HashMap<String, Drawable.ConstantState>();
    /**
     * Only the latest loadIcon call for a view counts: a later call replaces the path, and the
     * delivery compares against it.
     */
    private final HashMap<ImageView, String> mRequests = new HashMap<ImageView, String>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public FileIconLoader(Context context, IconLoadFinishListener listener) {
        // Keeps the application context when there is one, so a loader created with an Activity
        // does not hold that Activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mListener = listener;
        mPreviewSize = (int) (PREVIEW_SIZE_DP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * @return true when the preview was in memory and is set now; false when it is being loaded
     *         (or there is none)
     */
    public boolean loadIcon(final ImageView view, final String path, long id,
            final FileCategoryHelper.FileCategory category) {
        Drawable.ConstantState cached;
        synchronized (mCache) {
            cached = mCache.get(path);
        }
        if (cached != null) {
            // Clearing the pending path stops an earlier in-flight load for this view from
            // replacing the preview when it lands.
            mRequests.remove(view);
            // A fresh Drawable per view from the shared state, since one Drawable instance carries
            // its own bounds and callback and cannot serve two views.
            view.setImageDrawable(cached.newDrawable(mContext.getResources()));
            return true;
        }
        mRequests.put(view, path);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable = load(path, category);
                // Without a preview nothing is cached or posted, so the view keeps what it showed
                // and the listener is not called.
                if (drawable == null || drawable.getConstantState() == null) {
                    return;
                }
                synchronized (mCache) {
                    mCache.put(path, drawable.getConstantState());
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view that was given another path or cancelled no longer maps to this
                        // one, so the result is dropped here but stays cached for later.
                        if (path.equals(mRequests.get(view))) {
                            mRequests.remove(view);
                            view.setImageDrawable(drawable);
                            mListener.onIconLoadFinished(view);
                        }
                    }
                });
            }
        });
        return false;
    }

    /**
     * The view no longer waits for the preview asked for it.
     */
    public void cancelRequest(ImageView view) {
        mRequests.remove(view);
    }

    private Drawable load(String path, FileCategoryHelper.FileCategory category) {
        try {
            switch (category) {
                case Apk:
                    return loadApkIcon(path);
                case Picture:
                    return toDrawable(decodePicture(path));
                case Video:
                    // A micro-size frame taken from the video file; null when none can be made.
                    return toDrawable(ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND));
                default:
                    return null;
            }
        } catch (Exception e) {
            // Any failure while reading the file gives no preview instead of escaping into the
            // worker thread.
            return null;
        }
    }

    private Drawable loadApkIcon(String path) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        ApplicationInfo app = info.applicationInfo;
        // loadIcon reads the icon from the application's source paths, which for an archive that
        // is not installed must point at the file itself.
        app.sourceDir = path;
        app.publicSourceDir = path;
        return app.loadIcon(pm);
    }

    private Bitmap decodePicture(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // First pass reads only the dimensions; a file that cannot be decoded leaves them
        // non-positive and gives null.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles while both sides would still reach the preview size: a 1000x800 picture with a
        // 96 px preview goes 2, 4, 8 and stops at 8 (1000/16 is 62), decoding at about 125x100.
        while (opts.outWidth / (sample * 2) >= mPreviewSize && opts.outHeight / (sample * 2) >= mPreviewSize) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    private Drawable toDrawable(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
    }
}
