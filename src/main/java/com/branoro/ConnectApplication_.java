/*
 * Concrete application class that keeps a static reference to itself, fills the parent's annotated
 * fields by hand and runs its background methods on BackgroundExecutor. onCreate stores the
 * instance and then calls init_. init_ reads the string resources, obtains the beans, builds the
 * REST clients and calls afterInject. Only after that does the parent onCreate run, so afterInject
 * sees every field set. rememberCloudGid and loadServiceNo override the parent methods to queue
 * the parent body as a task, so callers return at once.
 */
package com.branoro;

import android.content.res.Resources;

import com.branoro.bean.AppBean_;
import com.branoro.bean.ConnectApplicationBean_;
import com.branoro.bean.RoleBean_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.bean.RyXMPPBean_;
import com.branoro.bean.ServiceBean_;
import com.branoro.bean.ServiceNoBean_;
import com.branoro.bean.SessionBean_;
import com.branoro.bean.SessionManager_;
import com.branoro.bean.SupplierBean_;
import com.branoro.cloud.android.CloudBean_;
import com.branoro.connect.R;
import com.branoro.database.UserDao_;
import com.branoro.rest.CloudImGroupClient_;
import com.branoro.rest.CloudRestClient_;
import com.branoro.rest.GroupAssistantRestClient_;
import com.branoro.rest.GroupRestClient_;
import com.branoro.rest.MdRestClient_;
import com.branoro.rest.MdRestErrorHandler_;
import com.branoro.rest.ServiceRestClient_;
import com.branoro.wallet.bean.WalletBean_;

import org.androidannotations.api.BackgroundExecutor;

public final class ConnectApplication_ extends ConnectApplication {
    /**
     * Null until onCreate runs, so getInstance returns null before then; setForTesting can replace
     * it.
     */
    private static ConnectApplication INSTANCE_;

    public static ConnectApplication getInstance() {
        return (INSTANCE_);
    }

    public static void setForTesting(ConnectApplication application) {
        INSTANCE_ = application;
    }

    @Override
    public void onCreate() {
        // Set before init_ so that code reached from afterInject can already use getInstance.
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
        Resources resources_ = this.getResources();
        weixin_appsecret = resources_.getString(R.string.weixin_appsecret);
        weixin_appid = resources_.getString(R.string.weixin_appid);
        qq_appsecret = resources_.getString(R.string.qq_appsecret);
        telbevo_appid = resources_.getString(R.string.telbevo_appid);
        qq_appid = resources_.getString(R.string.qq_appid);
        base_mxp = resources_.getString(R.string.base_mxp);
        base_group_assistant = resources_.getString(R.string.base_group_assistant);
        xf_appid = resources_.getString(R.string.xf_appid);
        telbevo_appkey = resources_.getString(R.string.telbevo_appkey);
        quanshi_url = resources_.getString(R.string.quanshi_url);
        out_xf_appid = resources_.getString(R.string.out_xf_appid);
        base_ws = resources_.getString(R.string.base_ws);
        // Beans come from each bean's getInstance_ with this context, while the REST clients below
        // are created new here.
        appBean = AppBean_.getInstance_(this);
        serviceBean = ServiceBean_.getInstance_(this);
        restErrorHandler = MdRestErrorHandler_.getInstance_(this);
        xmppBean = RyXMPPBean_.getInstance_(this);
        supplierBean = SupplierBean_.getInstance_(this);
        mSessionBean = SessionBean_.getInstance_(this);
        cloudBean = CloudBean_.getInstance_(this);
        applicationBean = ConnectApplicationBean_.getInstance_(this);
        configBean = RyConfigBean_.getInstance_(this);
        mServiceNoBean = ServiceNoBean_.getInstance_(this);
        mSessionManager = SessionManager_.getInstance_(this);
        walletBean = WalletBean_.getInstance_(this);
        userDao = UserDao_.getInstance_(this);
        roleBean = RoleBean_.getInstance_(this);
        serviceRestClient = new ServiceRestClient_(this);
        cloudRestClient = new CloudRestClient_(this);
        assistantRestClient = new GroupAssistantRestClient_(this);
        cloudImGroupClient = new CloudImGroupClient_(this);
        restClient = new MdRestClient_(this);
        groupRestClient = new GroupRestClient_(this);
        // Runs last, after all resource strings, beans and clients are assigned, because
        // afterInject dereferences them.
        afterInject();
    }

    public void rememberCloudGid() {
        BackgroundExecutor.execute(
                new BackgroundExecutor.Task("", 0, "") {
                    public void execute() {
                        try {
                            ConnectApplication_.super.rememberCloudGid();
                        } catch (Throwable e) {
                            // Any throwable from the parent body is passed to the thread's default
                            // uncaught exception handler.
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }
                }
        );
    }

    public void loadServiceNo() {
        // Queued behind loadApp on its serial queue.
        BackgroundExecutor.execute(
                new BackgroundExecutor.Task("", 0, "loadApp") {
                    public void execute() {
                        try {
                            ConnectApplication_.super.loadServiceNo();
                        } catch (Throwable e) {
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }
                }
        );
    }

}
