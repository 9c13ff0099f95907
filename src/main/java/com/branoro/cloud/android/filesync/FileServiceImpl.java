/*
 * A sub-service that turns refresh intents into file sync tasks and queues them on a
 * SyncTaskHandler. It also tracks in preferences which account the local file data belongs to. The
 * handler is created in generateHandler and seeded with that stored account; account switches,
 * data clears and task completions are then relayed to it. While the handler reports a sync in
 * progress, needKeepService overrides the base answer.
 */
package com.branoro.cloud.android.filesync;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.drasalio.android.log.Log;

import com.branoro.cloud.android.AbsSubService;
import com.branoro.cloud.android.MidConstants;
import com.branoro.cloud.android.DrasalioProvider;
import com.branoro.cloud.android.DrasalioService;
import com.branoro.cloud.android.task.AbsScSyncTask;
import com.branoro.cloud.android.task.OnTaskCompleteListener;
import com.branoro.cloud.android.task.SyncTaskHandler;
import com.branoro.cloud.android.user.UserServiceImpl;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.exception.DrasalioException;

import java.util.Set;

import org.apache.http.util.LangUtils;

public class FileServiceImpl extends AbsSubService
        implements OnTaskCompleteListener {

    private static final String LOG_TAG = FileServiceImpl.class.getSimpleName();
    private static final boolean LOGV = false;

    private final static String PREF_NAME = "file_serv";
    private final static String PREF_KEY_ACCOUNT = "synced_account";

    public final static String EXTRA_ACCOUNT = "account";

    public static final String ACTION_REFRESH = MidConstants.ACTION_REFRESH;

    private SyncTaskHandler mHandler;

    public FileServiceImpl(DrasalioService drasalioService) {
        super(drasalioService, PREF_NAME, true);
    }

    @Override
    public void onReceiveAction(Intent intent) {
        if (intent == null) {
            return;
        }

        Uri data = intent.getData();

        String account = intent.getStringExtra(EXTRA_ACCOUNT);

        // 当前同步账号
        UserServiceImpl mUserService = getAccountService();
        String currentAccount = mUserService.getCurrentAccount();
        // A missing or empty account extra means the current account is synced.
        if (TextUtils.isEmpty(account)) {
            account = currentAccount;
        }

        //1.生成同步任务
        FileSyncTask tempTask = new FileSyncTask(this, account, data, null, 1);

        // Only the current account that has an API may sync. Any other target fails the task at
        // once with code 5 and lets the service try to stop.
        if (LangUtils.equals(account, currentAccount) && mUserService.getApi(account) != null) {
            addTask(tempTask);
        } else {
            tempTask.startFailed(new DrasalioException(5, "SyncInfo can't work for account " + account));
            Log.w(LOG_TAG, "The request target account isn't logined or current. Stop sync task.");
            mService.tryStop();// 触发service.stop()逻辑
        }
    }


    /**
     * Relies on mHandler, which is assigned only in generateHandler.
     */
    private void addTask(AbsScSyncTask task) {
        mHandler.addTask(task);
    }

    @Override
    public void taskComplete(AbsScSyncTask task, boolean isSuccess) {
        mHandler.taskCompleted(task, isSuccess);
    }

    @Override
    public void onComplete(AbsScSyncTask task, boolean isSuccess) {
        if (isSuccess) {
            // The sync mode is read as bit flags; for example, mode 6 sets both the 4 bit and the
            // 2 bit.
            int mode = task.getSyncMode();
            boolean fullSynced = (mode & 4) != 0;
            boolean enqueueClean = (mode & 2) != 0;
            // 同步完成后的后续任务尚未安排
            if (task.isSuccess() && (!fullSynced || !task.isStopedByNet(4)) && enqueueClean && task.isStopedByNet(2)) {
            }
        }
    }

    @Override
    public void getNeedHandleAction(Set<String> outActions) {
        outActions.add(ACTION_REFRESH);
    }

    @Override
    public synchronized long needKeepService() {
        // Returns -1 while the handler is syncing. Before generateHandler has run, or while the
        // handler is idle, the base class value is used.
        return (mHandler == null || !mHandler.isInSyncing()) ? super.needKeepService() : -1L;
    }

    @Override
    protected Handler generateHandler(Looper looper) {
        mHandler = new SyncTaskHandler(looper, mService);
        // Restores the last synced account from preferences, so a recreated handler starts on the
        // same account.
        String account = mPreferences.getString(PREF_KEY_ACCOUNT, null);
        mHandler.changeAccount(account);
        return mHandler;
    }

    @Override
    public DrasalioLilacAPI getApi(String account) {
        return getAccountService().getApi(account);
    }

    private UserServiceImpl mAccountService;

    private UserServiceImpl getAccountService() {
        // Looked up from the owning service on first use and cached after that.
        if (mAccountService == null) {
            mAccountService = mService.getSubService(UserServiceImpl.class);
        }
        return mAccountService;
    }

    @Override
    public void onCurrentAccountChanged(String old, String now) {
        super.onCurrentAccountChanged(old, now);
        if (!TextUtils.isEmpty(now)) {
            String syncedAccount = mPreferences.getString(PREF_KEY_ACCOUNT, null);
            UserServiceImpl mAccountService = getAccountService();
            String current = mAccountService.getCurrentAccount();
            // When the current account is non-empty and differs from the previously synced one,
            // the old account's data is fully cleared (onlyCache false) before the new account is
            // stored.
            if (!TextUtils.isEmpty(current) && !TextUtils.isEmpty(syncedAccount) && !TextUtils.equals(current, syncedAccount)) {
                onClearUserData(syncedAccount, false);//切换到别的非空账户
            }

            // The stored account and the handler both take their value from getCurrentAccount, not
            // from the now argument.
            mPreferences.edit().putString(PREF_KEY_ACCOUNT, current).commit();
            mHandler.changeAccount(current);
        }
    }

    @Override
    public void onClearUserData(String account, boolean onlyCache) {
        super.onClearUserData(account, onlyCache);

        // Only a full clear of the synced account stops all tasks and asks the provider to
        // rebuild. Cache-only clears, and clears for other accounts, go no further than the base
        // class.
        if (!onlyCache) {
            String syncedAccount = mPreferences.getString(PREF_KEY_ACCOUNT, null);
            if (TextUtils.equals(account, syncedAccount)) {
                mHandler.stopAll();

                DrasalioProvider.call(mResolver, DrasalioProvider.getCallUri(), "rebuild", null, null);
            }
        }
    }

    @Override
    public void onDataCleared(String account) {
        super.onDataCleared(account);
        String syncedAccount = mPreferences.getString(PREF_KEY_ACCOUNT, null);
        // An empty account counts as clearing everything, so the handler is stopped and detached
        // from any account.
        if (TextUtils.isEmpty(account) || TextUtils.equals(account, syncedAccount)) {
            mHandler.stopAll();
            mHandler.changeAccount(null);
        }
    }
}
