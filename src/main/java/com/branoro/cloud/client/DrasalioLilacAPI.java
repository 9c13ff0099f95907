/*
 * Wraps a JSON-over-HTTP cloud file service for login, group and file listing, file operations,
 * quotas, sharing, thumbnails, upload, download and upgrade checks. Most calls build a parameter
 * map that carries the session token under the key in sTokenKey, and requestServer turns it into a
 * JSON POST through post and readDataFromResponse. It then checks the reply's "stat" field, throws
 * when the token has expired, and hands the parsed JSON back for the caller to map into model
 * objects. login must run first, or a token must be passed to the constructor or setToken, because
 * every later call reads mToken. Thumbnails are streamed to a local file through writeInputStream
 * and bufferedWriting, while upload and download hand the work to DrasalioMaster and the trans
 * classes on the same transmitter.
 */
package com.branoro.cloud.client;

import cn.drasalio.android.http.SscHttpRequest;
import cn.drasalio.android.http.SscHttpResponse;
import cn.drasalio.android.http.SscHttpTransmitter;
import cn.drasalio.android.log.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.branoro.cloud.android.share.ShareInfo;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.client.model.SFileInfo;
import com.branoro.cloud.client.model.SGroupInfo;
import com.branoro.cloud.client.model.SUserInfo;
import com.branoro.cloud.client.model.SUserQuota;
import com.branoro.cloud.client.model.ShareItem;
import com.branoro.cloud.client.model.UpGradeInfo;
import com.branoro.cloud.trans.DrasalioDef;
import com.branoro.cloud.trans.DrasalioDownload;
import com.branoro.cloud.trans.impl.HttpClientDownload;
import com.branoro.cloud.trans.impl.ScDownloadTransControl;
import com.branoro.cloud.trans.master.DrasalioMaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.ByteArrayBuffer;

public class DrasalioLilacAPI extends Contants {

	/**
	 * JSON key under which every request sends the token; it is static, so setNetworkApiMode
	 * changes it for all instances at once.
	 */
	public static String sTokenKey = "token";
	
	private String LOG_TAG = DrasalioLilacAPI.class.getSimpleName();

	/**
	 * Upper bound on attempts in uploadSSS and downloadSSS; with 1 the loop body runs once and a
	 * code 3 failure is rethrown rather than retried.
	 */
	private final int MAX_TRY_COUNT = 1;

	/**
	 * Chunk size for every read loop in this class, both response bodies and file writes.
	 */
	private final int BUFFER_SIZE = 4096;

	/**
	 * Session token sent with each request; it is set by the constructor, setToken or a successful
	 * login.
	 */
	private String mToken;
	private final SscHttpTransmitter mTransmitter;

	/**
	 * The token may be null here as long as login is called before any token-bearing request.
	 */
	public DrasalioLilacAPI(String token, SscHttpTransmitter transmiter) {
		mToken = token;
		mTransmitter = transmiter;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		this.mToken = token;
	}


	/**
	 * Sends strBody as a UTF-8 entity with the default version and device headers, then applies
	 * the caller's headers. It returns the raw response without checking the status.
	 */
	private HttpResponse post(String strURL, String strBody, Map<String, String> headers)
			throws DrasalioException {

		SscHttpRequest request = new SscHttpRequest(SscHttpRequest.HttpMethod.POST, strURL);
		try {
			StringEntity entity = new StringEntity(strBody, "UTF-8");
			request.setPostEntity(entity);

			HttpUriRequest httpUriRequest = request.getRequest();
			httpUriRequest.addHeader("v", mDefaultVersion);
			httpUriRequest.addHeader("X-Device", mClientName);

			if (headers != null) {
				for (String key : headers.keySet()) {
					// Removing an existing header first means a caller value for "v" or "X-Device"
					// replaces the default instead of being sent twice.
					if(httpUriRequest.containsHeader(key)){
						httpUriRequest.removeHeaders(key);
					}
					httpUriRequest.addHeader(key, headers.get(key));
				}
			}

			SscHttpResponse resp = mTransmitter.execute(request, 0);
			HttpResponse response = resp.getResponse();
			// A null response is thrown as code 9, but the catch below wraps that too, so the
			// caller sees code 3 with the code 9 exception as cause.
			if (response == null) {
				throw new DrasalioException(9,
						"server Error");
			}
			return response;
		} catch (Exception e) {
			// Every failure in this method, from entity creation through transmission, leaves as
			// code 3, which is the code the upload and download wrappers look at for a retry.
			throw new DrasalioException(3,
					"网络请求失败", e);
		}
	}
	
