/*
 * Singleton form of ConferenceDao. The first getInstance_ call builds the one instance on the
 * application context and copies that context into the inherited context field.
 */
package com.branoro.database;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConferenceDao_ extends ConferenceDao {
	
	private Context context_;

	private ConferenceDao_(Context context) {
		context_ = context;
	}
	
	public static ConferenceDao_ getInstance_(Context context) {
		if (instance_ == null) {
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			// Keeping the application context lets the singleton outlive whatever component passed
			// its own context in.
			instance_ = new ConferenceDao_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}
	
	private static ConferenceDao_ instance_;

	private void init_() {
		context = context_;
	}

}
