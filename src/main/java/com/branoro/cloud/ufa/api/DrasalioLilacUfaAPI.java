/*
 * Handles large-file upload and download against the cloud service by combining quota checks with
 * the XServer upload and download proxies. An upload checks free space, asks the server to start
 * the upload, sends the data parts and then commits. A reply saying the file already exists, or
 * one with the exited flag set, ends the upload early as success. A download resumes from the
 * local file's current length and asks only for the remaining byte range. Every network call goes
 * through one DrasalioLilacPost built from the constructor's transmitter, with the token held by
 * the superclass.
 */
package com.branoro.cloud.ufa.api;

import android.os.Bundle;

import cn.drasalio.android.http.SscHttpTransmitter;
import cn.drasalio.android.log.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.branoro.cloud.client.DrasalioFilePaserHelper;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.client.model.SFileInfo;
import com.branoro.cloud.client.model.SUserQuota;
import com.branoro.cloud.trans.DrasalioDef.OnUpDownload;
import com.branoro.cloud.trans.DrasalioDef.DrasalioAPIResult;
import com.branoro.cloud.ufa.DrasalioLilacPost;
import com.branoro.cloud.ufa.download.proxy.ProxyDownloadInfo;
import com.branoro.cloud.ufa.download.proxy.XServerDownloadProxy;
import com.branoro.cloud.ufa.upload.proxy.ProxyUploadInfo;
import com.branoro.cloud.ufa.upload.proxy.XServerUploadProxy;

import java.io.File;

public class DrasalioLilacUfaAPI extends DrasalioLilacAPI {
	private static final String TAG = "DrasalioLilacUfaAPI";
	public static final String TASK_PREF_NAME = "ufa_task_pref_name";
	/**
	 * Created once in the constructor from the same transmitter the superclass receives, and
	 * shared by every proxy call in this class.
	 */
	private DrasalioLilacPost mScLilacPost = null;

	public DrasalioLilacUfaAPI(String token, SscHttpTransmitter transmitter) {
		super(token, transmitter);
		mScLilacPost = new DrasalioLilacPost(transmitter);
	}

	/**
	 * 云盘大文件上传
	 * @param gid 若为0，则为个人盘，否则为共享目录盘
	 * @param localpath	本地文件路径
	 * @param overWrite 是否覆盖同名文件
	 */
	@Override
	public DrasalioAPIResult uploadSSS(long gid, long parent, long pos, String localpath, boolean overWrite, OnUpDownload listener) throws DrasalioException{
		Log.i(TAG, "UFA upload");
		Bundle params = new Bundle();

		// Only the file's last path segment is sent as the remote name; the local directory is not
		// sent.
		File file = new File(localpath);
		String filename = file.getName();
		DrasalioAPIResult result = DrasalioAPIResult.Error;

		// Passes a new Bundle as params; _uploadSSS looks in it for saved task info keyed by
		// localpath.
		result = _uploadSSS(gid, parent, pos, localpath, filename, overWrite, listener, params);

    	return result;
	}
	
