/*
 * Lazily creates one process-wide RichTextStringBuilder bound to the application context. It fills
 * the inherited dependency fields from the other beans' singletons, then runs afterInject. The
 * current view-change notifier is cleared during construction and restored afterwards.
 */
package com.branoro.bean;

import android.content.Context;
import android.os.PowerManager;

import com.branoro.ConnectApplication_;
import com.branoro.cloud.android.IntentBean_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RichTextStringBuilder_ extends RichTextStringBuilder {

	private Context context_;

	private RichTextStringBuilder_(Context context) {
		context_ = context;
	}

	public static RichTextStringBuilder_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			// Using the application context means the singleton never holds on to an activity.
			instance_ = new RichTextStringBuilder_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private static RichTextStringBuilder_ instance_;

	/**
	 * Every dependency is assigned before afterInject, so that hook sees all of them set.
	 */
	private void init_() {
		powerManager = ((PowerManager) context_.getSystemService(Context.POWER_SERVICE));
		application = ConnectApplication_.getInstance();
		callBean = CallBean_.getInstance_(context_);
		applicationBean = ConnectApplicationBean_.getInstance_(context_);
		audioPlayer = RooyeeAudioPlayer_.getInstance_(context_);
		xmppBean = RyXMPPBean_.getInstance_(context_);
		intentBean = IntentBean_.getInstance_(context_);
		configBean = RyConfigBean_.getInstance_(context_);
		context = context_;
		context = context_;
		afterInject();
	}

}
