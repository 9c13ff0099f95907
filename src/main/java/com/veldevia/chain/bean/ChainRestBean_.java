/*
 * Gives out one ChainRestBean per process, created lazily on the first getInstance_ call. Creation
 * uses the application context, loads base_ws from resources, gets the error handler and builds
 * the ChainRestClient_, then runs afterInject. Later calls return the same instance and ignore the
 * Context passed in.
 */
package com.veldevia.chain.bean;

import android.content.Context;

import com.branoro.connect.R;
import com.branoro.rest.MdRestErrorHandler_;
import com.veldevia.chain.rest.ChainRestClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChainRestBean_
        extends ChainRestBean {

    private Context context_;
    private static ChainRestBean_ instance_;

    private ChainRestBean_(Context context) {
        context_ = context;
    }

    public static ChainRestBean_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the singleton is built and restored
            // afterwards, so building it does not register with whatever view is being set up at
            // the time.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is used so the long-lived singleton holds no reference to
            // the caller's activity.
            instance_ = new ChainRestBean_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        base_ws = context_.getResources().getString(R.string.base_ws);
        restErrorHandler = MdRestErrorHandler_.getInstance_(context_);
        restClient = new ChainRestClient_(context_);
        context = context_;
        // Called last so base_ws, the error handler and the client are all assigned before the
        // base class setup runs.
        afterInject();
    }

}
