/*
 * Subclass of OtherBean that keeps one shared instance, reads base_appkey and base_other from
 * string resources, and creates the REST client and its error handler. It then calls afterInject,
 * so the client is configured with these values.
 */
package com.branoro.bean;

import android.content.Context;
import android.content.res.Resources;

import com.branoro.connect.R;
import com.branoro.rest.MdRestErrorHandler_;
import com.branoro.rest.OtherRestClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OtherBean_
    extends OtherBean
{

    private Context context_;
    private static OtherBean_ instance_;

    private OtherBean_(Context context) {
        context_ = context;
    }

    /**
     * Only the first call builds the instance, using the application context; later calls ignore
     * their argument.
     */
    public static OtherBean_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new OtherBean_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        base_appkey = resources_.getString(R.string.base_appkey);
        base_other = resources_.getString(R.string.base_other);
        restErrorHandler = MdRestErrorHandler_.getInstance_(context_);
        // Each instance creates its own client, while the error handler comes from a shared
        // getInstance_ call.
        otherRestClient = new OtherRestClient_(context_);
        context = context_;
        afterInject();
    }

}
