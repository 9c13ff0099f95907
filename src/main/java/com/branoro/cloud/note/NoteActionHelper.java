/*
 * Uploads a note file into a fixed cloud folder and hands note files to other apps for sending.
 * upload(account, note) asks the activity's action service to look up the folder by path, and the
 * result arrives later in a callback. On success, the returned FileInfo goes to upload(note,
 * folder). On error, createFolder makes the folder at the root and then uploads into it. The
 * two-argument upload sets the note row's transtate to 2 in the note content provider, then starts
 * the upload service for the note's local path.
 */
package com.branoro.cloud.note;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import cn.drasalio.android.utils.CacheUtils;
import cn.drasalio.android.utils.FileUtils;

import com.branoro.cloud.android.BasicActivity;
import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.MidConstants;
import com.branoro.cloud.android.Result;
import com.branoro.cloud.android.DrasalioService;
import com.branoro.cloud.android.file.FileInfo;
import com.branoro.cloud.android.trans.NoteModel;
import com.branoro.cloud.android.util.FileUtil;
import com.branoro.cloud.note.bean.NoteInfo;

import java.io.File;

/**
 * 便签的上传与发送
 */
public class NoteActionHelper {
	private BasicActivity mContext;
	
	private String mRootName = "我的便笺";
	private String mRootPath = "/" + mRootName;
	private static String mLocalName = "MyNote";

	public NoteActionHelper(BasicActivity context) {
		mContext = context;
	}
	
	/**
	 * Returns the MyNote directory under the external data dir, creating it if needed. Permissions
	 * are set only when the directory exists after mkdirs, so a failed creation still returns the
	 * File without touching permissions.
	 */
	public static File getLocalRootFile(Context mContext){
		File rootFile = CacheUtils.getExternalDataDir(mContext, false);
		File parentFile = new File(rootFile, mLocalName);
		parentFile.mkdirs();
		if (parentFile.exists())
			FileUtils.setPermissions(parentFile.getAbsolutePath(), 0775, -1, -1);
		return parentFile;
	}
	
	/**
	 * Returns null when the result has no bundle or the bundle has no "files" entry.
	 */
	private FileInfo parseCallbackResult(Result result){
		Bundle bundle = result.getBundle();
		FileInfo fileinfo = null;
		if (bundle != null) {
			fileinfo = bundle.getParcelable("files");
		}
		return fileinfo;
	}
	
	public void upload(String currentAccount, final NoteInfo noteInfo) {
		try {
			// The lookup is asynchronous. Any error reported in the result, not only a missing
			// folder, sends the flow to createFolder.
			mContext.mActionService.getFileInfoByPath(currentAccount, 0L, mRootPath, new ICallback.Stub() {
				@Override
				public void done(Result result) throws RemoteException {
					boolean success = result.getError() == null;
					
					if (success) {
						FileInfo fileinfo = parseCallbackResult(result);
						upload(noteInfo, fileinfo);
					} else {
						createFolder(noteInfo);
					}
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the root note folder under group 0 and parent 0. If creation reports an error,
	 * nothing more happens and the note is not uploaded.
	 */
	public void createFolder(final NoteInfo mNoteInfo) {
		try {
			mContext.mActionService.createDir(mContext.getCurrentAccount(), 0L, 0L, mRootName, new ICallback.Stub() {
				@Override
				public void done(Result result) throws RemoteException {
					boolean success = result.getError() == null;
					
					if (success) {
						FileInfo fileinfo = parseCallbackResult(result);
						upload(mNoteInfo, fileinfo);
					}
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The folder's gid and fid pick the target group and parent folder. The provider row is
	 * updated before the service starts, so the list can show the new transfer state right away.
	 */
	public void upload(NoteInfo mNoteInfo, FileInfo fileinfo) {
		ContentValues values = new ContentValues();
		values.put("transtate", Integer.valueOf(2));
		mContext.getContentResolver().update(
				ContentUris.withAppendedId(NoteModel.getContentUri(), mNoteInfo.id), values, null, null);

		Intent intent = new Intent(mContext, DrasalioService.class);
		intent.setAction(MidConstants.ACTION_UPLOAD_FILES);
		intent.putExtra("gid", fileinfo.gid);
		intent.putExtra("parent", fileinfo.fid);
		// Exactly one local path is sent per call.
		intent.putExtra("files", new String[] { mNoteInfo.lpath });
		intent.putExtra("over", true);
		mContext.startService(intent);
	}
	
	/**
	 * Wraps the path in a File and passes it to FileUtil.sendFile with the activity as context.
	 */
	public void doSendNote(String lpath) {
		File file = new File(lpath);
		FileUtil.sendFile(mContext, file);
	}
	
}
