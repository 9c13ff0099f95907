/*
 * Base for a sync request that runs on a worker thread, can absorb other requests for the same
 * account, and can expand into sub-tasks once its own work ends. A task's state only gains flags,
 * in the order waiting, running, waiting-for-subtasks, completed. Each new flag fires a one-time
 * action: a start broadcast, a committed partial end with a notice, or a final notice. Merged
 * tasks are chained under the task that absorbed them, share its database record and repeat each
 * of its state changes. Subclasses supply the expansion, the task key and the sameness test.
 */
package com.branoro.cloud.android.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.branoro.cloud.android.AbsSubService;
import com.branoro.cloud.android.FileReq;
import com.branoro.cloud.android.DrasalioService;
import com.branoro.cloud.client.DrasalioLilacAPI;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Future;

import org.apache.http.util.LangUtils;

public abstract class AbsScSyncTask implements OnTaskCompleteListener, Runnable {
    private static final String LOG_TAG = AbsScSyncTask.class.getSimpleName();
    private static final boolean LOGV = false;

    /**
     * Set by the handler after submission; stop cancels only when this is non-null, so a task that
     * was never submitted cannot be stopped.
     */
    private Future<?> mFuture;
    /**
     * Keeps expand from producing sub-tasks more than once.
     */
    private boolean mExpanded = false;
    protected final AbsSubService mSyncService;
    protected final Context mContext;
    protected final OnTaskCompleteListener mListener;
    public final String mAccount;
    public final FileReq mReq;
    /**
     * Starts from the request's rule (AUTO without a request) and is raised to FORCE when any
     * merged request asks for it.
     */
    private FileReq.ActionRule mRefresh;
    /**
     * The task that absorbed this one; isSuccess defers to it.
     */
    private AbsScSyncTask mMergedBy;
    /**
     * Sub-tasks still outstanding, keyed by getTaskKey; this task completes in onComplete when the
     * map empties.
     */
    private final HashMap<String, AbsScSyncTask> mSubTasks;
    protected boolean mSuccess = false;
    /**
     * Created on the first successful merge; every entry receives this task's later state changes.
     */
    private LinkedList<AbsScSyncTask> mMergedTasks;

    /**
     * When set, a merged task may complete because its absorber completed, instead of only
     * completing itself.
     */
    private boolean mEndByMerged = false;

    /**
     * Bits are combined with OR across merged tasks in getSyncMode; only the USER bit enables
     * expansion.
     */
    public static final int SYNC_MODE_USER = 1;
    public static final int SYNC_MODE_PART_SYNC = 1 << 1;
    public static final int SYNC_MODE_SYNC = 1 << 2;
    protected final int mSyncMode;

    private boolean mCanceled = false;
    public DBTaskModel mDBTask;
    protected Throwable mError;
    private boolean mCompleteSent = false;
    private int mSyncStopedByNet = 0;

    // Each state includes the flags of all preceding states.
    public static final int STATE_WAITING = 1;
    public static final int STATE_RUNNING = 3;
    public static final int STATE_WAIT_SUBTASK = 7;
    public static final int STATE_COMPLETED = 15;
    /**
     * Single bits tested one at a time in changeState, so a composite target such as
     * STATE_COMPLETED (15) adds each missing bit in ascending order.
     */
    private static final int STATE_FLAG_WAITING = 1;
    private static final int STATE_FLAG_RUNNING = 1 << 1;
    private static final int STATE_FLAG_WAIT_SUBTASK = 1 << 2;
    private static final int STATE_FLAG_COMPLETED = 1 << 3;
    /**
     * Bits are only ever added, never cleared.
     */
    private int mState;

    /**
     * Records which broadcasts have gone out; send sets each later flag together with the earlier
     * ones, so after an end notice no start or partial notice can follow.
     */
    protected static final int FLAG_SENT_START = 1;
    protected static final int FLAG_SENT_PARTIAL = 1 << 1;
    protected static final int FLAG_SENT_END = 1 << 2;
    protected int mSendFlag;

