/*
 * Syncs the group list of one account: the constructor records a task of type 3 for the Uri, and
 * run() gets an API client from onPrepare, fetches the groups, passes them to GroupSyncHelper
 * unless canceled, stores the outcome in mSuccess and sets state 7. canMerge, isSame and hashCode
 * compare the FileReq fid and depth fields so that matching group tasks can be combined or treated
 * as one.
 */
package com.branoro.cloud.android.group;

import android.net.Uri;

import com.branoro.cloud.android.AbsSubService;
import com.branoro.cloud.android.FileReq;
import com.branoro.cloud.android.task.AbsScSyncTask;
import com.branoro.cloud.android.task.DBTaskModel;
import com.branoro.cloud.android.task.OnTaskCompleteListener;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.model.SGroupInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.util.LangUtils;

public class GroupSyncTask extends AbsScSyncTask {
	/**
	 * Field initializers run after the superclass constructor returns, so mContext already holds
	 * whatever that constructor assigned.
	 */
	private GroupSyncHelper mHelper = new GroupSyncHelper(mContext);
	public GroupSyncTask(AbsSubService syncService,String account, Uri uri, OnTaskCompleteListener listener, int syncMode) {
		// generateDBTask is static because arguments to super() cannot use the instance being
		// built.
		super(syncService, account, uri, listener, generateDBTask(new FileReq(uri)), syncMode);
	}
	private static DBTaskModel generateDBTask(FileReq req) {
		// task type 3: group list sync
		return new DBTaskModel(req.fid, 3, null) ;
	}
	@Override
	public String getTaskKey() {
		// For account "u1" the key is "u1@group", shared by every group task of that account
		// whatever its Uri.
		String taskKey = mAccount + "@group";
		return taskKey;
	}
	@Override
	public void run() {
		super.run();
		DrasalioLilacAPI api = onPrepare();
		// This return is outside the try, so the finally block does not run and the task state is
		// left unchanged.
		if (api == null)
			return;
		try {
			int taskType = mDBTask.getInt("type");
			boolean success = false;
			switch (taskType) {
			case 3:
				List<SGroupInfo> groupInfos = api.getGroupList();
				// Checked after the fetch, so a task canceled during the request does not write
				// its result.
				if (!isCanceled()) {
					success = mHelper.handleGroupInfo(groupInfos);
				}
				break;
			default:
				break;
			}
			mSuccess = success;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// state 7: task finished
			changeState(7, this);
			// Runs on success, failure and exception alike; an exception skips the assignment
			// above and leaves mSuccess as it was.
			setFuture(null);
		}
	}
	@Override
	protected void onPrepareExpand(AbsScSyncTask mergedBy) {
		super.onPrepareExpand(mergedBy);
	}
	@Override
	protected Collection<AbsScSyncTask> onExpand() {
		if (isCanceled())
			return null;
		ArrayList<AbsScSyncTask> tasks = new ArrayList<AbsScSyncTask>();
		return tasks;
	}

	@Override
	protected boolean canMerge(AbsScSyncTask task) {
		if (super.canMerge(task) && task != null && task instanceof GroupSyncTask) {
			GroupSyncTask targetTask = (GroupSyncTask) task;
			FileReq targetReq = targetTask.mReq;
			// Merging needs the parent's check plus equal fid, depthFrom and partSelection; isSame
			// further requires equal depthTo.
			if (mReq.fid == targetReq.fid) {
				if (mReq.depthFrom == targetReq.depthFrom
						&& mReq.partSelection == targetReq.partSelection)
					return true ;
			}
		}

		return false ;
	}

	@Override
	protected boolean isSame(AbsScSyncTask task) {
		if (task != null && task instanceof GroupSyncTask) {
			GroupSyncTask targetTask = (GroupSyncTask) task;
			FileReq otherReq = targetTask.mReq;
			if (canMerge(task)) {
				if (mReq.depthFrom == otherReq.depthFrom && mReq.depthTo == otherReq.depthTo)
					return true ;
			}
		}
		return false ;
	}

	@Override
	public int hashCode() {
		int hash = LangUtils.hashCode(LangUtils.HASH_SEED, mAccount);
		hash = LangUtils.hashCode(hash, mReq.fid);
		hash = LangUtils.hashCode(hash, mReq.depthFrom);
		return hash ;
	}
}
