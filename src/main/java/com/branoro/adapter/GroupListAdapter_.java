/*
 * Subclass that carries out the injection and thread switching declared by annotations on
 * GroupListAdapter. Its private constructor takes values from the given context and then calls
 * afterInject. It overrides the four annotated methods so the parent bodies run either on the main
 * looper or on BackgroundExecutor. Instances come only from getInstance_.
 */
package com.branoro.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RichTextStringBuilder_;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.cloud.android.CloudBean_;
import com.branoro.connect.R;

import org.androidannotations.api.BackgroundExecutor;

public final class GroupListAdapter_
    extends GroupListAdapter
{

    private android.content.Context context_;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread posts it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());


    private GroupListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static GroupListAdapter_ getInstance_(Context context) {
        return new GroupListAdapter_(context);
    }

    /**
     * The order matters: afterInject reads xmppBean, so every bean must be assigned first.
     * activity stays unassigned when the context is not an Activity.
     */
    private void init_() {
        Resources resources_ = context_.getResources();
        group_num = resources_.getString(R.string.group_num);
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        cloudBean = CloudBean_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        stringBuilder = RichTextStringBuilder_.getInstance_(context_);
        context = context_;
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("GroupListAdapter_", "Due to Context class " + context_.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
        }
        afterInject();
    }

    /**
     * Runs the whole setup again for the new context. Because afterInject builds fresh maps,
     * multi-head and count data set earlier is replaced by empty maps.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Posts the parent body instead of calling it directly, so it runs later even when the caller
     * is already on the UI thread.
     */
    @Override
    public void refreshDel(final String jid, final boolean isOwner) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                GroupListAdapter_.super.refreshDel(jid, isOwner);
            }

        });
    }

    @Override
    public void handleDel(final String jid) {
        // The parent body runs on an executor thread. Any throwable is passed to the default
        // uncaught-exception handler instead of being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    GroupListAdapter_.super.handleDel(jid);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void quitCloudGroup(final String jid, final boolean isOwner) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    GroupListAdapter_.super.quitCloudGroup(jid, isOwner);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void quitGroup(final String jid, final boolean isOwner) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    GroupListAdapter_.super.quitGroup(jid, isOwner);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
