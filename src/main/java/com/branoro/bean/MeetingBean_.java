/*
 * Holds the single MeetingBean instance, bound to the application context so it does not keep an
 * Activity alive. init_ assigns the config bean, error handler and REST client before calling
 * afterInject, because afterInject configures those objects. Notifier replacement keeps this
 * construction out of any current view notifier.
 */
package com.branoro.bean;

import android.content.Context;

import com.branoro.rest.MdRestErrorHandler_;
import com.branoro.rest.MeetingRestClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MeetingBean_ extends MeetingBean {
  private Context context_;

  private MeetingBean_(Context context) {
    context_ = context;
  }

  private static MeetingBean_ instance_;

  public static MeetingBean_ getInstance_(Context context) {
    // The instance is created lazily, on the first call only. Later calls return it and ignore
    // their context argument.
    if (instance_ == null) {
      org.androidannotations.api.view.OnViewChangedNotifier previousNotifier =
        OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new MeetingBean_(context.getApplicationContext());
      instance_.init_();;
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    configBean = RyConfigBean_.getInstance_(context_);
    restErrorHandler = MdRestErrorHandler_.getInstance_(context_);
    mClient = new MeetingRestClient_(context_);
    context = context_;
    afterInject();
  }

}
