/*
 * Subclass of NotificationCenter that keeps one shared instance and sets its fields from the
 * system vibrator and other shared instances. It then calls afterInject, which starts the timer
 * and the EventBus registration. readNativeMessage is overridden to run on BackgroundExecutor, so
 * the caller does not wait for it.
 */
package com.branoro.bean;

import android.content.Context;
import android.os.Vibrator;

import com.branoro.database.ModuleDao_;
import com.branoro.database.ServiceNoDao_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NotificationCenter_
    extends NotificationCenter
{

    private Context context_;
    private static NotificationCenter_ instance_;

    private NotificationCenter_(Context context) {
        context_ = context;
    }

    /**
     * Only the first call builds the instance, using the application context; later calls ignore
     * their argument.
     */
    public static NotificationCenter_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new NotificationCenter_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        vibrator = ((Vibrator) context_.getSystemService(Context.VIBRATOR_SERVICE));
        moduleDao = ModuleDao_.getInstance_(context_);
        serviceNoDao = ServiceNoDao_.getInstance_(context_);
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        serviceNoBean = ServiceNoBean_.getInstance_(context_);
        mServiceNoBean = ServiceNoBean_.getInstance_(context_);

        xmppBean = RyXMPPBean_.getInstance_(context_);
        mSettingBean = SettingBean_.getInstance_(context_);
        context = context_;
        // afterInject comes last because it reads xmppBean and context, which must already be set.
        afterInject();
    }

    public void readNativeMessage(final String jid) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    NotificationCenter_.super.readNativeMessage(jid);
                } catch (Throwable e) {
                    // A throwable from the read call goes to the default uncaught exception
                    // handler instead of the caller.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
