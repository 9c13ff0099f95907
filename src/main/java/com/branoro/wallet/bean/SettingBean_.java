/*
 * Provides the singleton SettingBean, built once from the application context; init_ injects
 * WalletBean, RyConfigBean and the context before afterInject runs.
 */
package com.branoro.wallet.bean;

import android.content.Context;

import com.branoro.bean.RyConfigBean_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingBean_
    extends SettingBean
{

  private Context context_;
  private static SettingBean_ instance_;

  private SettingBean_(Context context) {
    context_ = context;
  }

  public static SettingBean_ getInstance_(Context context) {
    // PaySettingBuilder.commit reaches this same instance through getInstance_ to refresh the
    // cached settings.
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new SettingBean_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    mWalletBean = WalletBean_.getInstance_(context_);
    configBean = RyConfigBean_.getInstance_(context_);
    context = context_;
    afterInject();
  }

}