	/**
	 * Common request path: serialize params to JSON, POST, require HTTP 200, parse the body, and
	 * record "stat". A non-200 status throws with the status code itself as the error code.
	 */
	private XServerRet requestServer(String url, Map<String, Object> params, Map<String, String> headers) throws DrasalioException {
		XServerRet ret = new XServerRet();
		String requestBody = JSON.toJSONString(params);
		HttpResponse response = post(url, requestBody, null);
		int statusCode = response.getStatusLine().getStatusCode();
	
		if (statusCode != HttpStatus.SC_OK) {
			Log.e(LOG_TAG, response.getStatusLine().getReasonPhrase() + "\n http request error:" + statusCode);
			throw new DrasalioException(statusCode, response.getStatusLine().getReasonPhrase());
		}
	
		String responseData = readDataFromResponse(response);
		try {
			JSONObject json = JSON.parseObject(responseData);
			ret.json = json;
			// ret.json keeps the whole reply so callers can read fields such as "rows" or
			// "fileInfo"; stat stays null when the reply has no "stat" key.
			ret.stat = json.getString("stat");
		} catch (Exception e) {
			// A body that is not a JSON object fails here, including when parseObject returns null
			// and json.getString then throws, and it surfaces as code 9.
			throw new DrasalioException(9, "json parse error", e);
		}
		// Token expiry is checked for every call before its own OK test, so an expired token
		// always gives code 5 instead of the caller's generic code 1.
		isTokenExpired(ret.stat);
	
		return ret;
	}

	/**
	 * Reads the whole entity into memory in 4096-byte chunks and decodes it with the platform
	 * default charset.
	 */
	private String readDataFromResponse(HttpResponse response) throws DrasalioException {
		try {
			long contentlength = response.getEntity().getContentLength();
			// A negative length means unknown length; it only sets the initial buffer capacity,
			// which grows as data is appended.
			if (contentlength < 0)
				contentlength = 0;
			InputStream inputStream = response.getEntity().getContent();
			int length = (int) contentlength;
			byte[] buf = new byte[BUFFER_SIZE];
			int readnum = 0;
			ByteArrayBuffer byteBuffer = new ByteArrayBuffer(length);
			try {
				// The loop stops on a read of 0 as well as on end of stream (-1).
				while ((readnum = inputStream.read(buf)) > 0) {
					byteBuffer.append(buf, 0, readnum);
				}
			} finally {
				inputStream.close();
			}
			byte[] ds = byteBuffer.toByteArray();
			String readData = new String(ds);
			return readData;
		} catch (IOException e) {
			throw new DrasalioException(4,
					"httprequest  ioexception", e);
		}
	}
	
	/**
	 * Writes the stream to localPath, creating the file when it is missing and otherwise
	 * overwriting it. On any failure the file is deleted and code 4 is thrown.
	 */
	private void writeInputStream(InputStream input, int total, String localPath, ProgressListener progress) throws DrasalioException {
		if (progress != null)
			progress.started();

		OutputStream os = null;
		try {
			File file = null;
			try {
				file = new File(localPath);
				// A path that exists but is a directory goes to the else branch, where
				// createNewFile returns false and FileOutputStream then throws, so it ends in the
				// delete-and-throw path.
				if (file.exists() && file.isFile()) {
					os = new FileOutputStream(file);
				} else {
					file.createNewFile();
					os = new FileOutputStream(file);
				}
				bufferedWriting(os, input, total, progress);

			} catch (Exception e) {
				// drop the partially written file
				if (file != null)
					file.delete();
				e.printStackTrace();
				throw new DrasalioException(4,
						"File swap outputStream ioexception", e);
			}
		} finally {
			// completed() runs even after a failure, so listeners receive started and completed
			// for every call that passes a listener.
			if (progress != null)
				progress.completed();
			// Both streams are closed here, so the caller's input stream is consumed and closed by
			// this method; errors while closing are ignored.
			try {
				if (input != null)
					input.close();
				if (os != null)
					os.close();
			} catch (IOException ioe) {
			}
		}
	}
	
