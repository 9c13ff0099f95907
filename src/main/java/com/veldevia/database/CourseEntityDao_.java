/*
 * Supplies the single CourseEntityDao instance, created on first request with the application
 * context rather than the caller's own context.
 */
package com.veldevia.database;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CourseEntityDao_ extends CourseEntityDao {
  private Context context_;
  private static CourseEntityDao_ instance_;

  private CourseEntityDao_(Context context) {
    context_ = context;
  }

  private void init_() {
    // Sets the inherited context field that getDao and geontLessonDao pass to
    // OutDatabaseHelper.getHelper.
    this.context = context_;
  }

  public static CourseEntityDao_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new CourseEntityDao_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }
}
