/*
 * Subclass of ModuleBean that keeps one shared instance, fills its fields from string resources
 * and other shared instances, and sends each overridden call to a fixed thread. getInstance_
 * builds the object on first use, and init_ sets every field before calling afterInject, so
 * afterInject sees them all filled. upgrade, install, unZip, unstall and favorite run on the main
 * thread: at once if the caller is already there, otherwise posted to handler_. unZipNative,
 * addFavorite, sortFavorite, delFavorite, unZipFail, moduleUnstallRest and unZipSuccess are queued
 * on BackgroundExecutor, so they return before the work is done.
 */
package com.branoro.bean;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.branoro.core.R;
import com.branoro.database.ModuleDao_;
import com.branoro.database.ModuleHistoryDao_;
import com.branoro.model.ModuleInfo;
import com.branoro.rest.MdRestErrorHandler_;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ModuleBean_
    extends ModuleBean
{

    private Context context_;
    private Handler handler_;
    /**
     * Static and shared by the whole process; it stays null until the first getInstance_ call.
     */
    private static ModuleBean_ instance_;

    private ModuleBean_(Context context) {
        // The handler is bound to the main looper, so a Runnable posted from any thread runs on
        // the UI thread.
        handler_ = new Handler(Looper.getMainLooper());
        context_ = context;
    }

    /**
     * Only the first call builds the instance; later calls return that same object and ignore
     * their context argument.
     */
    public static ModuleBean_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is cleared while the instance is built and put back
            // afterwards, so building this bean does not register with a notifier that belongs to
            // the caller's view setup.
            OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored instead of the argument, so the long-lived
            // instance does not hold a reference to an Activity that was passed in.
            instance_ = new ModuleBean_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Fields are set first and the context last, and afterInject runs only after all of them,
     * because the superclass setup reads these fields.
     */
    private void init_() {
        Resources resources_ = context_.getResources();
        base_appkey = resources_.getString(R.string.base_appkey);
        configBean = RyConfigBean_.getInstance_(context_);
        moduleHistoryDao = ModuleHistoryDao_.getInstance_(context_);
        mdRestErrorHandler = MdRestErrorHandler_.getInstance_(context_);
        applicationBean = ApplicationBean_.getInstance_(context_);
        moduleDao = ModuleDao_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    public void upgrade(final ModuleInfo module) {
        // Running on the main thread calls the superclass body synchronously, so its effects are
        // done when this returns; any other thread only posts it, and the caller returns before
        // the module is handled, in main-queue order.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.upgrade(module);
        } else {
            handler_.post(new Runnable() {


                public void run() {
                    // The qualified super call reaches the superclass body from inside the
                    // anonymous Runnable instead of this dispatching override.
                    ModuleBean_.super.upgrade(module);
                }

            }
            );
        }
    }

    public void install(final ModuleInfo module) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.install(module);
        } else {
            handler_.post(new Runnable() {


                public void run() {
                    ModuleBean_.super.install(module);
                }

            }
            );
        }
    }

    /**
     * The arguments are final so the posted Runnable can capture them; they are used as they were
     * when the call was made.
     */
    public void unZip(final ModuleInfo module, final int oldModuleType, final boolean isUpgrade) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.unZip(module, oldModuleType, isUpgrade);
        } else {
            handler_.post(new Runnable() {


                public void run() {
                    ModuleBean_.super.unZip(module, oldModuleType, isUpgrade);
                }

            }
            );
        }
    }

    public void unstall(final ModuleInfo module) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.unstall(module);
        } else {
            handler_.post(new Runnable() {


                public void run() {
                    ModuleBean_.super.unstall(module);
                }

            }
            );
        }
    }

    public void favorite(final ModuleInfo module) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.favorite(module);
        } else {
            handler_.post(new Runnable() {


                public void run() {
                    ModuleBean_.super.favorite(module);
                }

            }
            );
        }
    }

    public void unZipNative(final ModuleInfo module, final int oldModuleType, final boolean isUpgrade) {
        // The work is queued on BackgroundExecutor, so this returns at once and the caller cannot
        // tell when, or whether, the unzip finished.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    ModuleBean_.super.unZipNative(module, oldModuleType, isUpgrade);
                } catch (Throwable e) {
                    // A throwable from the task never reaches the caller; it goes to the default
                    // uncaught exception handler of the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void addFavorite(final ModuleInfo module) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    ModuleBean_.super.addFavorite(module);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * The list reference is handed to the background task without being copied here, so later
     * changes the caller makes to it may be seen by the task.
     */
    public void sortFavorite(final List<ModuleInfo> modules) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    ModuleBean_.super.sortFavorite(modules);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void delFavorite(final ModuleInfo module) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    ModuleBean_.super.delFavorite(module);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void unZipFail(final ModuleInfo module, final int oldModuleType, final boolean isUpgrade) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    ModuleBean_.super.unZipFail(module, oldModuleType, isUpgrade);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void moduleUnstallRest(final ModuleInfo module, final int oldModuleType) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    ModuleBean_.super.moduleUnstallRest(module, oldModuleType);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void unZipSuccess(final ModuleInfo module, final int oldModuleType, final boolean isUpgrade) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    ModuleBean_.super.unZipSuccess(module, oldModuleType, isUpgrade);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
