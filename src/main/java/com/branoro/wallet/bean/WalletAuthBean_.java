/*
 * Wires WalletAuthBean to a context and enforces its threading. The dialog and callback methods
 * run directly on the main thread or are posted to it, while the account check is queued on
 * BackgroundExecutor. Each getInstance_ call returns a new bean, but its WalletBean is the shared
 * WalletBean_ singleton, so cached account details are common to all of them.
 */
package com.branoro.wallet.bean;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ConnectApplicationBean_;

import org.androidannotations.api.BackgroundExecutor;

public final class WalletAuthBean_ extends WalletAuthBean {
    private Context context_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private WalletAuthBean_(Context context) {
        context_ = context;
        init_();
    }

    public static WalletAuthBean_ getInstance_(Context context) {
        return new WalletAuthBean_(context);
    }

    private void init_() {
        // The dependencies are assigned before afterInject so it sees them filled.
        mApplicationBean = ConnectApplicationBean_.getInstance_(context_);
        mWalletBean = WalletBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Usually reached from the background check, so this normally takes the posting branch.
     */
    public void showPayPwdDialog(final Activity activity) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showPayPwdDialog(activity);
        } else {
            handler_.post(new Runnable() {
                public void run() {
                    WalletAuthBean_.super.showPayPwdDialog(activity);
                }
            });
        }
    }



    /**
     * When reached from the background check this always posts, so the callback runs in a later
     * main-thread message.
     */
    public void checkNameAuthAndHasPayPwdUI(final ActionCallback mActionCallback) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.checkNameAuthAndHasPayPwdUI(mActionCallback);
        } else {
            handler_.post(new Runnable() {
                public void run() {
                    WalletAuthBean_.super.checkNameAuthAndHasPayPwdUI(mActionCallback);
                }
            });
        }
    }

    public void showRealNameDialog(final Activity activity) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showRealNameDialog(activity);
        } else {
            handler_.post(new Runnable() {
                public void run() {
                    WalletAuthBean_.super.showRealNameDialog(activity);
                }
            });
        }
    }

    /**
     * Runs the check on BackgroundExecutor's worker threads, keeping the account calls off the UI
     * thread.
     */
    public void checkNameAuthAndHasPayPwd(final MdBaseActivity baseActivity, final ActionCallback callback) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    WalletAuthBean_.super.checkNameAuthAndHasPayPwd(baseActivity, callback);
                } catch (Throwable e) {
                    // Any throwable from the check, runtime errors included, is handed to the
                    // default uncaught handler instead of being lost in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