   /**
    * 上传大文件
    */
    private DrasalioAPIResult _uploadSSS(long gid, long parent, long fid, String localpath, String filename, boolean overwrite, OnUpDownload listener, Bundle params) throws DrasalioException{
    	DrasalioAPIResult result = DrasalioAPIResult.Error;
    	File file = new File(localpath);

    	// Free space is checked against the whole file length before any server request, so a
    	// shortfall returns SpaceOver without contacting the upload proxy.
    	if (!isQuotaEnough(gid, file.length())) {
    		result = DrasalioAPIResult.SpaceOver;
    	} else {
    		ProxyUploadInfo proxyUploadInfo = XServerUploadProxy.requestUpload(getToken(), parent, gid, file, filename, file.length(), overwrite, mScLilacPost);
    		
    		// Any stat other than OK or ERR_FILE_ALREADY_EXIST (compared ignoring case) leaves the
    		// result at Error.
    		if (proxyUploadInfo.result.stat.equalsIgnoreCase("OK") || proxyUploadInfo.result.stat.equalsIgnoreCase("ERR_FILE_ALREADY_EXIST")) {
    			// Parts are sent only for a plain OK reply without the exited flag; an existing
    			// file or the exited flag goes to the else branch, which reports OK without
    			// sending any data.
    			if (!proxyUploadInfo.exited && !proxyUploadInfo.result.stat.equalsIgnoreCase("ERR_FILE_ALREADY_EXIST")) {
    				if (params.containsKey(localpath)) {
    					// Saved task info is a JSON string keyed by the local path, and each entry
    					// of its cis array is appended to proxyUploadInfo.fileInfo.cis before
    					// uploadPart runs.
    					String taskInfo = params.getString(localpath);
    					Log.i(TAG, "taskInfo " + taskInfo);
    					JSONObject info = JSON.parseObject(taskInfo);
    					JSONArray cis = info.getJSONArray("cis");
    					for (int i = 0; i < cis.size(); i++) {
    						proxyUploadInfo.fileInfo.cis.add(cis.getString(i));
    					}
    				}
    				// Commit happens only after uploadPart reports OK; any other result, such as a
    				// cancel, is logged and returned as it is.
    				result = XServerUploadProxy.uploadPart(mScLilacPost, file, filename, listener, proxyUploadInfo);
    				if (!result.equals(DrasalioAPIResult.OK)) {
    					Log.i(TAG, "uploadPart result " + result.name());
    				} else {
    					// The commit uses the fileUploadId issued by requestUpload, and a null
    					// SFileInfo from it turns the result into Error.
    					SFileInfo fileInfo = XServerUploadProxy.commitUpload(mScLilacPost, getToken(), proxyUploadInfo.fileUploadId, proxyUploadInfo.fileInfo, overwrite);
    					if (fileInfo != null) {
    						result = DrasalioAPIResult.OK;
    					} else {
    						result = DrasalioAPIResult.Error;
    					}
    				}
    			} else {
    				// The file info in the reply is parsed, but this branch returns OK whether or
    				// not parsing yields a value.
    				SFileInfo fileInfo = DrasalioFilePaserHelper.parserFileInfoResult(proxyUploadInfo.result.json.getJSONObject("fileInfo"));
    				if (fileInfo != null) {
    					result = DrasalioAPIResult.OK;
    				}
 				   result = DrasalioAPIResult.OK;
    			}
    		}
    	}

    	return result;
    }
	
	/**
	 * 下载大文件
	 */
	@Override
 	public DrasalioAPIResult downloadSSS(File file, long gid, long fid, long parent, boolean append, OnUpDownload listener) throws DrasalioException{
 		Log.i(TAG, "UFA download");
 		DrasalioAPIResult result = DrasalioAPIResult.Error;
        // The size comes from the server's file record, not from the local file, and it bounds the
        // byte range requested below.
        SFileInfo fileInfo = getFileInfoByFid(gid, fid);
        Log.i(TAG, "size=" + fileInfo.getSize());
        result = _downloadSSS(file, gid, fid, parent, append, fileInfo.getSize(), listener);
        
        return result;
 	}
 	
 	private DrasalioAPIResult _downloadSSS(File file, long gid, long fid, long parent, boolean append, long size, OnUpDownload listener) throws DrasalioException{
 		DrasalioAPIResult result = DrasalioAPIResult.Error;
    	String name = file.getName();
        Log.i(TAG, "Filename = " + name);
        // Without append, any existing local file is deleted so the download starts again at byte
        // 0.
        if(append == false){
            if(file.exists() && file.isFile()){
                file.delete();
            }
        }
        // The local file length is the resume point: with a size of 1000 and 400 bytes already on
        // disk, the request asks for pos 400 and len 600.
        long pos = file.length();
        long len = size-pos;
        ProxyDownloadInfo info = XServerDownloadProxy.requestDownload(getToken(), fid, gid, pos, len, mScLilacPost);
    	// A non-OK stat throws DrasalioException with code 1, carrying the raw response JSON as its
    	// message.
    	if (!info.result.stat.equalsIgnoreCase("OK")) {
    		throw new DrasalioException(1, info.result.json.toJSONString());
    	} else {
    		// downloadData receives the full size rather than len, together with the file it
    		// writes to.
    		result = XServerDownloadProxy.downloadData(mScLilacPost, info, size, file, listener);
    	}
    	return result;
    }
 	
