/*
 * Subclass of SupplierBean that builds a single shared instance, supplies its dependencies and
 * runs the organization fetch off the calling thread. getInstance_ creates the instance on first
 * use with the application context, init_ assigns every dependency and then calls afterInject, and
 * the fetchSupplierOrgData override queues the parent method on BackgroundExecutor.
 */
package com.branoro.bean;

import android.content.Context;

import com.branoro.ConnectApplication_;
import com.branoro.connect.R;
import com.branoro.database.SupplierOrgDao_;
import com.branoro.database.SupplierUserDao_;
import com.branoro.rest.MdRestErrorHandler_;
import com.branoro.rest.SupplierRestClient_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SupplierBean_
        extends SupplierBean {

    private Context context_;
    private static SupplierBean_ instance_;

    private SupplierBean_(Context context) {
        context_ = context;
    }

    /**
     * The application context keeps the shared instance from holding on to an Activity; the
     * view-change notifier is set to null during creation and restored afterwards.
     */
    public static SupplierBean_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new SupplierBean_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Fields are assigned before afterInject because afterInject uses supplierRestClient,
     * restErrorHandler and base_ws.
     */
    private void init_() {
        base_ws = context_.getResources().getString(R.string.base_ws);
        application = ConnectApplication_.getInstance();
        roleBean = RoleBean_.getInstance_(context_);
        supplierUserDao = SupplierUserDao_.getInstance_(context_);
        supplierOrgDao = SupplierOrgDao_.getInstance_(context_);
        configBean = RyConfigBean_.getInstance_(context_);
        restErrorHandler = MdRestErrorHandler_.getInstance_(context_);
        supplierRestClient = new SupplierRestClient_(context_);
        context = context_;
        afterInject();
    }

    @Override
    public void fetchSupplierOrgData() {
        // Queues the parent method on BackgroundExecutor and returns at once, which keeps the
        // network and database work off the main thread that delivers login events.
        BackgroundExecutor.execute(
                new BackgroundExecutor.Task("", 0, "") {

                    @Override
                    public void execute() {
                        try {
                            SupplierBean_.super.fetchSupplierOrgData();
                        } catch (Throwable e) {
                            // The parent already catches Exception, so mostly Errors reach this
                            // point and go to the default uncaught handler.
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }
                });
    }
}
