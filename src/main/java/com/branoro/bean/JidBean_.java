/*
 * Holds the single JidBean instance. It is created on the first getInstance_ call with the
 * application context, wired to the application object and the role bean, and initialised through
 * afterInject.
 */
package com.branoro.bean;

import android.content.Context;

import com.branoro.ConnectApplication_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class JidBean_
  extends JidBean
{
  private Context context_;
  private static JidBean_ instance_;

  private JidBean_(Context context)
  {
    context_ = context;
  }

  public static JidBean_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new JidBean_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    // Both dependencies are set before afterInject, which runs last.
    application = ConnectApplication_.getInstance();
    roleBean = RoleBean_.getInstance_(context_);
    context = context_;
    afterInject();
  }

}
