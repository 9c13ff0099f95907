/*
 * Lazily creates the single RooyeeAudioPlayer on the application context and injects the XMPP and
 * application beans before afterInject. play and stop are routed to the main thread: they are
 * called directly when already on it, otherwise posted through a main-looper Handler. download
 * runs on the BackgroundExecutor. Because RooyeeAudioPlayer calls play and stop on itself, the
 * replay and stop after a background download also land on the main thread.
 */
package com.branoro.bean;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RooyeeAudioPlayer_
    extends RooyeeAudioPlayer
{

    private Context context_;

    private RooyeeAudioPlayer_(Context context) {
        context_ = context;
    }

    public static RooyeeAudioPlayer_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RooyeeAudioPlayer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static RooyeeAudioPlayer_ instance_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private void init_() {
        // xmppBean must be set before afterInject, because afterInject asks it for the file
        // session manager.
        xmppBean = RyXMPPBean_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    @Override
    public void play(final String uri, final int position) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.play(uri, position);
        } else {
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    RooyeeAudioPlayer_.super.play(uri, position);
                }
            });
        }
    }

    @Override
    public void stop() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.stop();
        } else {
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    RooyeeAudioPlayer_.super.stop();
                }
            });
        }
    }

    @Override
    public void download(final String uri) {
        // Any Throwable from the download is passed to the default uncaught-exception handler
        // instead of being left inside the executor task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    RooyeeAudioPlayer_.super.download(uri);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