 	/**
	 * 根据路径上传文件
	 * @param gid 若为0，则为个人盘，否则为共享目录盘
	 * @param localpath	本地文件路径
	 * @param overWrite 是否覆盖同名文件
	 */
	private DrasalioAPIResult _uploadByPath(long gid, String fileRemotePath, long fid, String localpath, String filename, boolean overWrite, OnUpDownload listener) throws DrasalioException{		
		DrasalioAPIResult result = DrasalioAPIResult.Error;
		File file = new File(localpath);

    	// This is the same quota check as in _uploadSSS, and SpaceOver is returned before any
    	// server request.
    	if (!isQuotaEnough(gid, file.length())) {
    		result = DrasalioAPIResult.SpaceOver;
    	} else {
    		ProxyUploadInfo proxyUploadInfo = XServerUploadProxy.requestUploadByPath(getToken(), fileRemotePath, gid, file, filename, file.length(), overWrite, mScLilacPost);
    		
    		// Only a stat of OK goes on; there is no ERR_FILE_ALREADY_EXIST case here, and an
    		// exited reply is reported as OK without sending data.
    		if (proxyUploadInfo.result.stat.equalsIgnoreCase("OK")) {
    			if (proxyUploadInfo.exited) {
       				SFileInfo fileInfo = DrasalioFilePaserHelper.parserFileInfoResult(proxyUploadInfo.result.json.getJSONObject("fileInfo"));
       				if (fileInfo != null) {
       					result = DrasalioAPIResult.OK;
       				}
    				result = DrasalioAPIResult.OK;
    			} else {
    				result = XServerUploadProxy.uploadPart(mScLilacPost, file, filename, listener, proxyUploadInfo);
    				if (result.equals(DrasalioAPIResult.OK)) {
    					// Commits through the by-path variant with the id from
    					// requestUploadByPath; a null result means Error.
    					SFileInfo fileInfo = XServerUploadProxy.commitUploadByPath(mScLilacPost, getToken(), proxyUploadInfo.fileUploadId, proxyUploadInfo.fileInfo, overWrite);
    					if (fileInfo != null) {
    						result = DrasalioAPIResult.OK;
    					} else {
    						result = DrasalioAPIResult.Error;
    					}
    				}
    			}
    		}
    	}
		
    	return result;
    }
	
	/**
	 * 根据路径下载文件
	 */
 	private DrasalioAPIResult _downloadByPath(File file, long gid, String fileRemotePath, boolean append, long size, OnUpDownload listener) throws DrasalioException{
   		DrasalioAPIResult result = DrasalioAPIResult.Error;
    	String name = file.getName();
        Log.i(TAG, "Filename = " + name);
        if(append == false){
            if(file.exists() && file.isFile()){
                file.delete();
            }
        }
        long pos = file.length();
        long len = size-pos;
        ProxyDownloadInfo info = XServerDownloadProxy.requestDownloadByPath(getToken(), fileRemotePath, gid, pos, len, mScLilacPost);
    	// This check compares case-sensitively, whereas _downloadSSS ignores case; a non-OK stat
    	// throws with the reply JSON as the message.
    	if (!info.result.stat.equals("OK")) {
    		throw new DrasalioException(1, info.result.json.toJSONString());
    	} else {
    		result = XServerDownloadProxy.downloadData(mScLilacPost, info, size, file, listener);
    	}
    	return result;
    }

	/**
	 * Uses the personal quota when gid is 0 and the group quota otherwise, then compares free
	 * space with the file length. With total 100, used 90 and a 20-byte file, 10 < 20 gives false;
	 * free space exactly equal to the length passes.
	 */
	private boolean isQuotaEnough(long gid, long fileLength) throws DrasalioException{
		boolean result = true;
		SUserQuota quota = null;
		if (gid == 0) {
			quota = this.getUserQuota();
		} else {
			quota = this.getGroupQuta(gid);
		}
		if ((quota.total - quota.used) < fileLength) {
	   		result = false;
	    }
		return result;
	}
}