	/**
	 * Copies until end of stream and reports the running byte count against total after each
	 * chunk. total can be -1 when the server sent no content length.
	 */
	private void bufferedWriting(OutputStream to_write, InputStream to_read, long total, ProgressListener progress) throws DrasalioException {
		int count = 0;
		byte[] buf = new byte[BUFFER_SIZE];
		int len = 0;
		try {
			while ((len = to_read.read(buf)) != -1) {
				to_write.write(buf, 0, len);
				count += len;
				if (progress != null) {
					progress.processing(count, total);
					// needStop ends the copy quietly, without an exception, so a stopped transfer
					// leaves a partial file and the caller cannot tell it apart from a finished
					// one.
					if (progress.needStop())
						break;
				}
			}
		} catch (IOException e) {
			throw new DrasalioException(4,
					"read write IO error", e);
		}
	}
	
	/**
	 * Case-insensitive match on the two token-error stats; any other stat, including null, passes.
	 */
	public void isTokenExpired(String stat) throws DrasalioException {
		if ("ERR_TOKEN_NOT_FOUND".equalsIgnoreCase(stat)
				|| "ERR_TOKEN_EXPIRED".equalsIgnoreCase(stat)) {
			throw new DrasalioException(5, stat);
		}
	}

	/**
	 * Validates the current token. Any stat other than OK, in any letter case, is thrown as code
	 * 5, the same code used for an expired token.
	 */
	public String checkLogin() throws DrasalioException {
		String url = URI_AUTH_LOGIN_CHECK;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());

