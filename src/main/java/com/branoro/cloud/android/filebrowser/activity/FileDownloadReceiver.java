/*
 * Receives transfer broadcasts and, for download tasks, drives the activity's open-progress
 * dialog, refreshes its data and opens finished files. Status and task type default to 1405 and 1,
 * so an intent without them is handled as a finished download. Progress and completion touch the
 * dialog only when the broadcast fid equals the activity's current file fid. A file is opened only
 * when mDownloadType is 2.
 */
package com.branoro.cloud.android.filebrowser.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.branoro.cloud.android.util.FileUtil;

import java.io.File;

import org.apache.http.util.LangUtils;

/**
 * 文件下载广播接收器
 *
 */
public class FileDownloadReceiver extends BroadcastReceiver {

    public FileBrowserBasicActivity mContext;

    public FileDownloadReceiver(FileBrowserBasicActivity context) {
        mContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int transState = intent.getIntExtra("status",
                1405);
        int transType = intent.getIntExtra("task_type",
                1);
        switch (transType) {
            case 1:
                downloadTransStateHandle(transState, intent);
                break;
        }

    }

    private void downloadTransStateHandle(int transState, Intent intent) {
        // Without a "fid" extra this is 0, and if either path extra is missing, the concatenation
        // contains the text "null", so the file check below fails.
        long fid = intent.getLongExtra("fid", 0);
        String downLocalFie = intent
                .getStringExtra("local_path")
                + "/"
                + intent.getStringExtra("file_name");

        // mCurrentSFileInfo must be non-null when any broadcast arrives.
        long selectFid = mContext.mCurrentSFileInfo.fid;
        switch (transState) {
            case 1400:
                downloadTransRunning(fid, selectFid, intent);
                break;
            case 1405:
                downloadTransSuccess(fid, selectFid, downLocalFie, intent);
                break;
            default:
                // Any other status counts as a failure; the dialog is closed only for the file the
                // activity is tracking.
                if (LangUtils.equals(fid, selectFid)) {
                    // 下载失败
                    mContext.dissmissOpenProgressDlg();
                }
                break;
        }
    }

    /**
     * 下载过程
     *
     * @param downloadFileRemoteFid
     * @param selectedFileFid
     * @param intent
     */
    private void downloadTransRunning(Long downloadFileRemoteFid, Long selectedFileFid, Intent intent) {
        if (LangUtils.equals(selectedFileFid, downloadFileRemoteFid)
                && mContext.mDownloadType == 2) {
            // 如果是打开文件
            long totalSize = intent.getLongExtra("size", 0);
            long curSize = intent.getLongExtra("cursize", 0);
            if (totalSize != 0) {
                // For example, cursize 512 and size 2048 give 0.25 × 100 = 25; a size of 0 skips
                // the update.
                int currentProgress = (int) ((float) curSize / (float) totalSize * 100);
                mContext.updateDownloadFileProgress(currentProgress);
            }
        }
    }

    private void downloadTransSuccess(Long downloadFileRemoteFid,
                                      Long selectedFileFid, String localpath, Intent intent) {
        // A missing fid reads as 0 and passes; the data refresh runs for every download, but
        // opening is only for the tracked file.
        if (downloadFileRemoteFid >= 0) {
            mContext.notifyDataChanged();
            if (LangUtils.equals(selectedFileFid, downloadFileRemoteFid)) {
                downloadFileDone(mContext.mDownloadType, selectedFileFid, localpath);
                mContext.dissmissOpenProgressDlg();
            }
        }
    }

    private void downloadFileDone(int downloadType, long downloadFileFid, String localPath) {
        File localFile = new File(localPath);
        // Opens only when the path names an existing regular file.
        if (localFile.isFile()) {
            switch (downloadType) {
                case 2:
                    FileUtil.openFile(localFile, mContext);
                    break;
            }
        }

    }

}
