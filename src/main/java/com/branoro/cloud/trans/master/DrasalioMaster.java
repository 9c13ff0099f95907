/*
 * Sends JSON POST requests to the file service to download, create, write and close files, and
 * turns the replies into download or upload info. Every request goes through requestXService,
 * which builds the POST with _genDrasalioAPIPost, runs it on the caller's transmitter and returns
 * the reply body as a string. An upload runs in three steps, in order. First, requestUpload calls
 * createFile and parses which blocks the server already has. Next, uploadData streams the local
 * file through HttpClientUpload. Last, after an OK result, uploadData sends close. The class keeps
 * no state: all methods are static and the caller supplies the transmitter.
 */
package com.branoro.cloud.trans.master;

import cn.drasalio.android.http.SscHttpRequest;
import cn.drasalio.android.http.SscHttpResponse;
import cn.drasalio.android.http.SscHttpTransmitter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.branoro.cloud.android.utils.UriUtility;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.trans.DrasalioDef;
import com.branoro.cloud.trans.DrasalioDownload;
import com.branoro.cloud.trans.DrasalioUpload;
import com.branoro.cloud.trans.impl.HttpClientUpload;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;

/**
 * 封装FSS接口的请求：请求下载、请求上传、上传数据以及关闭文件。
 */
public class DrasalioMaster {

	
	/**
	 * The endpoint paths below are added to a host string, but requestDownload takes its full URI
	 * from the caller.
	 */
	private final static String PATH_FSS = "/fs/api";									// FSS接口路径

	private final static String URI_FILE_CREATE_FILE = PATH_FSS + "/createFile";			// 文件上传
	private final static String URI_FILE_RESIZE = PATH_FSS + "/resize";					// 文件调整大小
	private final static String URI_FILE_WRITE = PATH_FSS + "/write";					// 文件上传
	private final static String URI_FILE_CLOSE = PATH_FSS + "/close";					// 文件关闭
	
	private final static String URI_PARAMNAME_GID = "gid";								// GID参数名
	private final static String URI_PARAMNAME_PARENT = "parent";						// PARENT参数名
	private final static String URI_PARAMNAME_NAME = "name";							// NAME参数名
	private final static String URI_PARAMNAME_FILEID = "fid";							// FILEID参数名
	private final static String URI_PARAMNAME_OVERWRITE = "overWrite";					// 上传覆盖参数名
	private final static String URI_PARAMNAME_SIZE = "size";							// FILESIZE参数名
	
