/*
 * Holds the single DiscussionBean_ for the process. The first getInstance_ builds it on the
 * application context, reads the two strings from resources, and fetches the xmppBean and
 * applicationBean singletons. It then sets context and runs afterInject last, because afterInject
 * takes its managers from xmppBean.
 */
package com.branoro.bean;

import android.content.Context;
import android.content.res.Resources;

import com.branoro.core.R;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DiscussionBean_ extends DiscussionBean {

	private Context context_;

	private static DiscussionBean_ instance_;

	public static DiscussionBean_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
					.replaceNotifier(null);
			instance_ = new DiscussionBean_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private DiscussionBean_(Context context) {
		context_ = context;
	}

	private void init_() {
		// The strings are read once at creation and are not refreshed afterwards.
		Resources resources_ = context_.getResources();
		discussion = resources_.getString(R.string.discussion);
		warning_create_discussion_failure = resources_
				.getString(R.string.warning_create_discussion_failure);
		xmppBean = com.branoro.bean.RyXMPPBean_.getInstance_(context_);
		applicationBean = ConnectApplicationBean_.getInstance_(context_);
		context = context_;
		afterInject();
	}

}
