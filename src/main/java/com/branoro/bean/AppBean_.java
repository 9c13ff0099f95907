/*
 * Supplies the process-wide AppBean. The first getInstance_ call builds it on the application
 * context, fills its injected fields and resources, and calls afterInject. Later calls return the
 * same object. loadApp and unzipApp are overridden to hand the inherited work to
 * BackgroundExecutor. loadApp tasks share the serial key "loadApp", so they run one after another.
 */
package com.branoro.bean;

import android.content.Context;
import android.content.res.Resources;

import com.branoro.core.R;
import com.branoro.database.CategoryDao_;
import com.branoro.database.ModuleDao_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final  class AppBean_
    extends AppBean
{

    private static AppBean_ instance_;
    private Context context_;

    private AppBean_(Context context) {
        context_ = context;
    }

    public static AppBean_ getInstance_(Context context) {
        if (instance_ == null) {
            // The active view-change notifier is detached while the bean is built and restored
            // afterwards, so the construction is not reported to it.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is used so that the singleton does not keep an activity
            // alive.
            instance_ = new AppBean_(context.getApplicationContext());
            instance_ .init_() ;
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        base_appkey = resources_.getString(R.string.base_appkey);
        configBean = RyConfigBean_.getInstance_(context_);
        moduleDao = ModuleDao_.getInstance_(context_);
        categoryDao = CategoryDao_.getInstance_(context_);
        applicationBean = ApplicationBean_.getInstance_(context_);
        moduleBean = ModuleBean_.getInstance_(context_);
        context = context_;
        // Called last, after every field has been assigned, so afterInject can rely on them.
        afterInject();
    }

    public void loadApp() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "loadApp") {

            @Override
            public void execute() {
                try {
                    AppBean_.super.loadApp();
                } catch (Throwable e) {
                    // Anything thrown in the background task is forwarded to the default uncaught
                    // handler rather than lost with the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void unzipApp() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    AppBean_.super.unzipApp();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
