/*
 * Wraps AdapterBean so that its adapter-refresh methods run on the Android main thread. The two
 * notify methods are always posted to a main-looper Handler after a fixed delay, 500 ms for the
 * short one and 1000 ms for the other. refreshView and shortDelayRefreshView call the inherited
 * method at once when already on the main thread, and post it otherwise. Each getInstance_ call
 * builds a new instance, and rebind replaces the stored Context and copies it into the inherited
 * context field.
 */
package com.branoro.bean;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

public final  class AdapterBean_
    extends AdapterBean
{

    private Context context_;
    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread, whichever
     * thread posted it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private AdapterBean_(Context context) {
        context_ = context;
        init_();
    }

    public static AdapterBean_ getInstance_(Context context) {
        return (new AdapterBean_(context));
    }

    private void init_() {
        context = context_;
    }

    /**
     * Changing the Context goes through init_ so that the inherited context field, which the
     * superclass methods read, follows the new value.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Always deferred, even on the main thread: the inherited call runs about 500 ms later, on the
     * main thread.
     */
    public void notifyDataSetChangedShort(final BaseAdapter adapter) {
        handler_.postDelayed(new Runnable() {


            @Override
            public void run() {
                AdapterBean_.super.notifyDataSetChangedShort(adapter);
            }

        }
                , 500);
    }

    /**
     * Same deferral as the short variant, with a 1000 ms delay.
     */
    public void notifyDataSetChanged(final BaseAdapter adapter) {
        handler_.postDelayed(new Runnable() {


            @Override
            public void run() {
                AdapterBean_.super.notifyDataSetChanged(adapter);
            }

        }
                , 1000);
    }

    public void refreshView(final BaseAdapter adapter, final boolean delay) {
        // Comparing the current thread with the main looper's thread lets calls made on the UI
        // thread run synchronously, with no extra hop through the queue.
        if ((Thread.currentThread() == Looper.getMainLooper().getThread())) {
            super.refreshView(adapter, delay);
        } else {
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    AdapterBean_.super.refreshView(adapter, delay);
                }

            }
            );
        }
    }

    public void shortDelayRefreshView(final BaseAdapter adapter) {
        if ((Thread.currentThread() == Looper.getMainLooper().getThread())) {
            super.shortDelayRefreshView(adapter);
        } else {
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    AdapterBean_.super.shortDelayRefreshView(adapter);
                }

            }
            );
        }
    }

}
