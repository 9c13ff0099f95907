/*
 * Provides the single LMBean instance. The first getInstance_ call creates it on the application
 * context, so it holds no Activity, then fills its URL, app key, application and config bean and
 * runs afterInject. Later calls return the same object and ignore their context.
 */
package com.branoro.luckymoney.bean;

import android.content.Context;
import android.content.res.Resources;

import com.branoro.ConnectApplication_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.connect.R;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LMBean_ extends LMBean {

    private Context context_;

    private LMBean_(Context context) {
        context_ = context;
    }

    public static LMBean_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the bean is built and restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LMBean_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        base_lm_url = resources_.getString(R.string.base_lm_url);
        base_appkey = resources_.getString(R.string.base_appkey);
        application = ConnectApplication_.getInstance();
        configBean = RyConfigBean_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    private static LMBean_ instance_;

}
