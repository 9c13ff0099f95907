/*
 * Provides the singleton PropertiesBean, created on the first getInstance_ call with the
 * application context; init_ injects ApplicationBean and the context before afterInject runs.
 */
package com.branoro.wallet.bean;

import android.content.Context;

import com.branoro.bean.ApplicationBean_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PropertiesBean_
    extends PropertiesBean
{

  private Context context_;
  private static PropertiesBean_ instance_;

  private PropertiesBean_(Context context) {
    context_ = context;
  }

  public static PropertiesBean_ getInstance_(Context context) {
    // The instance is built only when none exists; later calls return it whatever context they
    // pass.
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new PropertiesBean_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    applicationBean = ApplicationBean_.getInstance_(context_);
    context = context_;
    afterInject();
  }

}