    /**
     * A null uri gives a null request and the AUTO refresh rule; every task begins waiting with
     * nothing sent and no sub-tasks.
     */
    public AbsScSyncTask(AbsSubService syncService, String account, Uri uri,
                         OnTaskCompleteListener listener, DBTaskModel task, int syncMode) {
        mSyncService = syncService;
        mContext = syncService.mService;
        mAccount = account;
        mReq = uri == null ? null : new FileReq(uri);
        mListener = listener;
        mState = STATE_FLAG_WAITING;
        mRefresh = mReq == null ? FileReq.ActionRule.AUTO : mReq.refresh;
        mSendFlag = 0;
        mSyncMode = syncMode;
        mDBTask = task;
        mSubTasks = new HashMap<String, AbsScSyncTask>();
    }

    /**
     * Returns true whenever canMerge accepts the task, even when the merge is passed down to a
     * nested task. If a merged task isSame as the newcomer, and this task is not, the newcomer is
     * merged into that one so like requests nest; otherwise it is chained here directly. The first
     * merge always chains directly because the list is new.
     */
    public synchronized boolean tryMerge(AbsScSyncTask task) {
        if (task == this) {
            return false;
        }

        boolean result = false;
        if (canMerge(task)) {
            boolean merged = false;
            AbsScSyncTask mergeTask = null;
            if (mMergedTasks == null) {
                mMergedTasks = new LinkedList<AbsScSyncTask>();
            } else if (!isSame(task) && !mMergedTasks.isEmpty()) {
                for (AbsScSyncTask subTask : mMergedTasks) {
                    if (subTask.isSame(task)) {
                        // Found match Sub Task, try to merge it.
                        mergeTask = subTask;
                        merged = true;
                        break;
                    }
                }
            }
            if (merged) {
                // try to merge it.
                mergeTask.tryMerge(task);
            } else {
                task.mMergedBy = this;
                task.mDBTask = mDBTask;
                mMergedTasks.add(task);
                // Replays this task's current state onto the newcomer. For example, if this task
                // is running (3), the newcomer gains waiting and running and sends its own start
                // notice. The sender is this task, so a completed flag goes through
                // onStateCompleteBy.
                task.changeState(mState, this);
            }
            result = true;
        }

        if (result) {
            // A FORCE request from any merged task upgrades the rule, so needRefresh will then run
            // the network work.
            if (mRefresh != FileReq.ActionRule.FORCE && task.mReq != null && task.mReq.refresh == FileReq.ActionRule.FORCE) {
                mRefresh = FileReq.ActionRule.FORCE;
            }
        }

        return result;
    }

    /**
     * Work is needed when it is forced or when the stored record is stale under
     * DBTaskModel.isNeedRefresh.
     */
    private boolean needRefresh() {
        return mRefresh == FileReq.ActionRule.FORCE || mDBTask.isNeedRefresh();
    }

    /**
     * Returns null in two cases. When no refresh is needed, the task counts as successful and
     * moves straight to waiting-for-subtasks, so expansion goes ahead without network work. When
     * no API exists for the account, the task completes with mSuccess still false.
     */
    protected DrasalioLilacAPI onPrepare() {
        boolean needRun = false;
        synchronized (this) {
            needRun = needRefresh();
            if (!needRun) {
                mSuccess = true;
                changeState(STATE_WAIT_SUBTASK, this);
                return null;
            }
        }

        DrasalioLilacAPI api = mSyncService.getApi(mAccount);
        if (api == null) {
            changeState(STATE_COMPLETED, this);
        }

        return api;
    }

