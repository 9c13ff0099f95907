/*
 * Receives the result of a remote file operation through the ICallback binder stub and turns it
 * into a Message for a FileOptListener. done packs the file name and extras for each operation
 * into a Bundle, sets arg1 to 1 or 0 for the listed ids, puts the error into obj and posts the
 * message. A Handler then calls the listener method that matches the message's what code. Success
 * means a non-null result whose error is null.
 */
package com.branoro.cloud.android.filebrowser.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.Result;
import com.branoro.cloud.android.filebrowser.FileOptListener;
import com.branoro.cloud.android.share.ShareInfo;

public class FileOptCallback extends ICallback.Stub {
	
	private FileOptListener mListener;
	
	private String mFilename;

	private int mOptActionID;
	
	/**
	 * Set only by the second constructor, otherwise 0; it is read only for operation 11.
	 */
	private int mShareOptID;
	
	public FileOptCallback(FileOptListener fileOptListener, String filename, int optActionID){
		mListener = fileOptListener;
		mFilename = filename;
		mOptActionID = optActionID;
	}
	
	public FileOptCallback(FileOptListener fileOptListener, String filename, int optActionID, int shareOptID) {
		this(fileOptListener, filename, optActionID);
		mShareOptID = shareOptID;
	}

	@Override
	public void done(Result result) throws RemoteException {
		handleFileOperationCallback(mOptActionID, mFilename, result);
	}
	

	/**
	 * 处理文件操作回调告知
	 * 
	 * @param optActionID
	 *            当前是那种文件操作
	 * @param result
	 *            当前操作的执行结果
	 * @param optFilename
	 *            用来记录当前进行操作的文件或文件夹名。用于展示UI消息
	 */
	private void handleFileOperationCallback(int optActionID, String optFilename,
			Result result) { 
		boolean success = false;
		Bundle extra = new Bundle();
		extra.putString("extra_call_back_name",
				optFilename);
		// A null result leaves success false, sends only the name in the extras and leaves obj
		// unset.
		if (result != null) {
			//对返回结果进行检测处理
			if (result.getError() == null) {
				success = true;
			} else {
				success = false;
			}

			switch (optActionID) {
			case 9:
				// 将操作的文件名放入extra中
				extra.putString(
						"extra_call_rename",
						mFilename);
				break;

			case 1:
				if (success) {
					// The new task id is read from the "_id" key of the result bundle.
					int taskId = result.getBundle().getInt("_id");
					// 下载任务创建成功，将返回的任务id放入extra中
					extra.putInt(
							"extra_call_back_task_id",
							taskId);
				}
				break;

			case 11:
				// The result object is passed on as the "files" parcelable, along with the share
				// option id.
				ShareInfo shareInfo = (ShareInfo) result.getResult();
				extra.putInt("share_opt_id",
						mShareOptID);
				extra.putParcelable("files",
						shareInfo);
				break;

			default:
				break;
			}
		}

		sendFileOptCallbackMessage(optActionID, success, extra, result);
	}

	/**
	 * 根据当前需要的命令码发送操作回调消息
	 * 
	 * @param optActionID
	 *            命令
	 * @param success
	 *            当前操作是否正确完成
	 * @param extra
	 *            传递的内容
	 * @param result
	 *            当前操作返回进行处理之前的依据
	 */
	private void sendFileOptCallbackMessage(int optActionID, boolean success,
			Bundle extra, Result result) {
		// Posting through the Handler moves the listener call off the binder thread onto the
		// looper of the thread that built this object.
		Message msg = mFileOptCallbackHandler.obtainMessage(optActionID);
		switch (optActionID) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
		case 9:
		case 11:
			if (success) {
				msg.arg1 = 1;
			} else {
				msg.arg1 = 0;
			}
			break;

		default:
			break;
		}

		if (result != null)
			msg.obj = result.getError();
		msg.setData(extra);

		msg.sendToTarget();
	}
	
	/**
	 * 处理文件操作回调函数
	 */
	private Handler mFileOptCallbackHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Id 5 gets an arg1 above but has no case here, so no listener is called for it.
			switch (msg.what) {
			case 4:
				mListener.createNewFolderOperationDone(msg);
				break;
			case 7:
				mListener.moveOperationDone(msg);
				break;
			case 9:
				mListener.renameOperationDone(msg);
				break;
			case 2:
				mListener.addDownloadTaskOperationDone(msg);
				break;
			case 1:
				mListener.addDirectDownloadTaskOperationDone(msg);
				break;
			case 11:
				mListener.shareLinkOperationDone(msg);
				break;
			case 3:
				mListener.cancleDirectDownloadOperationDone(msg);
				break;
			}
			return false;
		}
	});
	
}
