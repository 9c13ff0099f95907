/*
 * A sync task that fetches one remote folder listing and hands it to FileSyncHelper, which mirrors
 * it into the local table. It is built from a content URI parsed into a FileReq and a DB task
 * record of type 1. run prepares the API, dispatches on that type, records success or the error,
 * and finally moves the task to state 7. canMerge, isSame and hashCode compare requests by fid and
 * by depth.
 */
package com.branoro.cloud.android.filesync;

import android.net.Uri;

import cn.drasalio.android.log.Log;

import com.branoro.cloud.android.AbsSubService;
import com.branoro.cloud.android.FileReq;
import com.branoro.cloud.android.DrasalioProvider;
import com.branoro.cloud.android.task.AbsScSyncTask;
import com.branoro.cloud.android.task.DBTaskModel;
import com.branoro.cloud.android.task.OnTaskCompleteListener;
import com.branoro.cloud.android.user.UserServiceImpl;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.client.model.SFileInfo;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.util.LangUtils;

public class FileSyncTask extends AbsScSyncTask {

    private final static String LOG_TAG = FileSyncTask.class.getSimpleName();

    private FileSyncHelper mHelper;

    public FileSyncTask(AbsSubService syncService, String account, Uri uri, OnTaskCompleteListener l, int mode) {
        super(syncService, account, uri, l, generateDBTask(new FileReq(uri)), mode);
        mHelper = new FileSyncHelper(mContext);
    }

    private static DBTaskModel generateDBTask(FileReq req) {
        // Records the requested fid with type 1, the only type that run handles.
        return new DBTaskModel(req.fid, 1, null);
    }

    @Override
    public String getTaskKey() {
        // Produces a key such as user1@12_3_10 for account user1, fid 12, gid 3 and parent 10.
        return mAccount
                + "@"
                + mReq.fid + "_" + mReq.gid + "_" + mReq.parent;
    }

    @Override
    public void run() {
        super.run();

        DrasalioLilacAPI api = onPrepare();
        // A null API ends the run before the try block, so the state change in its finally does
        // not happen.
        if (api == null) {
            return;
        }

        try {
            int type = mDBTask.getInt("type");

            boolean dbresult = false;
            switch (type) {
                case 1:
                    // Fetches the full listing for the requested gid and fid, with both trailing
                    // arguments set to 0.
                    SFileInfo sFile = api.getAllFilesList(mReq.gid, mReq.fid, 0, 0);

                    // 线程被终止
                    if (!isCanceled()) {
                        // A canceled task, or a listing whose files field is null, writes nothing,
                        // which leaves mSuccess false.
                        if (sFile.files != null) {
                            dbresult = mHelper.handleDrasalioFile(sFile);
                        }
                    }
                    break;
            }
            mSuccess = dbresult;
        } catch (Exception e) {
            // Codes 8 and 7 are logged as a missing target, and the provider is asked to delete
            // the local fid. Code 5 reports the account as expired. Any other error is kept in
            // mError. In every one of these paths, mSuccess is not set here.
            if (e instanceof DrasalioException
                    && (((DrasalioException) e).getErrorCode() == 8 || ((DrasalioException) e).getErrorCode() == 7)) {
                Log.w(LOG_TAG, "Target file/folder not exist.", e);
                DrasalioProvider.call(mContext.getContentResolver(), DrasalioProvider.getCallUri(), "delete", mReq.fid + "", null); // 删除
            } else if (e instanceof DrasalioException
                    && ((DrasalioException) e).getErrorCode() == 5) {
                accountExpired(mAccount);
            } else {
                mError = e;
                Log.w(LOG_TAG, "Meet exception when sync file info ", e);
            }
        } finally {
            // Runs after both success and error: the task moves to state 7 and its future is
            // cleared.
            changeState(7, this);
            setFuture(null);
        }

    }

    private void accountExpired(String account) {
        UserServiceImpl userService = mSyncService.mService.getSubService(UserServiceImpl.class);
        userService.authExpired(account);
    }

    @Override
    protected void onPrepareExpand(AbsScSyncTask task) {
        super.onPrepareExpand(task);
    }

    @Override
    protected Collection<AbsScSyncTask> onExpand() {
        // Never expands into subtasks: it returns null once canceled and an empty list otherwise.
        if (isCanceled()) {
            return null;
        }
        return new ArrayList<AbsScSyncTask>();
    }

    @Override
    protected boolean canMerge(AbsScSyncTask task) {
        // Tasks can merge when the base class allows it and both requests share the same fid and
        // depthFrom. isSame additionally requires depthTo to match.
        if (super.canMerge(task) && task != null && task instanceof FileSyncTask) {
            FileReq req = ((FileSyncTask) task).mReq;
            return LangUtils.equals(mReq.fid, req.fid) && mReq.depthFrom == req.depthFrom;
        }
        return false;
    }

    @Override
    protected boolean isSame(AbsScSyncTask task) {
        if (task != null && task instanceof FileSyncTask) {
            FileReq req = ((FileSyncTask) task).mReq;
            return canMerge(task) && mReq.depthFrom == req.depthFrom && mReq.depthTo == req.depthTo;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the account, fid and depthFrom. Two tasks that are the same and belong to the
        // same account therefore get equal hashes.
        int hash = LangUtils.HASH_SEED;
        hash = LangUtils.hashCode(hash, mAccount);
        hash = LangUtils.hashCode(hash, mReq.fid);
        hash = LangUtils.hashCode(hash, mReq.depthFrom);
        return hash;
    }

}
