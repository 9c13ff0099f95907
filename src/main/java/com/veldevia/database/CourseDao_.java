/*
 * Holds one lazily created CourseDao per process, bound to the application context so getDao can
 * open the shared helper.
 */
package com.veldevia.database;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CourseDao_ extends CourseDao {
  private Context context_;
  private static CourseDao_ instance_;

  private CourseDao_(Context context) {
    context_ = context;
  }

  private void init_() {
    this.context = context_;
  }

  public static CourseDao_ getInstance_(Context context) {
    if (instance_ == null) {
      // The view-change notifier is cleared while the instance is built and restored afterwards.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new CourseDao_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }
}