    /**
     * Adds missing flags in ascending order and fires onStateChanged once for each. Completion is
     * set directly only when the task itself is the sender; from an absorber it goes through
     * onStateCompleteBy. The target state is then forwarded to every merged task. Example: from
     * WAITING (1) to COMPLETED (15), running, waiting-for-subtasks and completed fire in turn. An
     * equal state returns early and forwards nothing.
     */
    protected synchronized void changeState(int state, AbsScSyncTask sender) {
        if (mState == state) return;
        if ((state & STATE_FLAG_WAITING) != 0 && (mState & STATE_FLAG_WAITING) == 0) {
            mState |= STATE_FLAG_WAITING;
            onStateChanged(STATE_FLAG_WAITING);
        }
        if ((state & STATE_FLAG_RUNNING) != 0 && (mState & STATE_FLAG_RUNNING) == 0) {
            mState |= STATE_FLAG_RUNNING;
            onStateChanged(STATE_FLAG_RUNNING);
        }
        if ((state & STATE_FLAG_WAIT_SUBTASK) != 0 && (mState & STATE_FLAG_WAIT_SUBTASK) == 0) {
            mState |= STATE_FLAG_WAIT_SUBTASK;
            onStateChanged(STATE_FLAG_WAIT_SUBTASK);
        }

        if ((state & STATE_FLAG_COMPLETED) != 0 && (mState & STATE_FLAG_COMPLETED) == 0) {
            if (sender == this) {
                mState |= STATE_FLAG_COMPLETED;
                onStateChanged(STATE_FLAG_COMPLETED);
            } else {
                onStateCompleteBy(sender);
            }
        }

        if (mMergedTasks != null) {
            for (AbsScSyncTask task : mMergedTasks) {
                task.changeState(state, this);
            }
        }
    }

    protected void markEndByMergedTask() {
        mEndByMerged = true;
    }

    public boolean canEndByMergedTask() {
        return mEndByMerged;
    }

    /**
     * A merged task completes with its absorber only if onPrepareExpand marked it as endable.
     */
    protected void onStateCompleteBy(AbsScSyncTask sender) {
        if (canEndByMergedTask()) {
            mState |= STATE_FLAG_COMPLETED;
            onStateChanged(STATE_FLAG_COMPLETED);
        }
    }

    /**
     * Marks the task running, which sends the start notice, then stamps the start time in the
     * record.
     */
    @Override
    public synchronized void run() {
        changeState(STATE_RUNNING, this);
        mDBTask.commitStart(mContext);
    }

    /**
     * A task that never ran passes through running and waiting-for-subtasks on its way to
     * completed, so it also sends the start and partial notices.
     */
    public synchronized void startFailed(Throwable e) {
        mError = e;
        mDBTask.commitEnd(mContext, false);
        changeState(STATE_COMPLETED, this);
    }

    /**
     * A merged task succeeds whenever its absorber does; otherwise it needs mSuccess with no
     * recorded error.
     */
    public boolean isSuccess() {
        return mMergedBy != null && mMergedBy.isSuccess() || mSuccess && mError == null;
    }

    /**
     * Waiting-for-subtasks commits the record and reports a partial end (false) to the service and
     * listener. Completed reports the final end (true) and sets mCompleteSent so that stop will
     * not complete the task again.
     */
    private synchronized void onStateChanged(int state) {
        switch (state) {
            case STATE_FLAG_WAITING:
                break;
            case STATE_FLAG_RUNNING:
                send(FLAG_SENT_START);
                break;
            case STATE_FLAG_WAIT_SUBTASK:
                mDBTask.commitEnd(mContext, isSuccess());
                send(FLAG_SENT_PARTIAL);
                mSyncService.taskComplete(this, false);
                if (mListener != null) {
                    mListener.onComplete(this, false);
                }
                break;
            case STATE_FLAG_COMPLETED:
                send(FLAG_SENT_END);
                mSyncService.taskComplete(this, true);
                if (mListener != null) {
                    mListener.onComplete(this, true);
                }
                mCompleteSent = true;
                break;
        }
    }

    /**
     * Each notice is sent at most once. A partial notice implies the start notice and an end
     * notice implies both, which gives codes 0 for start, 2 for partial and 1 for end.
     */
    protected synchronized void send(int stateFlag) {
        if ((stateFlag & FLAG_SENT_START) != 0 && (mSendFlag & FLAG_SENT_START) == 0) {
            mSendFlag |= FLAG_SENT_START;
            onSend(0);
        }
        if ((stateFlag & FLAG_SENT_PARTIAL) != 0 && (mSendFlag & FLAG_SENT_PARTIAL) == 0) {
            mSendFlag |= FLAG_SENT_PARTIAL | FLAG_SENT_START;
            onSend(2);
        }
        if ((stateFlag & FLAG_SENT_END) != 0 && (mSendFlag & FLAG_SENT_END) == 0) {
            mSendFlag |= FLAG_SENT_END | FLAG_SENT_PARTIAL | FLAG_SENT_START;
            onSend(1);
        }
    }

