/*
 * Asks the file service where a file should be downloaded from. requestDownloadByProxy returns the
 * downloadUrl from the service's reply. requestDownload builds a DownloadFilePack holding the
 * file's id and name plus the center address, auth, bucket and key from the reply, which
 * CenterDownloadMaster.requestDownlaod then uses. Both methods send the token in the JSON body and
 * log a clone of the parameters with the token removed.
 */
package com.branoro.cloud.ufa.download.master;

import cn.drasalio.android.log.Log;

import com.alibaba.fastjson.JSONObject;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.XServerRet;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.ufa.DrasalioLilacPost;
import com.branoro.cloud.ufa.download.DownloadFilePack;
import com.branoro.cloud.ufa.download.model.DownloadFile;
import com.branoro.cloud.ufa.upload.model.CenterInfo;

public class XserverDownloadMaster {
	private final static String LOG_TAG = "XserverDownloadMaster";
	
	public static String requestDownloadByProxy(long fid, DrasalioLilacPost mScLilacPost, String token)throws DrasalioException{
		JSONObject params = new JSONObject();
		params.put(DrasalioLilacAPI.sTokenKey, token);
		params.put("fid", fid);
		params.put("apiMethod", "requestDownload");
		params.put("proxy", true);
		// 日志中不输出 token
		JSONObject logParams = params.clone();
		logParams.remove(DrasalioLilacAPI.sTokenKey);
		Log.i(LOG_TAG, "download request" + DrasalioLilacAPI.URI_FILE_REQUEST_DOWNLOAD + "||" + logParams.toString());
		XServerRet ret = mScLilacPost.requestServer(DrasalioLilacAPI.URI_FILE_REQUEST_DOWNLOAD, params.toString().getBytes(), null);
		Log.i(LOG_TAG, "download request result" + ret.stat + "|" + ret.json);
		// The URL is taken from the reply's downloadUrl field.
		String url = ret.json.getString("downloadUrl");
		return url;
	}

	/**
	 * 向下载服务器发起下载请求
	 * @param name : 文件名
	 * @param proxy :  true 以代理形式向下载中心请求 	 false 以常规方式向下载中心请求
	 * @return 请求失败时为 null
	 */
	public static DownloadFilePack requestDownload(long fid, long gid, String name, DrasalioLilacPost mScLilacPost,String token, boolean proxy)throws DrasalioException{
		
		// The pack and its DownloadFile are built before the request, with pid set to fid.
		DownloadFilePack mDownloadFilePack = new DownloadFilePack();
		DownloadFile mDownloadFile = new DownloadFile();
		mDownloadFile.setPid(fid);
		mDownloadFile.setName(name);
		mDownloadFilePack.setmFileInfo(mDownloadFile);
		
		JSONObject params = new JSONObject();
		params.put(DrasalioLilacAPI.sTokenKey, token);
		params.put("fid", fid);
		params.put("gid", gid);
		params.put("apiMethod", "requestDownload");
		params.put("proxy", proxy);
		// 日志中不输出 token 和 auth
		JSONObject logParams = params.clone();
		logParams.remove(DrasalioLilacAPI.sTokenKey);
		Log.i(LOG_TAG, "params = " + logParams.toJSONString());
		XServerRet ret = mScLilacPost.requestServer(DrasalioLilacAPI.URI_FILE_REQUEST_DOWNLOAD, params.toString().getBytes(), null);
		Log.i(LOG_TAG, "result = " + ret.stat);
		// Stat is compared ignoring case; on OK, uctrAddr, auth and bucket fill the CenterInfo,
		// and key becomes its objKey.
		if(ret.stat.equalsIgnoreCase("OK")){
			String center = ret.json.getString("uctrAddr");
			String auth = ret.json.getString("auth");
			String bucket = ret.json.getString("bucket");
			CenterInfo mCenterInfo = new CenterInfo(center, auth, bucket);
			mCenterInfo.objKey = ret.json.getString("key");
			mDownloadFilePack.setmCenterInfo(mCenterInfo);
		}else{
			// Any other stat discards the prepared pack and returns null, so callers must check
			// for null before passing the pack on.
			mDownloadFilePack = null;
		}
		return mDownloadFilePack;
	}
	
	
}