		XServerRet ret = requestServer(url, params, null);
		if (!OK.equalsIgnoreCase(ret.stat)){
			throw new DrasalioException(5, ret.stat);
		}
		return ret.stat;
	}

	/**
	 * On success the new token replaces mToken, so the instance is logged in for later calls. A
	 * failed login keeps the old token.
	 */
	public void login(String userName, String password) throws DrasalioException {
		String url = URI_AUTH_LOGIN_NAME;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", userName);
		params.put("password", password);
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
		// The reply field is read under the literal "token", not under sTokenKey, which only names
		// the request parameter.
		mToken = ret.json.getString("token");
	}

	public void logout() throws DrasalioException {
		String url = URI_AUTH_LOGOUT;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equalsIgnoreCase(ret.stat)){
			throw new DrasalioException(1, ret.stat);
		}
	}

	/**
	 * Maps each entry of "rows" into an SGroupInfo. A reply without "rows" throws a
	 * NullPointerException here rather than returning an empty list.
	 */
	public ArrayList<SGroupInfo> getGroupList() throws DrasalioException {
		ArrayList<SGroupInfo> grouplist = new ArrayList<SGroupInfo>();
		String url = URI_GROUP_LIST;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
		JSONArray jsonArray = ret.json.getJSONArray("rows");
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject jsonItem = jsonArray.getJSONObject(i);
			SGroupInfo groupInfo = new SGroupInfo();
			groupInfo.gid = jsonItem.getLong("gid");
			groupInfo.fsid = jsonItem.getString("fsid");
			groupInfo.name = jsonItem.getString("name");
			// getInteger gives null for a missing field; unboxing into the field would then throw
			// if right is a primitive int.
			groupInfo.right = jsonItem.getInteger("right");
			grouplist.add(groupInfo);
		}
		return grouplist;
	}

	/**
	 * Lists the children of folder fid in group gid. page and rows are not sent, so the server
	 * decides how much it returns. When "rows" is absent the result has no files list.
	 */
	public SFileInfo getAllFilesList(long gid, long fid, int page, int rows)
			throws DrasalioException {
		SFileInfo fileInfo = new SFileInfo();
		fileInfo.fid = fid;
		fileInfo.gid = gid;
		String url = URI_FILE_LIST;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("gid", gid);
		params.put("fid", fid);
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equalsIgnoreCase(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}

		JSONArray jsonArray = ret.json.getJSONArray("rows");
		if (jsonArray != null) {
			if (fileInfo.files == null) {
				fileInfo.files = new ArrayList<SFileInfo>();
			} else {
				fileInfo.files.clear();
			}
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				SFileInfo child = DrasalioFilePaserHelper.parserFileInfoResult(jsonObject);
				child.gid = gid;
				// Children that sit directly under their root get parent 0, so callers see the
				// root as 0 and not as its server id.
				child.parent = getFileParent(child.fid, child.parent);
				fileInfo.files.add(child);
			}
		}
		return fileInfo;
	}
	
	// a parent equal to the root id of the fid's high 32 bits counts as no parent
	private long getFileParent(long fid, final long parent) {
		return (fid >> 32 << 32) == parent ? 0 : parent;
	}

	/**
	 * Same parsing as getAllFilesList, except that gid is left at whatever the parser set, because
	 * the hits are not tied to one group in the request.
	 */
	public SFileInfo search(String type, String keyword, int pageIndex, int pageSize)
			throws DrasalioException {
		SFileInfo fileInfo = new SFileInfo();
		String url = URI_FILE_SEARCH;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("spaceType", type);
		params.put("keyWord", keyword);
		params.put("pageIndex", pageIndex);
		params.put("pageSize", pageSize);
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equalsIgnoreCase(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}

		JSONArray jsonArray = ret.json.getJSONArray("rows");
		if (jsonArray != null) {
			if (fileInfo.files == null) {
				fileInfo.files = new ArrayList<SFileInfo>();
			} else {
				fileInfo.files.clear();
			}
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				SFileInfo child = DrasalioFilePaserHelper.parserFileInfoResult(jsonObject);
				child.parent = getFileParent(child.fid, child.parent);
				fileInfo.files.add(child);
			}
		}
		return fileInfo;
	}

	/**
	 * Creates a folder under parent and returns its server record, with gid filled in from the
	 * argument and the parent normalized by getFileParent.
	 */
	public SFileInfo createDir(long gid, long parent, String name)
			throws DrasalioException {
		String url = URI_FILE_CREATE_DIR;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("gid", gid);
		params.put("parent", parent);
		params.put("name", name);
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
		JSONObject jsonObject = ret.json.getJSONObject("fileInfo");
		SFileInfo child = DrasalioFilePaserHelper.parserFileInfoResult(jsonObject);
		child.gid = gid;
		child.parent = getFileParent(child.fid, child.parent);
		return child;
	}

	/**
	 * Deletes several files in one request; fids is serialized as a JSON array of numbers.
	 */
	public void delete(long groupId, long[] fids) throws DrasalioException {
		String url = URI_FILE_DELETE;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("gid", groupId);
		params.put("fids", fids);
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
	}

	/**
	 * The returned record is tagged with destGid, because after the move the file lives in the
	 * destination group.
	 */
	public SFileInfo move(long gid, long srcFid, long destGid, long destParant,
			String newName, boolean overWrite) throws DrasalioException {
		String url = URI_FILE_MOVE;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("srcGid", gid);
		params.put("srcFid", srcFid);
		params.put("destGid", destGid);
		params.put("destParent", destParant);
		params.put("newName", newName);
		params.put("overWrite", overWrite);
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
		JSONObject jsonObject = ret.json.getJSONObject("fileInfo");
		SFileInfo child = DrasalioFilePaserHelper.parserFileInfoResult(jsonObject);
		child.gid = destGid;
		child.parent = getFileParent(child.fid, child.parent);
		return child;
	}

	/**
	 * Same request shape as move; the copy's record is likewise tagged with destGid.
	 */
	public SFileInfo copy(long gid, long srcFid, long destGid, long destParant,
			String newName, boolean overWrite) throws DrasalioException {
		String url = URI_FILE_COPY;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("srcGid", gid);
		params.put("srcFid", srcFid);
		params.put("destGid", destGid);
		params.put("destParent", destParant);
		params.put("newName", newName);
		params.put("overWrite", overWrite);
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
		JSONObject jsonObject = ret.json.getJSONObject("fileInfo");
		SFileInfo child = DrasalioFilePaserHelper.parserFileInfoResult(jsonObject);
		child.gid = destGid;
		child.parent = getFileParent(child.fid, child.parent);
		return child;
	}

	/**
	 * Fetches one file record; the same endpoint URI is also handed to
	 * DrasalioMaster.requestDownload in _downloadSSS.
	 */
	public SFileInfo getFileInfoByFid(long gid, long fid) throws DrasalioException {

		String url = URI_FILE_INFO_BYFID;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("gid", gid);
		params.put("fid", fid);
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
		JSONObject jsonObject = ret.json.getJSONObject("fileInfo");
		SFileInfo child = DrasalioFilePaserHelper.parserFileInfoResult(jsonObject);
		child.gid = gid;
		child.parent = getFileParent(child.fid, child.parent);
		return child;
	}
	
	public SFileInfo rename(long gid, long fid, String name) throws DrasalioException {
		String url = URI_FILE_RENAME;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("gid", gid);
		params.put("fid", fid);
		params.put("name", name);
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
		
		JSONObject jsonObject = ret.json.getJSONObject("fileInfo");
		SFileInfo child = DrasalioFilePaserHelper.parserFileInfoResult(jsonObject);
		child.gid = gid;
		child.parent = getFileParent(child.fid, child.parent);
		return child;
	}
	
	/**
	 * Looks up a group by name. A missing "group" object causes a NullPointerException, and right
	 * is not filled in, unlike getGroupList.
	 */
	public SGroupInfo getGroupByName(String groupName) throws DrasalioException {
		String url = URI_GROUP_GET_BYNAME;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("name", groupName);
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
		
		JSONObject jsonObject = ret.json.getJSONObject("group");
		SGroupInfo mGroupInfo = new SGroupInfo();
		mGroupInfo.gid = jsonObject.getLong("gid");
		mGroupInfo.fsid = jsonObject.getString("fsid");
		mGroupInfo.name = jsonObject.getString("name");
		return mGroupInfo;
	}
	
	/**
	 * Resolves a path inside a group to its file record, with the same gid tagging and parent
	 * normalization as the other file calls.
	 */
	public SFileInfo getFileInfoByPath(long gid, String path) throws DrasalioException {
		String url = URI_FILE_INFO_BYPATH;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("gid", gid);
		params.put("path", path);
		
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
		JSONObject jsonObject = ret.json.getJSONObject("fileInfo");
		SFileInfo child = DrasalioFilePaserHelper.parserFileInfoResult(jsonObject);
		child.gid = gid;
		child.parent = getFileParent(child.fid, child.parent);
		return child;
	}
	
	/**
	 * Returns the chain of folders above fid as the children of an otherwise empty SFileInfo, in
	 * the order the server sends them.
	 */
	public SFileInfo getAncestor(long gid, long fid) throws DrasalioException {
		String url = URI_FILE_LIST_ANCESTOR;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("gid", gid);
		params.put("fid", fid);
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
		SFileInfo mFileInfo = new SFileInfo();
		JSONArray jsonArray = ret.json.getJSONArray("rows");
		if (jsonArray != null) {
			if (mFileInfo.files == null) {
				mFileInfo.files = new ArrayList<SFileInfo>();
			} else {
				mFileInfo.files.clear();
			}
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				SFileInfo child = DrasalioFilePaserHelper.parserFileInfoResult(jsonObject);
				child.gid = gid;
				child.parent = getFileParent(child.fid, child.parent);
				// Entries with no name or named by a single backslash are dropped, so the root
				// does not appear among the ancestors.
				if (child.name != null && !"\\".equals(child.name)) {
					mFileInfo.files.add(child);
				}
			}
		}
		return mFileInfo;
	}
	
	/**
	 * Group quota: id comes from the reply's "gid" field, while getUserQuota fills id from "fsid".
	 */
	protected SUserQuota getGroupQuta(long gid) throws DrasalioException {
		SUserQuota quota = new SUserQuota();
		String url = URI_QUOTA_GROUP;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("gid", gid);
	
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
		JSONObject jsonObject = ret.json.getJSONObject("quota");
		quota.id = jsonObject.getLong("gid");
		quota.total = jsonObject.getLong("limited");
		quota.used = jsonObject.getLong("used");
		return quota;
	}
	
	/**
	 * Issues two requests in sequence, user info then user quota, and merges the quota limit and
	 * usage into the user object; either failure aborts the whole call.
	 */
	public SUserInfo upgradeUserInfo() throws DrasalioException
	{
		SUserInfo user = getUserInfo();
		SUserQuota quota = getUserQuota();
		user.quota_limit = quota.total;
		user.quota_used = quota.used;
		return user;
	}

	private SUserInfo getUserInfo() throws DrasalioException {
		String url = URI_USER_INFO;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());

		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}

		JSONObject userJson = ret.json.getJSONObject("user");
		SUserInfo user = new SUserInfo();
		user.uid = userJson.getLong("uid");
		user.nick_name = userJson.getString("nickName");
		user.name = userJson.getString("name");
		user.email = userJson.getString("email");

		return user;
	}

	/**
	 * Quota for the user's personal space, which the upload paths use when gid is 0.
	 */
	protected SUserQuota getUserQuota() throws DrasalioException {
		String url = URI_QUOTA_USER;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());

		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
		JSONObject jsonObject = ret.json.getJSONObject("quota");
		SUserQuota quota = new SUserQuota();
		quota.id = jsonObject.getLong("fsid");
		quota.total = jsonObject.getLong("limited");
		quota.used = jsonObject.getLong("used");
		return quota;
	}
	
	/**
	 * authMap is nested as the "auth" object of the request; the returned ShareInfo combines the
	 * given ids with the server's url, shareId and password.
	 */
	public ShareInfo createShare(long gid, long fid, Map<String, Object> authMap) throws DrasalioException
	{
		String url = URI_S_CREATE_SHARE;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("gid", gid);
		params.put("fid", fid);
		params.put("auth", authMap);
		
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
		ShareInfo shareInfo = new ShareInfo();
		shareInfo.mGid = gid;
		shareInfo.mFid = fid;
		shareInfo.mShareUrl = ret.json.getString("url");
		shareInfo.mShareId = ret.json.getString("shareId");
		shareInfo.mSharePass = ret.json.getString("password");
		return shareInfo;
	}
	
	public void deleteShare(String shareId) throws DrasalioException
	{
		String url = URI_S_DELETE_SHARE;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("shareId", shareId);
		
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}

	}
	
	public void updateShare(String shareId,  Map<String, Object> authMap) throws DrasalioException
	{
		String url = URI_S_UPDATE_SHARE;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("shareId", shareId);
		params.put("auth", authMap);
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
	}
	
	
	/**
	 * Returns the parsed "share" object; its mapping lives in ShareItem.parserShareInfoResult.
	 */
	public ShareItem getShareInfo(String shareId) throws DrasalioException
	{
		String url = URI_S_INFO_SHARE;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("shareId", shareId);
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
		
		return ShareItem.parserShareInfoResult(ret.json.getJSONObject("share"));
	}
	
	/**
	 * Saves a share into destParent; destGid is always sent as 0, so the copy lands in the user's
	 * personal space.
	 */
	public void shareSave(String shareId, long destParent, boolean overWrite) throws DrasalioException
	{
		String url = URI_S_SAVE_SHARE;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("shareId", shareId);
		params.put("destParent", destParent);
		params.put("destGid", 0L);
		params.put("overWrite", overWrite);
		
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
	}
	
	/**
	 * gid and fid act as optional filters: values of 0 or below are left out of the request so the
	 * server does not filter on them.
	 */
	public ArrayList<ShareItem> getShareList(long gid, long fid, int pageIndex, int pageSize) throws DrasalioException
	{
		String url = URI_S_LIST_SHARE;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("pageIndex", pageIndex);
		params.put("pageSize", pageSize);
		if(gid > 0){
			params.put("gid", gid);
		}
		if(fid > 0){
			params.put("fid", fid);
		}
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
		ArrayList<ShareItem> list = new ArrayList<ShareItem>();
		JSONArray jsonArray = ret.json.getJSONArray("rows");
		// A reply without "rows" throws here instead of returning an empty list.
		for (int i = 0; i < jsonArray.size(); i++) {
			list.add(ShareItem.parserShareInfoResult(jsonArray.getJSONObject(i)));
		}
		return list;
	}
	
	/**
	 * Returns the "url" field from the reply, or null when the server leaves it out.
	 */
	public String getWebDocUrl(long gid, long fid) throws DrasalioException
	{
		String url = URI_WEB_DOC_VIEW;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("gid", gid);
		params.put("fid", fid);
		XServerRet ret = requestServer(url, params, null);
		if (!OK.equals(ret.stat)) {
			throw new DrasalioException(1, ret.stat);
		}
		
		return ret.json.getString("url");
	}

	/**
	 * 获取缩略图文件
	 *
	 * @param gid 群组id
	 * @param fid 文件id
	 * @param width 缩略图宽度
	 * @param height 缩略图高度
	 * @param source 资源获取方式
	 * @param localPath 本地存储路径
	 * @param progress 进度监听器
	 * @throws DrasalioException
	 */
	public void getFixThumbnail(long gid, long fid, int width, int height,
			String source, String localPath,
			ProgressListener progress) throws DrasalioException {

		// Unlike the other calls this one bypasses requestServer, so the body is written straight
		// to disk and no "stat" or token check runs.
		String url = URI_THUMB_RESIZE;

		Map<String, Object> params = new HashMap<String, Object>();
		params.put(sTokenKey, getToken());
		params.put("gid", gid);
		params.put("fid", fid);
		params.put("width", width);
		params.put("height", height);
		params.put("source", source);
		String requestBody = JSON.toJSONString(params);
		try {
			HttpResponse response = post(url, requestBody, null);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = response.getEntity().getContent();
				// The length is cast to int; -1 for an unknown length is passed on as the progress
				// total.
				int total = (int) response.getEntity().getContentLength();
				writeInputStream(is, total, localPath, progress);
			}
		} catch (Exception e) {
			// Every failure, including a DrasalioException from post or writeInputStream, becomes
			// code 10 carrying only the message, without the cause. A non-200 status writes
			// nothing and returns normally.
			throw new DrasalioException(10, e.getMessage());
		}

	}
	
	/**
	 * Retry wrapper around _uploadSSS. pos and overWrite are accepted but not passed on, and only
	 * code 3 failures qualify for another attempt.
	 */
	public DrasalioDef.DrasalioAPIResult uploadSSS(long gid, long parent, long pos, String localpath, boolean overWrite, DrasalioDef.OnUpDownload listener) throws DrasalioException {
		DrasalioDef.DrasalioAPIResult sssAPIResult = DrasalioDef.DrasalioAPIResult.Error;
		int tryCount = 1;
		while (tryCount <= MAX_TRY_COUNT) {
			try {
				File localFile = new File(localpath);
				sssAPIResult = _uploadSSS(gid, parent, localFile, listener);
				break;
			} catch (DrasalioException se) {
				se.printStackTrace();
				// Example: with tryCount 1 and MAX_TRY_COUNT 1, tryCount < MAX_TRY_COUNT is false,
				// so even a code 3 failure is rethrown at once.
				if (se.getErrorCode() == 3 && tryCount < MAX_TRY_COUNT) {
					tryCount++;
					continue;
				}
				else
				{
					throw se;
				}
			}
		}
		return sssAPIResult;
	}
	
	/**
	 * Returns false when the free space is smaller than totalSize. Example: total 100, used 60,
	 * totalSize 50 gives 40 < 50, so false; totalSize 40 gives true.
	 */
	public boolean allowUpload(long gid, long totalSize) throws DrasalioException
	{
		boolean result = true;
		SUserQuota quota = null;
		// gid 0 selects the user's personal quota; any other gid selects that group's quota.
		if (gid == 0) {
			quota = getUserQuota();
		} else {
			quota = getGroupQuta(gid);
		}
		if(quota.total - quota.used < totalSize){
			result = false;
		}
		return result;
	}
	
	/**
	 * Checks the quota first, then asks for an upload slot and sends the data. It returns
	 * SpaceOver, Error, or the upload's own result.
	 */
	public DrasalioDef.DrasalioAPIResult _uploadSSS(long gid, long parent, File file, DrasalioDef.OnUpDownload listener) throws DrasalioException {
		DrasalioDef.DrasalioAPIResult result = DrasalioDef.DrasalioAPIResult.Error;
		SUserQuota quota = null;
		if (gid == 0) {
			quota = getUserQuota();
		} else {
			quota = getGroupQuta(gid);
		}
		// The same free-space test as allowUpload, against the file's size on disk; no upload
		// request is made when it fails.
		if(quota.total - quota.used < file.length()){
			result = DrasalioDef.DrasalioAPIResult.SpaceOver;
		}
		else
		{
			// A null request pack means no upload slot was granted, which is reported as Error
			// rather than thrown.
			DrasalioMaster.RequestUploadResultPack requestPack = DrasalioMaster.requestUpload(getToken(), getUriHost(), gid, parent, file, mTransmitter);
			if (requestPack == null) {
				result = DrasalioDef.DrasalioAPIResult.Error;
			} else {
				DrasalioMaster.UploadResultPack uploadResult = DrasalioMaster.uploadData(mTransmitter, file, requestPack.requestInfo, listener);
				// A pack without a result is reported as Error, so this method never returns null.
				result = uploadResult.result == null ? DrasalioDef.DrasalioAPIResult.Error : uploadResult.result;
			}
		}
		return result;
	}

	/**
	 * Retry wrapper around _downloadSSS with the same code 3 rule as uploadSSS; other exceptions
	 * propagate unchanged.
	 */
	public DrasalioDef.DrasalioAPIResult downloadSSS(File file, long gid, long fid, final long parent, boolean append, DrasalioDef.OnUpDownload listener) throws DrasalioException {
		DrasalioDef.DrasalioAPIResult drasalioAPIResult = DrasalioDef.DrasalioAPIResult.Error;
		int tryCount = 1;
		while (tryCount <= MAX_TRY_COUNT) {
			try {
				drasalioAPIResult = _downloadSSS(file, gid, fid, parent, append, listener);
				break;
			} catch (DrasalioException se) {
				if (se.getErrorCode() == 3 && tryCount < MAX_TRY_COUNT) {
					tryCount++;
					continue;
				}
				else
				{
					throw se;
				}
			}
		}
		return drasalioAPIResult;
	}

	/**
	 * Prepares the local target, obtains download info for fid, and lets HttpClientDownload stream
	 * the data while transState tracks the local side.
	 */
	private DrasalioDef.DrasalioAPIResult _downloadSSS(File file, long gid, long fid, final long parent, boolean append, DrasalioDef.OnUpDownload listener) throws DrasalioException {
		DrasalioDef.DrasalioAPIResult drasalioAPIResult = DrasalioDef.DrasalioAPIResult.Error;
		ScDownloadTransControl transState = new ScDownloadTransControl();

		try {
			// append is passed through to the transfer control, which decides whether existing
			// file content is kept.
			transState.init(file, append);
			DrasalioDownload.RequestDownloadInfo requestInfo = DrasalioMaster.requestDownload(getToken(), URI_FILE_INFO_BYFID, gid, fid, mTransmitter);
			HttpClientDownload download = new HttpClientDownload(mTransmitter);
			download.init(requestInfo, listener);
			drasalioAPIResult = download.download(transState);
		} catch (DrasalioException se) {
			// DrasalioExceptions are rethrown as they are so their codes reach downloadSSS's retry
			// check; anything else becomes code 10.
			throw se;
		} catch (Exception e) {
			throw new DrasalioException(10, "_downloadDrasalio", e);
		} finally {
			// terminal() runs on every path, so the transfer control is finished even when init or
			// the download throws.
			transState.terminal();
		}

		return drasalioAPIResult;
	}

	/**
	 * Fetches upgrade metadata with a GET. It never throws: any failure, including a non-200
	 * status, is printed and null is returned.
	 */
	public UpGradeInfo getUpgradeInfo(String url) {
		UpGradeInfo version = null;
		try {
			SscHttpRequest request = new SscHttpRequest(SscHttpRequest.HttpMethod.GET, url);
			SscHttpResponse resp = mTransmitter.execute(request, 0);
			HttpResponse response = resp.getResponse();

			int responseCode = response.getStatusLine().getStatusCode();
			// This exception is caught by the method's own catch block, so it only serves to skip
			// parsing.
			if (responseCode != HttpStatus.SC_OK) {
				throw new DrasalioException(responseCode, response.getStatusLine()
						.getReasonPhrase().toString(), "http request error");
			}
			String result = readDataFromResponse(response);
			JSONObject json = JSON.parseObject(result);
			version = new UpGradeInfo();
			version.name = json.getString("name");
			version.baseUrl = json.getString("downUrl");
			version.md5 = json.getString("md5");
			version.vCode = json.getString("vcode");
			version.vName = json.getString("vname");
			version.content = json.getString("content");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Switches the static token key between two fixed names for every instance; call it before
	 * building requests, since each request reads the key when its parameters are put.
	 */
	public static void setNetworkApiMode(boolean isDebug) {
		sTokenKey = isDebug ? "mideatest_sso_token" : "midea_sso_token";
	}
}
