/*
 * Handles the GROUP_REFRESH action for DrasalioService. Each received intent becomes a
 * GroupSyncTask queued on a SyncTaskHandler, but only when it targets the current account and that
 * account has an API (is logged in); otherwise the task fails at once and the service is asked to
 * stop. The account whose groups are stored is kept in preferences under "synced_account". When
 * the current account changes to a different user, that stored account's groups are cleared
 * through GroupProvider's CALL_REBUILD_DB and the handler switches account. needKeepService keeps
 * the service alive while the handler is syncing.
 */
package com.branoro.cloud.android.group;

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
import com.branoro.cloud.android.task.SyncTaskHandler;
import com.branoro.cloud.android.user.UserServiceImpl;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.exception.DrasalioException;

import java.util.Set;

import org.apache.http.util.LangUtils;

public class GroupServiceImpl extends AbsSubService {
    private static final String LOG_TAG = GroupServiceImpl.class.getSimpleName();
    
    private static final String PREF_NAME = "group_serv";
    // Pref Key
    private static final String PREF_KEY_SYNCED_ACCOUNT = "synced_account";
    
    // Action
    public static final String GROUP_REFRESH = MidConstants.ACTION_GROUP_REFRESH;
    
    // Extras
    public static final String EXTRA_ACCOUNT = "account";
    
    private static final boolean LOGV = false;
    
    // Services
    private UserServiceImpl mUserService;
    
    // Executor
    private SyncTaskHandler mHandler;
    
    public GroupServiceImpl(DrasalioService service) {
        super(service, PREF_NAME, true);
    }

    @Override
    protected Handler generateHandler(Looper looper) {
        // mHandler exists only after this runs; taskComplete, addTask and the account callbacks
        // all use it.
        mHandler = new SyncTaskHandler(looper, mService);
        
        // Restores the account the stored groups belong to, so the handler starts with it.
        final String syncedAccount = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null);
        mHandler.changeAccount(syncedAccount);
        return mHandler;
    }

    /**
     * Looked up from the service on first use and cached.
     */
    UserServiceImpl getmUserService() {
        if (mUserService == null) {
            mUserService = mService.getSubService(UserServiceImpl.class);
        }
        return mUserService;
    }
    
    @Override
    public DrasalioLilacAPI getApi(String account) {
        return getmUserService().getApi(account);
    }

    @Override
    public void getNeedHandleAction(Set<String> actionStrings) {
        actionStrings.add(GROUP_REFRESH);
    }

    @Override
    public void taskComplete(AbsScSyncTask task, boolean stopTask) {
        mHandler.taskCompleted(task, stopTask);
    }

    private void addTask(GroupSyncTask task) {
        mHandler.addTask(task);
    }

    @Override
    public void onReceiveAction(Intent intent) {
        if (intent == null) return;
        
        // Get from extra.
        final Uri path = intent.getData();
        String targetAccount = intent.getStringExtra(EXTRA_ACCOUNT);
        final UserServiceImpl userService = getmUserService();
        final String curAccount = userService.getCurrentAccount();
        
        // An intent without an account targets the current account.
        if (TextUtils.isEmpty(targetAccount)) {
            targetAccount = curAccount;
        }
        
        final GroupSyncTask task = new GroupSyncTask(this, targetAccount, path, null, 1);
        
        boolean mustStop = false;
        // LangUtils.equals treats two nulls as equal, so with no current account and none given,
        // the check passes and the API lookup decides.
        if (LangUtils.equals(targetAccount, curAccount)) {
            // 判断账户状态
            final DrasalioLilacAPI api = userService.getApi(targetAccount);
            // A null API means the account is not logged in.
            if (api == null) {
                // 未登录
                mustStop = true;
            } else {
                addTask(task);
            }
        } else {
            // 非当前账户
            mustStop = true;
        }
        
        if (mustStop) {
         // 停止
            task.startFailed(new DrasalioException(5, 
                    "SyncInfo can't work for account " + targetAccount));
            Log.w(LOG_TAG, "The request target account isn't logined or current. Stop sync task.");
            // Try stopping service.
            mService.tryStop();
        }
    }

    /**
     * Keeps the service while a sync task is running.
     */
    @Override
    public synchronized long needKeepService() {
        boolean canStop = true;
        if (mHandler != null && mHandler.isInSyncing()) {
            // 有正在执行的任务
            canStop = false;
        }
        // -1 is returned while a task is syncing; otherwise the base class decides.
        return canStop ? super.needKeepService() : -1L;
    }

    @Override
    public void onCurrentAccountChanged(String oldAccount, String curAccount) {
        super.onCurrentAccountChanged(oldAccount, curAccount);

        // An empty current account, such as after logout, leaves the stored account and the
        // handler unchanged.
        if (!TextUtils.isEmpty(curAccount)) {
            // 有机会写入数据库，如果此时另外账号，则清除
            String syncedAccount = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null);
            UserServiceImpl mUserService = getmUserService();
            String userName = mUserService.getCurrentAccount();

            // With "a" stored and "b" now current, the groups synced for "a" are cleared before
            // "b" is recorded; nothing is cleared when either name is empty.
            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(syncedAccount)
                    && !TextUtils.equals(userName, syncedAccount)) {
                // 新用户，清理数据
                onClearUserData(syncedAccount, false);
            }

            // commit() writes synchronously, so the stored account is updated before the handler
            // switches.
            mPreferences.edit().putString(PREF_KEY_SYNCED_ACCOUNT, userName).commit();
            mHandler.changeAccount(userName);
        }
    }

    @Override
    public void onClearUserData(String account, boolean fromNotify) {
        super.onClearUserData(account, fromNotify);
        
        // Clearing runs only for a direct request and only when the account matches the stored
        // one; it stops pending tasks first, then rebuilds the table.
        if (!fromNotify) {
            final String userName = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null);
                        
            if (TextUtils.equals(account, userName)) {
                // 停止所有任务
                mHandler.stopAll();
                
                // 清空数据表
                DrasalioProvider.call(mResolver, DrasalioProvider.getCallUri(),
                        GroupProvider.CALL_REBUILD_DB, null, null);
            }
        }
    }
}