    protected void onSend(int state) {
        // A broadcast goes out only if the request asks for notification. The partial code 2 is
        // suppressed unless the task has succeeded or carries an error.
        if (mReq != null && mReq.notify && (mError != null || mSuccess || state != 2)) {
            Intent intent = new Intent(DrasalioService.ACTION_SYNC);
            intent.setData(mReq.uri);
            intent.putExtra("state", state);
            if (mError != null) {
                intent.putExtra("error", mError);
            }
            if (mContext != null) {
                mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * By default any two tasks for the same account can merge, with two null accounts counting as
     * equal.
     */
    protected boolean canMerge(AbsScSyncTask o) {
        return LangUtils.equals(mAccount, o.mAccount);
    }

    /**
     * Returns null after an error, on a repeat call, or when the combined sync mode lacks USER.
     * Returned sub-tasks are registered by key, and a repeated key replaces the earlier entry.
     */
    public Collection<AbsScSyncTask> expand() {
        Collection<AbsScSyncTask> tasks = null;
        if (!mExpanded && mError == null) {
            mExpanded = true;
            if (isEnableWithSyncMode()) {
                onPrepareExpand(mMergedBy);
                tasks = onExpand();
                if (tasks != null) {
                    for (AbsScSyncTask task : tasks) {
                        mSubTasks.put(task.getTaskKey(), task);
                    }
                }
            }
        }
        return tasks;
    }

    /**
     * A merged task inherits its absorber's success, and one that isSame as its absorber may end
     * when the absorber ends.
     */
    protected void onPrepareExpand(AbsScSyncTask mergedBy) {
        if (mergedBy != null) {
            mSuccess = mergedBy.mSuccess;
        }
        if (mergedBy != null && isSame(mergedBy)) {
            markEndByMergedTask();
        }
    }

    protected abstract Collection<AbsScSyncTask> onExpand();

    public void end() {
        changeState(STATE_COMPLETED, this);
    }

    /**
     * Counts only final ends (complete true). The first sub-task error is kept, and removing the
     * last outstanding key completes this task.
     */
    @Override
    public void onComplete(AbsScSyncTask task, boolean complete) {
        if (complete) {
            final String key = task.getTaskKey();
            if (mError == null && task.mError != null) {
                mError = task.mError;
            }
            mSubTasks.remove(key);
            if (mSubTasks.isEmpty()) {
                changeState(STATE_COMPLETED, this);
            }
        }
    }

    public Runnable getRunner() {
        return this;
    }

    public synchronized void setFuture(Future<?> future) {
        mFuture = future;
    }

    protected synchronized boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Interrupts the worker. If the final notice has not been sent, it records a ThreadDeath error
     * and completes, which sends the end notice and reports to the service and listener.
     */
    public synchronized void stop() {
        if (mFuture != null) {
            mCanceled = true;
            mFuture.cancel(true);
            if (!mCompleteSent) {
                mError = new ThreadDeath();
                changeState(STATE_COMPLETED, this);
            }
        }
    }

    /**
     * Combines this task's mode with those of its direct merged tasks. For example, PART_SYNC (2)
     * with a merged USER (1) task gives 3, which enables expansion.
     */
    public synchronized int getSyncMode() {
        int syncMode = mSyncMode;
        if (mMergedTasks != null) {
            for (AbsScSyncTask task : mMergedTasks) {
                syncMode |= task.mSyncMode;
            }
        }
        return syncMode;
    }

    protected boolean isEnableWithSyncMode() {
        int syncMode = getSyncMode();
        return (syncMode & SYNC_MODE_USER) != 0;
    }

    public boolean isStopedByNet(int mask) {
        return (mSyncStopedByNet & mask) != 0;
    }

    /**
     * Decides where tryMerge nests a request and whether a merged task may end with its absorber.
     */
    protected abstract boolean isSame(AbsScSyncTask task);

    public abstract String getTaskKey();

    @Override
    public abstract int hashCode();
}
