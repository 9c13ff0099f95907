/*
 * Creates the adapter for a given context by filling each injected field from its provider and
 * resources, then calling afterInject. It also overrides the two threading methods:
 * handleSessionData runs on a background executor, and refreshSessionCount always reaches the main
 * thread.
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
import com.branoro.bean.ModuleBean_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.bean.ServiceBean_;
import com.branoro.bean.SessionBean_;
import com.branoro.bean.SessionManager_;
import com.branoro.core.R;
import com.branoro.database.SessionDao_;
import com.branoro.model.ServiceSubscribeInfo;

import org.androidannotations.api.BackgroundExecutor;

public final class ServiceGroupAdapter_
    extends ServiceGroupAdapter
{

    private Context context_;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread posts it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private ServiceGroupAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static ServiceGroupAdapter_ getInstance_(Context context) {
        return new ServiceGroupAdapter_(context);
    }

    /**
     * Every dependency is looked up again on each call, so rebind replaces all of them for the new
     * context.
     */
    private void init_() {
        message_unsubscribe = context_.getResources().getString(R.string.message_unsubscribe);
        inflater = ((LayoutInflater) context_.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        application = ConnectApplication_.getInstance();
        sessionManager = SessionManager_.getInstance_(context_);
        sessionDao = SessionDao_.getInstance_(context_);
        sessionBean = SessionBean_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        moduleBean = ModuleBean_.getInstance_(context_);
        configBean = RyConfigBean_.getInstance_(context_);
        serviceBean = ServiceBean_.getInstance_(context_);
        context = context_;
        // A non-Activity context leaves activity unset and only logs a warning.
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("ServiceGroupAdapter_", ("Due to Context"+ " class "+ context_ .getClass().getSimpleName()+", the @"+ "RootContext"+" Activity won't be populated"));
        }
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void refreshSessionCount(final int count, final ViewHolder holder, final ServiceSubscribeInfo item) {
        // Already on the main thread, the count is applied at once; otherwise it is posted to the
        // main looper.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.refreshSessionCount(count, holder, item);
            return;
        }
        handler_.post(new Runnable() {

            @Override
            public void run() {
                ServiceGroupAdapter_.super.refreshSessionCount(count, holder, item);
            }

        }
        );
    }

    @Override
    public void handleSessionData(final ServiceSubscribeInfo item, final ViewHolder holder) {
        // The task is queued with an empty id, no delay and an empty serial tag.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    ServiceGroupAdapter_.super.handleSessionData(item, holder);
                } catch (Throwable e) {
                    // Any throwable from the lookup goes to the thread's default
                    // uncaught-exception handler rather than being swallowed by the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
