/*
 * Subclass that builds the single YzxBean instance on the application context and wires its three
 * dependencies before afterInject, which needs xmppBean. It also overrides getYzxClient so the
 * request runs off the calling thread.
 */
package com.branoro.bean;

import android.content.Context;

import com.branoro.rest.MdRestErrorHandler_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class YzxBean_ extends YzxBean {
  private Context context_;

  private YzxBean_(Context context) {
    context_ = context;
  }

  private static YzxBean_ instance_;

  public static YzxBean_ getInstance_(Context context) {
    if (instance_ == null) {
      org.androidannotations.api.view.OnViewChangedNotifier previousNotifier =
        OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new YzxBean_(context.getApplicationContext());
      instance_.init_();;
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    mdRestErrorHandler = MdRestErrorHandler_.getInstance_(context_);
    xmppBean = RyXMPPBean_.getInstance_(context_);
    configBean = RyConfigBean_.getInstance_(context_);
    context = context_;
    afterInject();
  }

  @Override
  public void getYzxClient() {
    // The parent's getYzxClient runs as a task on BackgroundExecutor, so callers such as
    // loadService return at once.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          YzxBean_.super.getYzxClient();
        } catch (Throwable e) {
          // A failure inside the task is handed to the process's default uncaught-exception
          // handler and is not dropped silently.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

}
