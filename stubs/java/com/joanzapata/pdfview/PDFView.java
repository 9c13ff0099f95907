/*
 * Stand-in for android-pdfview (com.joanzapata.pdfview), which is not served on Maven Central.
 * Written from this app's callers: new PDFView(context, attrs).fromFile(file).onLoad(listener)
 * .load(). load() opens the document off the main thread and counts its pages with the served
 * iText PdfReader, then, on the main thread, draws each page with the platform's PdfRenderer into
 * a scrolling column of images (where the platform has no PDF renderer, e.g. on the JVM, the
 * pages stay blank) and calls OnLoadCompleteListener.loadComplete(pages). A file that cannot be
 * read as PDF shows nothing and calls no listener.
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.itextpdf.text.pdf.PdfReader;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;

import java.io.File;

public class PDFView extends ScrollView {

    private static final String TAG = "PDFView";

    private final LinearLayout mPages;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        mPages = new LinearLayout(context);
        mPages.setOrientation(LinearLayout.VERTICAL);
        addView(mPages, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    private void showPages(File file, int pages) {
        mPages.removeAllViews();
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        PdfRenderer renderer = null;
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                ImageView image = new ImageView(getContext());
                image.setAdjustViewBounds(true);
                image.setImageBitmap(bitmap);
                mPages.addView(image);
            }
        } catch (Throwable e) {
            // no platform renderer (or it failed): the pages stay blank, the count stands
            Log.w(TAG, "cannot draw " + file + ": " + e);
        } finally {
            if (renderer != null) {
                try {
                    renderer.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public class Configurator {

        private final File file;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public void load() {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int pages;
                    PdfReader reader = null;
                    try {
                        reader = new PdfReader(file.getAbsolutePath());
                        pages = reader.getNumberOfPages();
                    } catch (Exception e) {
                        Log.w(TAG, "cannot open " + file + ": " + e);
                        return;
                    } finally {
                        if (reader != null) {
                            reader.close();
                        }
                    }
                    final int count = pages;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            showPages(file, count);
                            if (onLoadCompleteListener != null) {
                                onLoadCompleteListener.loadComplete(count);
                            }
                        }
                    });
                }
            }, "PDFView-load").start();
        }
    }
}
