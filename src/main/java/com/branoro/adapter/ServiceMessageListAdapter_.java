/*
 * Wires ServiceMessageListAdapter's dependencies from a Context and gives its threaded hooks their
 * threads. The constructor and rebind call init_, which resolves the inflater, application, beans
 * and DAO. It sets activity only for an Activity context, otherwise logging a warning, and then
 * calls afterInject. The overrides run handleNewsData and hanldeMultData as BackgroundExecutor
 * tasks and post refreshNews and refreshMult to the main looper. A row's DAO query therefore runs
 * off the UI thread, while its views are touched only on it.
 */
package com.branoro.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;

import com.branoro.ConnectApplication_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.database.ServiceRichTextDao_;
import com.branoro.model.ServiceMessageInfo;
import com.branoro.model.ServiceRichTextInfo;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;

public final class ServiceMessageListAdapter_
    extends ServiceMessageListAdapter
{

    private Context context_;

    /**
     * Bound to the main looper, so posts land on the UI thread whichever thread calls the refresh
     * methods.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private ServiceMessageListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ServiceMessageListAdapter_ getInstance_(Context context) {
        return new ServiceMessageListAdapter_(context);
    }

    private void init_() {
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        application = ConnectApplication_.getInstance();
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        configBean = RyConfigBean_.getInstance_(context_);
        serviceRichTextDao = ServiceRichTextDao_.getInstance_(context_);
        xmppBean = RyXMPPBean_.getInstance_(context_);
        context = context_;
        // Inline links in text rows start their page from activity, so they depend on an Activity
        // context being passed here.
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("ServiceMessageListAdapter_", "Due to Context class " + context_.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
        }
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void refreshMult(final ServiceMessageInfo message, final List<ServiceRichTextInfo> lists, final ViewHolder holder) {
        // Each call queues its own runnable. Even a call already made on the UI thread runs later,
        // not inline.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                ServiceMessageListAdapter_.super.refreshMult(message, lists, holder);
            }
        });
    }

    @Override
    public void refreshNews(final ServiceMessageInfo message, final ServiceRichTextInfo info, final ViewHolder holder) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                ServiceMessageListAdapter_.super.refreshNews(message, info, holder);
            }
        });
    }

    @Override
    public void hanldeMultData(final ServiceMessageInfo message, final ViewHolder holder) {
        // Queues the parent body as a BackgroundExecutor task, so the DAO query leaves the calling
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    ServiceMessageListAdapter_.super.hanldeMultData(message, holder);
                } catch (Throwable e) {
                    // Any Throwable escaping the parent body goes to the default uncaught
                    // exception handler instead of being lost on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void handleNewsData(final ServiceMessageInfo message, final ViewHolder holder) {
        // Same wrapping for the single-article query.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    ServiceMessageListAdapter_.super.handleNewsData(message, holder);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
