/*
 * Receives a task's partial (false) or final (true) end.
 */
package com.branoro.cloud.android.task;

public interface OnTaskCompleteListener {
    void onComplete(AbsScSyncTask task, boolean success);
}
