/*
 * Provides the single GroupChatBean instance. On the first call it is built with the application
 * context, its injected fields are filled from the other beans and afterInject runs. Every later
 * call gets that same object.
 */
package com.branoro.bean;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GroupChatBean_
  extends GroupChatBean
{
  private Context context_;
  private static GroupChatBean_ instance_;

  private GroupChatBean_(Context context)
  {

    context_ = context;
  }

  public static GroupChatBean_ getInstance_(Context context)
  {
    if (instance_ == null) {
      // The current view notifier is cleared while the bean is built and restored afterwards.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new GroupChatBean_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    applicationBean = ConnectApplicationBean_.getInstance_(context_);
    xmppBean = RyXMPPBean_.getInstance_(context_);
    context = context_;
    context = context_;
    afterInject();
  }

}
