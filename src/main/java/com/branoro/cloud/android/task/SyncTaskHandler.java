/*
 * Schedules sync tasks on one looper thread. Added tasks are merged with live tasks of the same
 * key, otherwise queued with user-initiated ones first, and then run on a cached thread pool, at
 * most five at a time. Tasks report back through taskCompleted: a partial end frees the running
 * slot and expands the task into sub-tasks, and a final end drops it from the key map. isInSyncing
 * is true while that map holds tasks or any message is pending. stopAll drops pending work and
 * then stops everything on the handler thread.
 */
package com.branoro.cloud.android.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.drasalio.android.log.Log;
import cn.drasalio.android.utils.NetworkHelpers;

import com.branoro.cloud.client.exception.DrasalioException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SyncTaskHandler extends Handler {
    private final static String LOG_TAG = "SyncTaskHandler";
    
    public final static int MSG_STOP_ALL = 0;
    public final static int MSG_ADD_TASK = 1;
    public final static int MSG_TASK_START = 2;
    private static final int MSG_TASK_SELF_COMPLETE = 3;
    private static final int MSG_TASK_END = 4;

    /**
     * Tasks not yet submitted; nextTask takes the head.
     */
    private final ArrayList<AbsScSyncTask> mWaittingTasks;
    /**
     * Submitted tasks, counted against the limit of five.
     */
    private final ArrayList<AbsScSyncTask> mRunningTasks;
    private ExecutorService mExecutor = null;
    /**
     * Live unmerged tasks grouped by key; they are the merge candidates, and an empty map lets
     * isInSyncing turn false.
     */
    private final HashMap<String, ArrayList<AbsScSyncTask>> mTasks;
    private final Context mContext;
    /**
     * When set, tasks for any other account fail at start.
     */
    private String mAccount;

    public SyncTaskHandler(Looper looper, Context context) {
        super(looper);
        mContext = context;
        mWaittingTasks = new ArrayList<AbsScSyncTask>();
        mRunningTasks = new ArrayList<AbsScSyncTask>();
        mTasks = new HashMap<String, ArrayList<AbsScSyncTask>>();
    }

    public synchronized void changeAccount(String account) {
        mAccount = account;
    }

    /**
     * Posts the task so that every list change happens in handleMessage on the looper.
     */
    public void addTask(AbsScSyncTask task) {
        obtainMessage(MSG_ADD_TASK, task).sendToTarget();
    }

    /**
     * Pending work messages are removed first, so none of them runs after the stop.
     */
    public void stopAll() {
        removeMessages(MSG_ADD_TASK);
        removeMessages(MSG_TASK_START);
        removeMessages(MSG_TASK_END);
        removeMessages(MSG_TASK_SELF_COMPLETE);
        sendEmptyMessage(MSG_STOP_ALL);
    }

    /**
     * A final end (true) maps to MSG_TASK_END and a partial end to MSG_TASK_SELF_COMPLETE.
     */
    public void taskCompleted(AbsScSyncTask task, boolean complete) {
        sendMessage(obtainMessage(complete ? MSG_TASK_END : MSG_TASK_SELF_COMPLETE, task));
    }

    public synchronized boolean isInSyncing() {
        return !mTasks.isEmpty() || hasMessages(MSG_ADD_TASK) || hasMessages(MSG_TASK_START) || hasMessages(MSG_TASK_SELF_COMPLETE)
                || hasMessages(MSG_TASK_END) || hasMessages(MSG_STOP_ALL);
    }

    @Override
    public void handleMessage(Message msg) {
        synchronized(this) {
            switch (msg.what) {
            case MSG_STOP_ALL:
                // Each running task sends its final notice before the pool is interrupted; the
                // wait lasts at most 5 seconds, and runTask builds a new pool later.
                for (AbsScSyncTask task : mRunningTasks) {
                    task.stop();
                }
                if (mExecutor != null) {
                    mExecutor.shutdownNow();
                    try {
                        long start = System.currentTimeMillis();
                        boolean success = mExecutor.awaitTermination(5, TimeUnit.SECONDS);
                        Log.d(LOG_TAG, String.format("Waited for stop sync duration:%d, status:%s", System.currentTimeMillis() - start, String.valueOf(success)));
                    } catch (InterruptedException ignore) {
                        Log.w(LOG_TAG, "Interrupted when wait stop sync", ignore);
                    }
                    mExecutor = null;
                }
                mRunningTasks.clear();
                mWaittingTasks.clear();
                mTasks.clear();
                break;
            case MSG_ADD_TASK:
                if (msg.obj != null && msg.obj instanceof AbsScSyncTask) {
                    _addTask((AbsScSyncTask)msg.obj);
                }
                break;
            case MSG_TASK_START:
                // At most 5 tasks run at the same time.
                if (mRunningTasks.size() < 5) {
                    AbsScSyncTask task = nextTask();
                    if (task != null) {
                        synchronized (this) {
                            // The break leaves the switch, so a failed task ends this message
                            // without starting another.
                            if (mAccount != null && !TextUtils.equals(mAccount, task.mAccount)) {
                                task.startFailed(new DrasalioException(13, "Current account is changed."));
                                break;
                            }
                        }
                        // Without a network the task fails, and this message ends without trying
                        // the next queued task.
                        if (networkReady()) {
                            mRunningTasks.add(task);
                            runTask(task);
                            break;
                        } else {
                            task.startFailed(new DrasalioException(3, "Can't sync FileInfo on current network."));
                        }
                    }
                }
                break;
            // Removes the task from the running list by identity, then expands it. With no
            // sub-tasks and no absorber to end it, the task finishes now and the next one is
            // started. Otherwise its sub-tasks are added, each add posting a start. An endable
            // merged task with no sub-tasks waits for its absorber to complete it.
            case MSG_TASK_SELF_COMPLETE: {
                if (msg.obj != null && msg.obj instanceof AbsScSyncTask) {
                    AbsScSyncTask task = (AbsScSyncTask)msg.obj;
                    ArrayList<AbsScSyncTask> tasks = mRunningTasks;
                    int id = -1, i = 0, size = tasks.size();
                    for (i = 0; i < size; i++) {
                        if (tasks.get(i) == task) {
                            id = i;
                            break;
                        }
                    }
                    if (id >= 0) {
                        tasks.remove(id);
                    }
                    Collection<AbsScSyncTask> subTasks = task.expand();
                    boolean needEnd = !task.canEndByMergedTask() && (subTasks == null || subTasks.isEmpty());
                    if (!needEnd) {
                        if (subTasks != null) {
                            for (AbsScSyncTask subTask : subTasks) {
                                _addTask(subTask);
                            }
                        }
                    } else {
                        task.end();
                        sendEmptyMessage(MSG_TASK_START);
                    }
                }
                break;
            }
            case MSG_TASK_END: {
                if (msg.obj != null && msg.obj instanceof AbsScSyncTask) {
                    AbsScSyncTask task = (AbsScSyncTask)msg.obj;
                    endTask(task);
                }
                break;
            }
            default:
                super.handleMessage(msg);
            }
        }
    }

    /**
     * The first live task with the same key whose tryMerge accepts absorbs the new task. An
     * unmerged task joins its key group and the queue, at the front if user-initiated. A user
     * request merged into a task that is still waiting moves that task to the front; remove fails
     * once it is running. Every call posts a start.
     */
    private void _addTask(AbsScSyncTask task) {
        boolean merged = false;
        AbsScSyncTask newTask = null;
        final String key = task.getTaskKey();
        ArrayList<AbsScSyncTask> tasks = mTasks.get(key);
        if (tasks == null) {
            tasks = new ArrayList<AbsScSyncTask>();
            mTasks.put(key, tasks);
        } else {
            for (AbsScSyncTask subTask : tasks) {
                if (subTask.tryMerge(task)) {
                    merged = true;
                    newTask = subTask;
                    Log.v(LOG_TAG, "mTasks:" + mTasks.size() + ", mRunning:" + mRunningTasks.size() + ", waitting:" + mWaittingTasks.size());
                    break;
                }
            }
        }
        // Uses the new task's combined mode, which includes any tasks already merged into it.
        boolean isFromUser = (task.getSyncMode() & AbsScSyncTask.SYNC_MODE_USER) != 0;
        if (!merged) {
            tasks.add(task);
            if (isFromUser) {
                mWaittingTasks.add(0, task);
            } else {
                mWaittingTasks.add(task);
            }
        } else if (isFromUser && newTask != null) {
            boolean removed = mWaittingTasks.remove(newTask);
            if (removed) {
                mWaittingTasks.add(0, newTask);
            }
        }
        sendEmptyMessage(MSG_TASK_START);
    }

    private AbsScSyncTask nextTask() {
        if (!mWaittingTasks.isEmpty()) {
            return mWaittingTasks.remove(0);
        }
        return null;
    }

    /**
     * The pool is created on demand, including after stopAll has discarded it.
     */
    private void runTask(AbsScSyncTask task) {
        if (mExecutor == null) {
            mExecutor = Executors.newCachedThreadPool();
        }

        Future<?> future = mExecutor.submit(task.getRunner());
        task.setFuture(future);
    }

    /**
     * Removes the task by identity and drops its key once the group is empty, which lets
     * isInSyncing turn false.
     */
    private void endTask(AbsScSyncTask task) {
        String key = task.getTaskKey();
        ArrayList<AbsScSyncTask> tasks = mTasks.get(key);
        if (tasks != null) {
            int id = -1, i = 0, size = tasks.size();
            for (i = 0; i < size; i++) {
                if (tasks.get(i) == task) {
                    id = i;
                    break;
                }
            }
            if (id >= 0) {
                tasks.remove(id);
            }
            if (tasks.isEmpty()) {
                mTasks.remove(key);
            }
        }
    }

    private boolean networkReady() {
        return NetworkHelpers.isNetworkAvailable(mContext);
    }
}
