/*
 * Dispatches clicks in the file-action dialogs by the integer tag of the clicked view, acting on
 * the activity's mCurrentSFileInfo. Some ids first dismiss the dialog they came from. Each id then
 * goes to one of three handlers: permission-checked actions, sort orders or download. All work is
 * done through the activity, by showing dialogs or toasts, or by starting downloads, shares and
 * sorts.
 */
package com.branoro.cloud.android.filebrowser.activity;

import android.view.View;

import cn.drasalio.android.utils.FileUtils;
import cn.drasalio.android.utils.SDCardUtil;

import com.branoro.cloud.android.filebrowser.FileAclRight;
import com.branoro.cloud.android.filesync.FileModel;
import com.branoro.cloud.android.share.ShareAuth;
import com.branoro.cloud.client.model.SFileInfo;
import com.branoro.connect.R;

import java.io.File;

public class FileClickListener implements View.OnClickListener {

	FileBrowserBasicActivity mContext;
	public FileClickListener(FileBrowserBasicActivity context) {
		mContext = context;
	}

	@Override
	public void onClick(View v) {
		// The tag must be an Integer; a null tag throws NullPointerException on unboxing.
		int actionId = (Integer) v.getTag();
		SFileInfo mSFileInfo =mContext.mCurrentSFileInfo;
		
		switch (actionId) {
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			// Id 11 reaches handleDialogAction but has no case there, so its only effect is this
			// dismissal.
			mContext.dismissDialog(10);
			// 关闭对话框后继续处理
		case 1:
		case 2:
		case 8:
			handleDialogAction(actionId, mSFileInfo);
			break;

		case 3:
		case 4:
			mContext.dismissDialog(9);
			handleDialogAction(actionId, mSFileInfo);
			break;
			
		case 29:
		case 30:
		case 31:
			mContext.dismissDialog(12);
			handleFileActionSort(actionId);
			break;
			
		case 0:
			// Type 1 marks a plain download; FileDownloadReceiver opens a finished file only when
			// the type is 2.
			mContext.setDownloadType(1);
			handleFileActionDownload(actionId,mSFileInfo);
			break;
		default:
			break;
		}
	}


    /**
     * 处理下载，下载有两种类型，一个是直接下载到本地，
     * 一种是下载到本地sd卡后，如果需要打开文件处理，再从本地打开文件
     * @param actionId
     */
    private void handleFileActionDownload(int actionId,SFileInfo mSFileInfo){
    	// Without an SD card, only a toast is shown and no permission check runs.
    	if(!SDCardUtil.isSDCardReady()){
    		mContext.showNoSDcardMsgToast();
    		return;
    	}
    	
    	if (FileAclRight.isHasDownloadRight(mSFileInfo.fid, mSFileInfo.right)) {
    		File localFile = mContext.getLocalFile(mSFileInfo.getFid(),mSFileInfo.getName());
    		switch (actionId) {
    		case 0:
    			// An existing local copy leads to dialog 3 instead of a second download task.
    			if (localFile.exists()) {
    				mContext.showDialog(3);
    			} else {
    				mContext.doAddDownloadTask(mSFileInfo.gid,mSFileInfo.fid,mSFileInfo.parent,mSFileInfo.name, true);
    			}
    			break;
    		default:
    			break;
    		}
    	} else {
    		mContext.showMsgToast(mContext.getString(R.string.access_deny_download));
    	}
    }
    
    /**
     * 处理文件排序
     * @param actionId
     */
    private void handleFileActionSort(int actionId){
    	switch (actionId) {
		case 29:
			// Each order clause sorts by attr descending first, so rows are grouped by attribute
			// before name, size or time. The field must be set before doSortFile runs.
			mContext.mCurrentOrderType = "attr COLLATE LOCALIZED DESC,name COLLATE LOCALIZED ASC";
			mContext.doSortFile();
			break;
		case 30:
			mContext.mCurrentOrderType = "attr COLLATE LOCALIZED DESC,size COLLATE LOCALIZED DESC";
			mContext.doSortFile();
			break;
		case 31:
			mContext.mCurrentOrderType = "attr COLLATE LOCALIZED DESC,mtime COLLATE LOCALIZED DESC";
			mContext.doSortFile();
			break;
		}
    }
    
    public void handleDialogAction(int actionId,SFileInfo mSFileInfo) {
		
		//处理一些简单事务
		switch (actionId) {
		case 1:
			if (FileAclRight.isHasDeleteRight(mSFileInfo.fid, mSFileInfo.right)) {
				mContext.showDialog(2);
			} else {
				mContext.showMsgToast(mContext.getString(R.string.access_deny_delete));
			}
			break;
			
		case 10:
			if (FileAclRight.isHasMoveRight(mSFileInfo.fid, mSFileInfo.right)) {
				mContext.showDialog(8);
			} else {
				mContext.showMsgToast(mContext.getString(R.string.access_deny_rename));
			}
			break;
		case 9:
			// Unlike the other cases, this one acts on the first selected fid, not on mSFileInfo;
			// in part 1 the move right is not checked.
			FileModel fileModel = mContext.getFileModelByFid(mContext.getFirstSelectedFid());
			SFileInfo fileInfo = new SFileInfo(fileModel);
			boolean mHasMoveRight;
			if (mContext.mSelectPart == 1){
				mHasMoveRight = true;
			} else {
				mHasMoveRight = FileAclRight.isHasMoveRight(fileInfo.fid, fileInfo.right);
			}
			if(mHasMoveRight){
				mContext.forwardToSelectedFolderActivity(fileInfo);
			}else{
				mContext.showMsgToast(mContext.getString(R.string.access_deny_move));
			}
			break;
		case 13:
			if (FileAclRight.isHasDownloadRight(mSFileInfo.fid, mSFileInfo.right)) {
				File localFile = mContext.getLocalFile(mSFileInfo.fid,mSFileInfo.name);
				// The old local copy is removed first, so that downloadFile(false) fetches a fresh
				// one.
				if(localFile.exists()){
					FileUtils.deletes(localFile);
				}
				mContext.downloadFile(false);
			} else {
				mContext.showMsgToast(mContext.getString(R.string.access_deny_read));
			}
			
			break;
			
		case 2:
			if (FileAclRight.isHasShareRight(mSFileInfo.fid, mSFileInfo.right)) {
				mContext.showDialog(9);
			} else {
				mContext.showMsgToast(mContext.getString(R.string.access_deny_share));
			}
			break;
		case 8:
			mContext.showDialog(10);
			break;
		case 3:
			ShareAuth shareAuthOpen = new ShareAuth(); 
			// Type 0 has no expiry and share type 3, while case 4 uses type 1, share type 2 and an
			// expiry.
			shareAuthOpen.type = 0;
			mContext.setShareType(3); 
			mContext.doCreateShare(mSFileInfo, shareAuthOpen);
			break;
		case 4:
			ShareAuth shareAuthSecret = new ShareAuth(); 
			shareAuthSecret.type = 1;
			// 有效期一周
			shareAuthSecret.expires = System.currentTimeMillis() + 604800000L;
			mContext.setShareType(2);
			mContext.doCreateShare(mSFileInfo, shareAuthSecret);
			break;
			
		case 12:
			mContext.doCopyFilePath(mSFileInfo);
			break;
		
		default:
			break;
		}
	}
}
