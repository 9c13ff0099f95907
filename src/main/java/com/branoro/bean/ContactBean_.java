/*
 * Holds the single ContactBean_ for the process. The first getInstance_ builds it on the
 * application context, assigns applicationBean, xmppBean and context, then runs afterInject, which
 * reads xmppBean. Later calls return the same instance.
 */
package com.branoro.bean;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContactBean_ extends ContactBean {

	private Context context_;

	private static ContactBean_ instance_;

	public static ContactBean_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
					.replaceNotifier(null);
			instance_ = new ContactBean_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private ContactBean_(Context context) {
		context_ = context;
	}

	private void init_() {
		applicationBean = ConnectApplicationBean_.getInstance_(context_);
		xmppBean = com.branoro.bean.RyXMPPBean_.getInstance_(context_);
		context = context_;
		afterInject();
	}

}
