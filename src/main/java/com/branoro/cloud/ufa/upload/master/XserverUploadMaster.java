/*
 * Handles the server side of an upload, before and after the center and node transfer.
 * requestUpload parses the local file, asks the server where to upload, and returns an
 * UploadFilePack holding the center address, auth and bucket. uploadCommit later reports the
 * x_etag, sign, x_key and x_size that the center steps stored on the RequestFile. It turns the
 * reply into an SFileInfo.
 */
package com.branoro.cloud.ufa.upload.master;

import cn.drasalio.android.log.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.branoro.cloud.android.utils.DrasalioFilePaserHelper;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.XServerRet;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.client.model.SFileInfo;
import com.branoro.cloud.ufa.DrasalioLilacPost;
import com.branoro.cloud.ufa.TransHelper;
import com.branoro.cloud.ufa.upload.UploadFilePack;
import com.branoro.cloud.ufa.upload.model.CenterInfo;
import com.branoro.cloud.ufa.upload.model.RequestFile;

import java.io.File;

/**
 * xserver的上传模块
 */
public class XserverUploadMaster {
	private static final String TAG = XserverUploadMaster.class.getSimpleName();

	// 提交上传请求
	public static UploadFilePack requestUpload(DrasalioLilacPost mScLilacPost, long parent, long gid, File srcFile, String dstFileName, String token, boolean overwrite) throws DrasalioException {
		UploadFilePack uploadFile = new UploadFilePack();
		
		// 解析文件
		RequestFile file = TransHelper.parseFile(parent, gid, srcFile, dstFileName);
		// 设置文件
		uploadFile.mFileInfo = file;

		// 获取mCenterInfo
		JSONObject params = new JSONObject();
		// The overwrite flag and the parsed name, size and postSha1 go to the server; the token is
		// removed only from the logged copy.
		params.put(DrasalioLilacAPI.sTokenKey, token);
		params.put("parent", file.fileparent);
		params.put("gid", gid);
		params.put("overWrite",overwrite);
		params.put("name", file.filename);
		params.put("size", file.filesize);
		params.put("apiMethod", "requestUpload");
		params.put("postSha1", file.postSha1);
		// 日志中不输出token
		JSONObject logParams = params.clone();
		logParams.remove(DrasalioLilacAPI.sTokenKey);
		Log.i(TAG, JSON.toJSONString(logParams));
		XServerRet result = mScLilacPost.requestServer(DrasalioLilacAPI.URI_FILE_REQUEST_UPLOAD, params.toJSONString().getBytes(),null);
		Log.i(TAG, "result = "+result.json.toJSONString());
		// Stat is compared ignoring case. On any other stat the whole pack, parsed file included,
		// is dropped and null is returned.
		if (result.stat.equalsIgnoreCase("OK")) {
			String center = result.json.getString("uctrAddr");
			String auth =  result.json.getString("auth");
			String bucket = result.json.getString("bucket");
			CenterInfo mCenterInfo = new CenterInfo();
			mCenterInfo.centerAddr = center;
			mCenterInfo.centerAuth = auth;
			mCenterInfo.centerBucket = bucket;
			uploadFile.mCenterInfo = mCenterInfo;
		} else {
			uploadFile = null;
		}

		return uploadFile;
	}

	/**
	 * Needs the pack's RequestFile to carry x_etag, sign, x_key and x_size, set by
	 * CenterUploadMaster.commit or by an existing-file reply. It sends them with the file's
	 * parent, gid, name and size, and parses the reply JSON into the returned SFileInfo.
	 */
	public static SFileInfo uploadCommit(DrasalioLilacPost mScLilacPost, UploadFilePack uploadFile, String token,boolean overWrite) throws DrasalioException {

		RequestFile requestFile = uploadFile.mFileInfo;

		JSONObject params = new JSONObject();
		params.put(DrasalioLilacAPI.sTokenKey, token);
		params.put("parent", requestFile.fileparent);
		params.put("gid", requestFile.filegid);
		params.put("overWrite",overWrite);
		params.put("name", requestFile.filename);
		params.put("size", requestFile.filesize);
		params.put("x_etag", requestFile.x_etag);
		params.put("sign", requestFile.sign);
		params.put("x_key", requestFile.x_key);
		params.put("x_size", requestFile.x_size);
		
		// The request goes out before the params are logged, so the log line appears only if the
		// call returned without throwing.
		XServerRet result = mScLilacPost.requestServer(DrasalioLilacAPI.URI_FILE_COMMIT_UPLOAD, params.toJSONString().getBytes(),null);
		// 日志中不输出token
		JSONObject logParams = params.clone();
		logParams.remove(DrasalioLilacAPI.sTokenKey);
		Log.i(TAG, "commit = "+JSON.toJSONString(logParams));
		return DrasalioFilePaserHelper.parserFileInfoResult(result.json);

	}

	public static void  cancelUpload() {
	}
}
