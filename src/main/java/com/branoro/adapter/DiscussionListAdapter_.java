/*
 * Creates the discussion list adapter from a Context by filling its inflater, beans and context
 * fields, then calls afterInject. The activity field is set only when the Context is an Activity;
 * otherwise a warning is logged. quitDiscussion is overridden to run the inherited body on a
 * background executor.
 */
package com.branoro.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;

import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RichTextStringBuilder_;
import com.branoro.bean.RyXMPPBean_;

import org.androidannotations.api.BackgroundExecutor;

public final class DiscussionListAdapter_
    extends DiscussionListAdapter
{

    private Context context_;

    private DiscussionListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static DiscussionListAdapter_ getInstance_(Context context) {
        return new DiscussionListAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        stringBuilder = RichTextStringBuilder_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        context = context_;
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("DiscussionListAdapter_", "Due to Context class "+ context_.getClass().getSimpleName()+", the @RootContext Activity won't be populated");
        }
        afterInject();
    }

    /**
     * Reruns init_, which through afterInject replaces the head and count maps with empty ones, so
     * they must be set again.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void quitDiscussion(final String jid) {
        // The task has an empty id and serial and a zero delay, and the call returns at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    DiscussionListAdapter_.super.quitDiscussion(jid);
                } catch (final Throwable e) {
                    // The inherited body already catches Exception, so only an Error, or a throw
                    // from its logging or toast, reaches the default handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
