/*
 * Pairs a download's file description with the center address, credentials, bucket and key needed
 * to fetch it. XserverDownloadMaster fills it and CenterDownloadMaster reads both halves; the
 * no-arg constructor leaves both fields null.
 */
package com.branoro.cloud.ufa.download;

import com.branoro.cloud.ufa.download.model.DownloadFile;
import com.branoro.cloud.ufa.upload.model.CenterInfo;

public class DownloadFilePack {
	private DownloadFile mFileInfo = null;//文件信息
	private CenterInfo mCenterInfo = null;//CENTER信息
	
	public DownloadFilePack() {
		super();
	}
	
	public DownloadFilePack(DownloadFile mFileInfo, CenterInfo mCenterInfo) {
		super();
		this.mFileInfo = mFileInfo;
		this.mCenterInfo = mCenterInfo;
	}

	public DownloadFile getmFileInfo() {
		return mFileInfo;
	}
	public void setmFileInfo(DownloadFile mFileInfo) {
		this.mFileInfo = mFileInfo;
	}
	public CenterInfo getmCenterInfo() {
		return mCenterInfo;
	}
	public void setmCenterInfo(CenterInfo mCenterInfo) {
		this.mCenterInfo = mCenterInfo;
	}

}
