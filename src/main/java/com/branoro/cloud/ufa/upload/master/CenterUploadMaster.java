/*
 * Runs the center and node side of a multipart upload, sharing state through one UploadFilePack.
 * requestUplaod asks the center for a node and part upload ids, or learns that the content already
 * exists. upload then posts each part of the source file to that node and collects the commit ids
 * in requestFile.cis. commit sends those ids to the center and copies the returned x_etag, sign,
 * x_key and x_size onto the RequestFile. The pack must already hold mCenterInfo, and upload and
 * commit also need the mNodeInfo that requestUplaod sets.
 */
package com.branoro.cloud.ufa.upload.master;

import cn.drasalio.android.log.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.branoro.cloud.client.XServerRet;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.trans.DrasalioDef;
import com.branoro.cloud.ufa.DrasalioLilacPost;
import com.branoro.cloud.ufa.upload.UploadFilePack;
import com.branoro.cloud.ufa.upload.model.CenterInfo;
import com.branoro.cloud.ufa.upload.model.NodeInfo;
import com.branoro.cloud.ufa.upload.model.RequestFile;
import com.branoro.cloud.ufa.upload.model.RequestPart;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CenterUploadMaster {
	
	private static final String LOG_TAG = CenterUploadMaster.class.getSimpleName();
	
	// 请求上传节点信息
	public static DrasalioDef.DrasalioAPIResult requestUplaod(DrasalioLilacPost mScLilacPost, UploadFilePack uploadFile) throws DrasalioException {
		// result stays null on the new-file path, so the caller gets null rather than OK when the
		// node info was filled in.
		DrasalioDef.DrasalioAPIResult result = null;
		CenterInfo centerInfo = uploadFile.mCenterInfo;
		RequestFile requestFile = uploadFile.mFileInfo;
		NodeInfo nodeInfo = new NodeInfo();
		
		String url = String.format("%s/requestUpload?auth=%s&bucket=%s", centerInfo.centerAddr, centerInfo.centerAuth, centerInfo.centerBucket);
		Log.i(LOG_TAG, "Center requestUpload=" + url.toString());
		
		XServerRet result1 = mScLilacPost.requestServer(url, requestFile.postParam.getBytes(), null);
		Log.i(LOG_TAG, "Center requestUpload Result=" + result1.json.toString());

		Boolean isExisted = result1.json.getBoolean("existed");
		// The server already holds this content, so its identifiers are stored on requestFile and
		// no parts need to be sent.
		if ((isExisted != null) && isExisted) {
            String x_etag = result1.json.getString("x_etag");
            String sign   = result1.json.getString("sign");
            String x_key  = result1.json.getString("x_key");
            long   x_size = result1.json.getLong("x_size");
            requestFile.x_etag = x_etag;
            requestFile.sign = sign;
            requestFile.x_key = x_key;
            requestFile.x_size = x_size;
            
            result = DrasalioDef.DrasalioAPIResult.FileAlreadyExsit;
            }else {
        			String fileUploadId = result1.json.getString("fileUploadId");
        			JSONArray nodes = result1.json.getJSONArray("nodes");
        			// Only the first node's address is kept, and every part is posted to it.
        			String nodeAddr = nodes.getJSONObject(0).getString("addr");
        			JSONArray partUploadIds = result1.json.getJSONArray("partUploadIds");
        			
        			nodeInfo.fileUploadId = fileUploadId;
        			nodeInfo.nodeAddr = nodeAddr;
        			nodeInfo.puIds = partUploadIds;
        			
        			uploadFile.mNodeInfo = nodeInfo;   			
			}
		return result;
	}
	
	//上传数据
	public static DrasalioDef.DrasalioAPIResult upload(DrasalioLilacPost mScLilacPost, UploadFilePack uploadFile, File srcFile, DrasalioDef.OnUpDownload listener) throws DrasalioException, IOException {
		DrasalioDef.DrasalioAPIResult ret = DrasalioDef.DrasalioAPIResult.OK;
		RequestFile requestFile = uploadFile.mFileInfo;
		NodeInfo nodeInfo = uploadFile.mNodeInfo;
		long tranLen = 0;
		// Progress is reported against the declared file size, not against the bytes actually
		// read.
		long totalSize = requestFile.filesize;
		RandomAccessFile raf = new RandomAccessFile(srcFile, "r");
		try {
		
		byte[] partByte = null;
		int failTry = 0;
		
		for (int index=0; index<requestFile.partList.size() && ret != DrasalioDef.DrasalioAPIResult.Cancel; index++) {
			RequestPart part = requestFile.partList.get(index);
			// partUploadIds is indexed by the part's partNumber, not by the part's position in
			// partList.
			String puId = nodeInfo.puIds.getString(part.partNumber);
            String postUrl = String.format("%s/uploadPart?fileUploadId=%s&partNumber=%s&partSha1=%s&partSize=%s&partUploadId=%s", nodeInfo.nodeAddr,
            																									nodeInfo.fileUploadId,
            																									part.partNumber,
            																									part.partSha1,
            																									part.partSize,
            																									puId
            																									);

			// The buffer is reused while parts share one size and is reallocated when the size
			// changes, for example for a shorter last part.
			if (partByte == null) partByte = new byte[part.partSize.intValue()];
			else if (partByte.length != part.partSize.intValue()) partByte = new byte[part.partSize.intValue()];
			raf.seek(part.offset);
			long count = raf.read(partByte);
			// Reaching end of file stops the loop and leaves ret as it was.
			if (count <= 0) break;//如果count = -1，说明到了文件结尾了，直接跳出
			
			// Each attempt first asks listener.onTransFail with the number of network failures so
			// far, and a false answer ends this part with Error. Error does not stop the outer
			// loop, so later parts are still sent, and ret stays Error unless a cancel follows.
			while (true) {//失败重试
				if (listener.onTransFail(failTry)) {
					try {
						Log.i(LOG_TAG, "POST failTry======" + failTry);
	
						XServerRet result1 = mScLilacPost.requestServer(postUrl, partByte, null);
						Log.i(LOG_TAG, "POST result======" + result1.json.toString());
						String commitId = result1.json.getString("partCommitId");
						Log.i(LOG_TAG, "commitId====" + commitId);
						if (commitId == null)
							ret = DrasalioDef.DrasalioAPIResult.Error;
						else {
							// Commit ids are appended in the order the parts succeed, and commit
							// sends them in that order.
							requestFile.cis.add(commitId);
							// Adds the declared part size, so with 4 MiB parts tranLen reaches
							// 8388608 after the second part.
							tranLen += part.partSize.intValue();
							if (!listener.onTransData(tranLen, totalSize))
								ret = DrasalioDef.DrasalioAPIResult.Cancel;
						}
						break;//中断失败重试
					}catch (DrasalioException e){//失败重试
						// 3 为网络错误
						if (e.getErrorCode() == 3) {
							// Error code 3 is retried. If the listener still allows it, the count
							// rises and the loop tries again; otherwise the file is closed and the
							// exception is rethrown. Any other code is rethrown at once.
							Log.i(LOG_TAG, "POST NET_ERROR_CODE ======" + failTry);
							Log.i(LOG_TAG, "POST failTry======" + failTry);
							if (!listener.onTransFail(failTry)) {
								raf.close();
								throw e;
							}
							failTry++;
						} else {
							throw e;
						}
					}
				}else{
					ret = DrasalioDef.DrasalioAPIResult.Error;
					break;
				}
			}
			
		}
		} finally {
			raf.close();
		}
		return ret;
	}

	// 提交commitIds
	public static DrasalioDef.DrasalioAPIResult commit(DrasalioLilacPost mScLilacPost, UploadFilePack uploadFile) throws DrasalioException {
		// Sends the part commit ids gathered by upload, under the file upload id that
		// requestUplaod stored.
		DrasalioDef.DrasalioAPIResult ret = DrasalioDef.DrasalioAPIResult.OK;
		NodeInfo nodeInfo = uploadFile.mNodeInfo;
		RequestFile requestFile = uploadFile.mFileInfo;
		CenterInfo centerInfo = uploadFile.mCenterInfo;
		
		JSONObject params = new JSONObject();
		params.put("fileUploadId", nodeInfo.fileUploadId);
		params.put("partCommitIds", requestFile.cis);
		String commitId = String.format("%s/commit", centerInfo.centerAddr);
		Log.i(LOG_TAG, "commitId url ====" + commitId);
		XServerRet result = mScLilacPost.requestServer(commitId, params.toJSONString().getBytes(), null);
		Log.i(LOG_TAG, "commitId result  ====" + result.json.toString());
        // The returned identifiers are stored on requestFile, where
        // XserverUploadMaster.uploadCommit reads them.
        if (result.stat.equals("OK")) {
            String x_etag = result.json.getString("x_etag");
            String sign   = result.json.getString("sign");
            String x_key  = result.json.getString("x_key");
            long   x_size = result.json.getLong("x_size");
            requestFile.x_etag = x_etag;
            requestFile.sign = sign;
            requestFile.x_key = x_key;
            requestFile.x_size = x_size;
           
        }else if (result.stat.equals("ERR_KEY_EXISTED")) {
            // An existing key maps to FileAlreadyExsit, and any other stat maps to NeedRequest.
            ret = DrasalioDef.DrasalioAPIResult.FileAlreadyExsit;
          }else {
        	  ret = DrasalioDef.DrasalioAPIResult.NeedRequest;
          }
        return ret;
	}
	
	/**
	 * Asks the center for a file upload's parts and returns the reply JSON unparsed.
	 */
	public static JSONObject uploadListPart(DrasalioLilacPost mScLilacPost, String centerAddr, String centerAuth, String fileUploadId) throws DrasalioException  {
		JSONObject json = null;
		
		JSONObject params = new JSONObject();
		params.put("fileUploadId", fileUploadId);
		String url = String.format("%s/listPart?auth=%s", centerAddr, centerAuth);
		Log.i(LOG_TAG, "uploadListPart url=====" + url);	
		XServerRet result = mScLilacPost.requestServer(url, params.toJSONString().getBytes(), null);
		json = result.json;
		Log.i(LOG_TAG, "uploadListPart result=====" + json.toString());
		
		return json;
	}

	/**
	 * Returns only the reply's stat string.
	 */
	public static String  cancelUpload(DrasalioLilacPost mScLilacPost, String centerAddr, String centerAuth, String fileUploadId) throws DrasalioException {
		String ret = null;
		JSONObject params = new JSONObject();
		params.put("fileUploadId", fileUploadId);
		String url = String.format("%s/cancelUpload?auth=%s", centerAddr, centerAuth);
		XServerRet result = mScLilacPost.requestServer(url, params.toJSONString().getBytes(), null);
		ret = result.stat;
		return ret;
	}

}
