/*
 * Subclass of ServiceBean that fills its injected fields from string resources and factory
 * methods, and moves its four @Background methods onto BackgroundExecutor. Each override captures
 * its arguments, runs the superclass body in a task and passes any Throwable to the default
 * uncaught exception handler.
 */
package com.branoro.bean;

import android.content.Context;
import android.content.res.Resources;

import com.branoro.ConnectApplication_;
import com.branoro.connect.R;
import com.branoro.database.ServiceMessageDao_;
import com.branoro.database.ServiceRichTextDao_;
import com.branoro.database.ServiceSubscribeDao_;
import com.branoro.model.ServiceSubscribeInfo;
import com.branoro.rest.MdRestErrorHandler_;

import org.androidannotations.api.BackgroundExecutor;

public final class ServiceBean_
    extends ServiceBean
{

    private Context context_;

    private ServiceBean_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Builds a new instance on every call; nothing is cached here.
     */
    public static ServiceBean_ getInstance_(Context context) {
        return new ServiceBean_(context);
    }

    /**
     * Fills each injected field: five strings from resources, the application singleton, and the
     * beans and DAOs from their getInstance_ factories with this context. It also sets the
     * inherited context field that fetchMessage passes to DeviceInfoUtil.
     */
    private void init_() {
        Resources resources_ = context_.getResources();
        service_delete_failed = resources_.getString(R.string.service_delete_failed);
        service_add_failed = resources_.getString(R.string.service_add_failed);
        service_delete_success = resources_.getString(R.string.service_delete_success);
        service_add_success = resources_.getString(R.string.service_add_success);
        base_appkey = resources_.getString(R.string.base_appkey);
        application = ((ConnectApplication_) ConnectApplication_.getInstance());
        applicationBean = ConnectApplicationBean_.getInstance_(context_);
        serviceSubscribeDao = ServiceSubscribeDao_.getInstance_(context_);
        serviceRichTextDao = ServiceRichTextDao_.getInstance_(context_);
        serviceMessageDao = ServiceMessageDao_.getInstance_(context_);
        configBean = RyConfigBean_.getInstance_(context_);
        mdRestErrorHandler = MdRestErrorHandler_.getInstance_(context_);
        context = context_;
    }

    /**
     * Swaps the context and reruns init_, so all strings and dependencies are resolved again for
     * it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Returns at once; the superclass body runs later in the executor task, so the listener is
     * called from that task.
     */
    public void sendMessage(final ServiceSubscribeInfo curSubscribeInfo, final String keyword, final boolean isMenu, final com.branoro.bean.ServiceBean.SendMessageListener listener) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    ServiceBean_.super.sendMessage(curSubscribeInfo, keyword, isMenu, listener);
                } catch (Throwable e) {
                    // A Throwable escaping the body goes to the process-wide default handler
                    // together with the current thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    public void loadService() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    ServiceBean_.super.loadService();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    public void addSubscribe(final ServiceSubscribeInfo info) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    ServiceBean_.super.addSubscribe(info);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    public void delSubscribe(final ServiceSubscribeInfo info) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    ServiceBean_.super.delSubscribe(info);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

}
