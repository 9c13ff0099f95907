/*
 * Decides whether the lock-pattern screen must be shown, and starts it if so.
 * checkAndStartUnlockActivity asks isUnLock, which lets the caller's Filter exempt the root
 * context's class by its simple name; otherwise locking applies only when a pattern is both set
 * and enabled. isAppOnForeground separately checks whether this package's process is in the
 * foreground.
 */
package com.branoro.bean;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.branoro.helper.IntentBuilder;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Without singleton scope, each injection gets its own instance bound to its own root context.
 */
@EBean
public class PatternBean {

    @RootContext
    Context context;

    @Bean
    SettingBean setting;

    protected boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list counts as not in the foreground.
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process whose name equals the package name counts, so other processes of the
            // app are ignored.
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo
                    .IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;

    }

    protected boolean isUnLock(Filter filter) {
        boolean enable;
        boolean isSet;
        // If the filter accepts the root context's class name, the method returns true without
        // reading any setting.
        if (!filter.apply(context.getClass().getSimpleName())) {
            enable = setting.isLockPatternEnable();
            isSet = setting.isLockPatternSet();
            // With isSet true, the inner test reduces to enable: set and enabled returns false
            // (locked), while set and disabled falls through to true.
            if (isSet) {
                if (enable || (!enable && !isSet)) {
                    return false;
                }
            }
        }

        return true;

    }

    public boolean checkAndStartUnlockActivity(Filter filter) {
        if (isUnLock(filter)) {
            return false;
        } else {
            // CLEAR_TOP brings an existing unlock activity to the front instead of stacking
            // another; a return of true means the unlock screen was started.
            context.startActivity(IntentBuilder
                    .buildUnlock()
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return true;
        }
    }

    public static interface Filter {

        /**
         * Returns true for class names that are exempt from the lock.
         */
        boolean apply(String className);
    }
}
