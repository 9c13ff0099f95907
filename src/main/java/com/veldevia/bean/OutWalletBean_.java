/*
 * Holds the one OutWalletBean instance, creating it on first use, then fills its string resources
 * and dependent beans from the application context and finally runs afterInject.
 */
package com.veldevia.bean;

import android.content.Context;
import android.content.res.Resources;

import com.branoro.ConnectApplication_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.connect.R;
import com.branoro.wallet.bean.WalletRestHandlerBean_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OutWalletBean_
    extends OutWalletBean
{

    private Context context_;
    private static OutWalletBean_ instance_;

    private OutWalletBean_(Context context) {
        context_ = context;
    }

    public static OutWalletBean_ getInstance_(Context context) {
        // The first call creates the instance with the application context, and later calls ignore
        // their Context argument. The view notifier is detached while init_ runs and restored
        // afterward.
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new OutWalletBean_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        base_out_wallet_url = resources_.getString(com.branoro.connect.R.string.base_out_wallet_url);
        base_out_esb = resources_.getString(com.branoro.connect.R.string.base_out_esb);
        application = ConnectApplication_.getInstance();
        mWalletRestHandlerBean = WalletRestHandlerBean_.getInstance_(context_);
        configBean = RyConfigBean_.getInstance_(context_);
        context = context_;
        // afterInject runs last, once every injected field and context are set.
        afterInject();
    }

}
