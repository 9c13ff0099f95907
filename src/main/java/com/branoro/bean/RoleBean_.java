/*
 * Lazily builds the single RoleBean on the application context and sets its configBean from the
 * config singleton and its context before calling afterInject. The view-change notifier is cleared
 * while this runs and restored afterwards.
 */
package com.branoro.bean;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RoleBean_ extends RoleBean {

	private Context context_;

	private RoleBean_(Context context) {
		context_ = context;
	}

	public static RoleBean_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new RoleBean_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private static RoleBean_ instance_;

	private void init_() {
		configBean = RyConfigBean_.getInstance_(context_);
		context = context_;
		afterInject();
	}

}