	/**
	 * 基于HTTP协议的类库请使用此方法请求 下载结果和下载链接
	 * @param token token
	 * @param uri 下载基廓
	 * @param gid	下载文件的group gid
	 * @param fid 下载文件fid
	 */
	public static DrasalioDownload.RequestDownloadInfo requestDownload(
			String token, String uri, long gid, 
			long fid, SscHttpTransmitter mTransmitter) throws Exception{
		try {
			// The body carries token, gid and fid, and the uri parameter is used as the full
			// address with no path added.
			String strBody = _genRequestDownloadBodyMap(token, gid, fid);
			String requestInfo = requestXService(mTransmitter, strBody, uri);

			JSONObject json = JSON.parseObject(requestInfo);
			RequestDownloadParse req = new RequestDownloadParse();
			req.parseRequestDownloadInfo(token, json, gid);
			return req;
		} catch (HttpHostConnectException httpH){
			// A connection failure is rethrown as a new HttpHostConnectException, so callers can
			// tell an unreachable host from other failures.
			throw new HttpHostConnectException(null, null);
		} catch (Exception e) {
			// Every other failure is printed and ends in a null return. This includes the
			// DrasalioException that parseRequestDownloadInfo throws for a non-OK stat or bad
			// JSON.
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * 生成请求下载API消息体
	 * @param token
	 * @param gid
	 * @param fid
	 * @return
	 */
	private static String _genRequestDownloadBodyMap(
			String token, long gid, long fid)  {
		Map<String, Object> paramsMap = new HashMap();
		paramsMap.put(DrasalioLilacAPI.sTokenKey, token);
		paramsMap.put(URI_PARAMNAME_GID,gid);
		paramsMap.put(URI_PARAMNAME_FILEID,fid);
		return JSON.toJSONString(paramsMap);
	}

	/**
	 * 基于HTTP协议的类库请使用此方法去请求上传结果和上传链接
	 * @param token
	 * @param urihost
	 * @param gid		目标文件的GID
	 * @param parent	目标文件的父ID
	 * @param file		本地文件
	 * @param mTransmitter
	 * @return
	 */
	public static RequestUploadResultPack requestUpload(final String token, final String urihost, final long gid, final long parent, final File file, SscHttpTransmitter mTransmitter) throws DrasalioException {			
		try {

			// Only the file name goes to createFile, and overWrite is always true. The local file
			// length is used later, when the reply is parsed.
			String strBody = _genRequestCreateFile(token, gid, parent, file.getName());

			String requestInfoStr = requestXService(mTransmitter, strBody, urihost + URI_FILE_CREATE_FILE);

			// Parsing compares the local file length with the remote size to mark the blocks the
			// server already holds.
			RequestUploadResultPack requestInfo = parseRequestUploadInfoJson(requestInfoStr, file, token, gid);
			if (requestInfo != null && requestInfo.requestInfo != null) {
				// The write endpoint is attached only after a parse that yields requestInfo,
				// because the parser has no host. A WriteNotPermited pack has no requestInfo and
				// gets no URL.
				requestInfo.requestInfo.setUploadUri(urihost + URI_FILE_WRITE);
			}
			return requestInfo;
		}catch (InterruptedException e) {
			throw new DrasalioException(10, "InterruptedException", e);
		} catch (Exception e) {
			throw new DrasalioException(10, "", e);
		} 
	}

	/**
	 * 基于HTTP协议请求XService接口的共用方法
	 * @param mTransmitter
	 * @param strBody
	 * @param uri
	 * @return
	 * @throws Exception
	 */
	private static String requestXService(SscHttpTransmitter mTransmitter, String strBody, String uri) throws Exception{
		SscHttpRequest requestCreateFile = _genDrasalioAPIPost(uri, strBody);
		SscHttpResponse sscResponseCreateFile = mTransmitter.execute(requestCreateFile, 0);	
		// The whole reply body is read into a string through UriUtility, and callers parse it as
		// JSON.
		return UriUtility.getResponseStringBody(sscResponseCreateFile.getResponse());
	}

	/**
	 * 生成 请求createFile接口 的消息体
	 * @param token token
	 * @param gid 上传的group gid
	 * @param parenti 上传的父目录 ID
	 * @param filename 上传的文件夹名称
	 * @return
	 */
	private static String _genRequestCreateFile(String token, long gid, long parenti, String filename) {
		Map<String, Object> paramsMap = new HashMap();
		paramsMap.put(DrasalioLilacAPI.sTokenKey, token);
		paramsMap.put(URI_PARAMNAME_GID,gid);
		paramsMap.put(URI_PARAMNAME_PARENT,parenti);
		paramsMap.put(URI_PARAMNAME_NAME,filename);	
		paramsMap.put(URI_PARAMNAME_OVERWRITE, true);	
		return JSON.toJSONString(paramsMap);
	}

	/**
	 * 生成 请求ReSize接口 的消息体
	 * @param token
	 * @param gid
	 * @param fid 目标 fid
	 * @param size 重新放置的大小
	 * @return
	 */
	private static String _genRequestReSizeFile(String token, long gid, long fid, int size) {
		Map<String, Object> paramsMap = new HashMap();
		paramsMap.put(DrasalioLilacAPI.sTokenKey, token);
		paramsMap.put(URI_PARAMNAME_GID,gid);
		paramsMap.put(URI_PARAMNAME_FILEID,fid);
		paramsMap.put(URI_PARAMNAME_SIZE,size);
		return JSON.toJSONString(paramsMap);
	}

	/**
	 * 生成 解析requestUpload接口 的消息返回体
	 * @param requestInfoStr
	 * @param file
	 * @param token
	 * @param gid
	 * @throws DrasalioException
	 */
	private static RequestUploadResultPack parseRequestUploadInfoJson(String requestInfoStr, File file, String token, long gid) throws DrasalioException {
		RequestUploadResultPack packResult = new RequestUploadResultPack();
        JSONObject json = JSON.parseObject(requestInfoStr);
		String stat = json.getString("stat");
    	// A missing stat makes this line throw, and requestUpload wraps that as code 10. Any stat
    	// other than WriteNotPermited, OK or not, goes on to parse fileInfo.
    	if (stat.equals("WriteNotPermited")) {	
			packResult.result = DrasalioDef.DrasalioAPIResult.WriteNotPermited;
		} else {			
	    	JSONObject jsonObject = json.getJSONObject("fileInfo");
			RequestUploadParse requestInfo = new RequestUploadParse();
			if (requestInfo.parseRequestUploadInfo(jsonObject, file, token, gid) == true) {
				packResult.requestInfo = requestInfo;
			} else {
				packResult = null;
			}	    
		}
    	return packResult;
	}
	
	/**
	 * Holds the outcome of uploadData. result starts as Error and is replaced by whatever upload
	 * returns, and uploadData leaves uploadInfo null.
	 */
	public static class UploadResultPack {
		public UploadResultPack() {
			result = DrasalioDef.DrasalioAPIResult.Error;
			uploadInfo = null;
		}

		public DrasalioDef.DrasalioAPIResult result;
		public DrasalioUpload.UploadResult uploadInfo;
	}
	
	/**
	 * Holds the outcome of requestUpload. result is set only for WriteNotPermited; otherwise it
	 * stays null and requestInfo holds the parsed block info.
	 */
	public static class RequestUploadResultPack {
		public RequestUploadResultPack() {
			result = null;
			requestInfo = null;
		}
		public DrasalioUpload.RequestUploadInfo requestInfo;
		public DrasalioDef.DrasalioAPIResult result;
	}
	
	public static UploadResultPack uploadData(SscHttpTransmitter mTransmitter, File file, DrasalioUpload.RequestUploadInfo reqUpload, DrasalioDef.OnUpDownload onUpDownload) {
		// The uploader gets the request info and callback before the file is opened, and terminal
		// is called in finally whatever happens.
		DrasalioUpload upload = new HttpClientUpload(mTransmitter);
		upload.init(reqUpload, onUpDownload);

		UploadResultPack result = new UploadResultPack();
	    InputStream in = null;
 	    try {
    		in  = new BufferedInputStream(new FileInputStream(file));
    		result.result = upload.upload(in);
    		// Close is sent only after an OK upload, using the gid, fid and token that the parser
    		// stored.
    		if (result.result == DrasalioDef.DrasalioAPIResult.OK) {
				long gid = reqUpload.getFileGid();
				long fid = reqUpload.getFileFid();
				String token = reqUpload.getFileToken();
   				// close goes to DrasalioLilacAPI.getUriHost(), not to the urihost given to
   				// requestUpload.
   				DrasalioMaster.uploadClose(token, gid, fid, mTransmitter);
   			}
    	} catch(Exception e) {
    		// If the close request throws, the result is set to Error even though upload had
    		// returned OK.
    		e.printStackTrace();
    		result.result = DrasalioDef.DrasalioAPIResult.Error;
    	} finally {
    		upload.terminal();
    		// in is still null here if FileInputStream threw.
    		UriUtility.closeInputStream(in);
    	}
		return result;
	}
	
	public static void uploadClose(String token, long gid, long fid, SscHttpTransmitter mTransmitter) throws Exception {
		// The reply body is ignored, so only an exception signals failure.
		String uri = DrasalioLilacAPI.getUriHost() + URI_FILE_CLOSE;
		String strBody = _genRequestCloseMap(token,gid,fid);
		requestXService(mTransmitter, strBody, uri);
	}
	/**
	 * 生成CLOSE消息的 JSON 消息体
	 * @param token
	 * @return
	 */
	private static String _genRequestCloseMap(String token, long gid, long fid) {
		Map<String, Object> paramsMap = new HashMap();
		paramsMap.put(DrasalioLilacAPI.sTokenKey, token);
		paramsMap.put(URI_PARAMNAME_GID,gid);
		paramsMap.put(URI_PARAMNAME_FILEID,fid);
		return JSON.toJSONString(paramsMap);
	}

	/**
	 * 生成 DrasalioAPIPost类， 所有的POST请求都将使用
	 * @param uriStr uri String
	 * @param bodyXMLStr body string
	 * @return
	 */
	private static SscHttpRequest _genDrasalioAPIPost(String uriStr, String bodyXMLStr) throws Exception {
		// Parsing through URI rejects a malformed address with URISyntaxException before any
		// request is built.
		URI uri = new URI(uriStr);
		SscHttpRequest request = new SscHttpRequest(SscHttpRequest.HttpMethod.POST, uri.toString());
		
		// The body is JSON despite the parameter name, and it is sent as UTF-8.
		StringEntity entity = new StringEntity(bodyXMLStr, "UTF-8");	
		request.setPostEntity(entity);
		HttpUriRequest httpUriRequest = request.getRequest();
		// Every service request carries these two headers.
		httpUriRequest.addHeader("v", "2");
		httpUriRequest.addHeader("X-Device", "Android");
		return request;
	}
}
