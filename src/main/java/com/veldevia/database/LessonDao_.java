/*
 * Lazily builds the one LessonDao instance and keeps it in a static field so every later call gets
 * the same object.
 */
package com.veldevia.database;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

@Deprecated
public final class LessonDao_ extends LessonDao {
  private Context context_;
  private static LessonDao_ instance_;

  private LessonDao_(Context context) {
    context_ = context;
  }

  private void init_() {
    this.context = context_;
  }

  public static LessonDao_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      // Using the application context avoids pinning a short-lived caller such as an activity.
      instance_ = new LessonDao_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }
}
