/*
 * Runs a three-step part upload against the server through a DrasalioLilacPost. requestUpload or
 * requestUploadByPath parses the local file into a RequestFile with its part list, sends the parts
 * info and returns a ProxyUploadInfo holding the upload id and node list. uploadPart then sends
 * each part that still lacks a commit id to the first node and appends each returned id to the
 * RequestFile's cis list. commitUpload or commitUploadByPath finally sends those ids in order. The
 * RequestFile is shared state across the three calls, so all of them must use the same instance.
 */
package com.branoro.cloud.ufa.upload.proxy;

import cn.drasalio.android.http.SscByteArrayEntity;
import cn.drasalio.android.log.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.branoro.cloud.client.DrasalioFilePaserHelper;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.XServerRet;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.client.model.SFileInfo;
import com.branoro.cloud.trans.DrasalioDef;
import com.branoro.cloud.trans.DrasalioDef.DrasalioAPIResult;
import com.branoro.cloud.ufa.DrasalioLilacPost;
import com.branoro.cloud.ufa.TransHelper;
import com.branoro.cloud.ufa.UploadTracker;
import com.branoro.cloud.ufa.upload.model.RequestFile;
import com.branoro.cloud.ufa.upload.model.RequestPart;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class XServerUploadProxy {
    private static final String TAG = "XServerUploadProxy";

    /**
     * Sends parent, gid, name, size, overwrite and the parts info taken from the parsed
     * RequestFile.
     */
    public static ProxyUploadInfo requestUpload(String token, long parent, long gid, File file,
                                                String name, long size, boolean overwrite,
                                                DrasalioLilacPost mScLilacPost)
            throws DrasalioException {
        RequestFile mFileInfo = TransHelper.parseFile(parent, gid, file, name);

        ProxyUploadInfo re = new ProxyUploadInfo();
        re.fileInfo = mFileInfo;

        JSONObject params = new JSONObject();
        params.put(DrasalioLilacAPI.sTokenKey, token);
        params.put("parent", parent);
        params.put("gid", gid);
        params.put("name", name);
        params.put("size", size);
        params.put("overWrite", overwrite);
        // postParam holds JSON text; parsing it back puts partsInfo into the body as an array
        // rather than as a quoted string.
        JSONArray ary = JSON.parseArray(mFileInfo.postParam);
        params.put("partsInfo", ary);

        Log.i(TAG, "params=" + paramsForLog(params));

        XServerRet ret = mScLilacPost.requestServer(DrasalioLilacAPI.URI_FILE_REQUEST_UPLOAD,
                                                    params.toJSONString().getBytes(), null);
        Log.i(TAG, "ret =" + ret.json.toJSONString());

        re.result = ret;

        // The status is compared case-insensitively; on any other status the info is still
        // returned with result set, while exited stays false and fileUploadId and unodes stay
        // null.
        if (ret.stat.equalsIgnoreCase("OK")) {
            JSONObject data = ret.json;

            // getBooleanValue yields false when the key is missing.
            re.exited = data.getBooleanValue("existed");

            String fileUploadId = data.getString("fileUploadId");
            re.fileUploadId = fileUploadId;
            re.unodes = data.getJSONArray("nodes");
        }

        return re;
    }

    /**
     * Returns OK when every remaining part got a commit id or a read reached end of file, Error on
     * an empty node list or a non-OK part reply, and Cancel when the callback asks to stop or the
     * request is interrupted.
     */
    public static DrasalioDef.DrasalioAPIResult uploadPart(DrasalioLilacPost mScLilacPost, File file,
                                                     String filename, DrasalioDef.OnUpDownload mCbHandler,
                                                     ProxyUploadInfo info)throws DrasalioException{
        Log.i(TAG, "uploadPart");
        RequestFile mFileInfo = info.fileInfo;
        // Only unodes[0] is used below; the other addresses are collected but never tried.
        String[] unodes = new String[info.unodes.size()];
        for (int i = 0; i < info.unodes.size(); i++) {
            JSONObject node = (JSONObject) info.unodes.get(i);

            String addr = node.getString("addr");
            unodes[i] = addr;
        }
        if (unodes.length == 0) {
            Log.i(TAG, "unodeUrls.length == 0");
            return DrasalioAPIResult.Error;
        }

        DrasalioAPIResult re = DrasalioAPIResult.OK;

        byte[] data = null;
        // Already committed parts count as full blocks: with two ids in cis, progress starts at 2
        // * BLOCKSIZE and the loop starts at part index 2.
        long transLen = (long) mFileInfo.cis.size() * DrasalioDef.BLOCKSIZE;
        long totalSize = file.length();

        Log.i(TAG, "filename=" + filename);
        Log.i(TAG, "transLen=" + transLen);
        Log.i(TAG, "totalSize=" + totalSize);

        RandomAccessFile rfile = null;

        try {
            rfile = new RandomAccessFile(file, "r");
            // The tracker gets the total size and the already-sent count before the first part is
            // sent.
            UploadTracker uploadTracker = new UploadTracker(mCbHandler, totalSize, transLen);

            // resume after the parts that already have a commit id
            for (int i = mFileInfo.cis.size(); i < mFileInfo.partList.size(); i++) {
                final RequestPart part = mFileInfo.partList.get(i);
                final String url = getUploadPartUrl(unodes[0], info.fileUploadId, part.partNumber,
                                                    part.partSha1, part.partSize);
                Log.i(TAG, "url=" + url);
                Log.i(TAG, "part.partSize=" + part.partSize);
                // The buffer is reused while part sizes match and reallocated when one differs, so
                // a smaller final part gets an array of its exact size.
                if (data == null) {
                    data = new byte[part.partSize];
                }
                else if (data.length != part.partSize) {
                    data = new byte[part.partSize];
                }

                // Seeking to each part's own offset makes its bytes independent of where the
                // previous read ended.
                rfile.seek(part.offset);

                // read returns -1 at end of file and may fill less than the buffer; only a result
                // of zero or less stops the loop, leaving the result OK.
                long rl = rfile.read(data);
                if (rl > 0) {
                    SscByteArrayEntity sscEntity = new SscByteArrayEntity(data, uploadTracker);
                    XServerRet ret = mScLilacPost.requestServer(url, sscEntity, null);
                    Log.i(TAG, "ret=" + ret.json.toJSONString());
                    if (ret.stat.equalsIgnoreCase("OK")) {
                        String cid =ret.json.getString("partCommitId");

                        // Ids are appended in part order, so cis.size() stays equal to the index
                        // of the next part to send, which both the resume start and the commit
                        // rely on.
                        mFileInfo.cis.add(cid);

                        // Progress grows by the part's declared size, not by the bytes read.
                        transLen += part.partSize;

                        Log.i(TAG, "transLen=" + transLen);

                        boolean isRunning = mCbHandler.onTransData(transLen, totalSize);

                        uploadTracker.setTransLen(transLen);

                        // The commit id is already recorded when cancelling, so a later call
                        // resumes after this part.
                        if (!isRunning) {
                            re = DrasalioAPIResult.Cancel;
                            break;
                        }

                    }
                    else {
                        // A failed part adds no id, so the next call starts again at this part.
                        re = DrasalioAPIResult.Error;
                        break;
                    }
                }
                else {
                    break;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "meet ioexception when upload part", e);

            e.printStackTrace();
            // I/O failures, including opening the file, surface as a DrasalioException with code
            // 4.
            throw new DrasalioException(4, "IOException", e);
        } catch (DrasalioException e) {
            // An interrupted request ends as Cancel instead of an exception; any other
            // DrasalioException is rethrown after the file is closed.
            if ((e.getCause() instanceof InterruptedException)) {
                re = DrasalioAPIResult.Cancel;
            }
            else {
                throw e;
            }
        } finally {
            // Close failures are only logged, so they never replace the result or an exception
            // already in flight.
            if (rfile != null) {
                try {
                    rfile.close();
                } catch (IOException e) {
                    Log.e(TAG, "meet ioexception when upload part", e);
                    e.printStackTrace();
                }
            }
        }

        Log.i(TAG, "result=" + re.name());

        return re;
    }

    /**
     * Sends the collected commit ids with parent, name, size and gid from the RequestFile; returns
     * the parsed fileInfo on OK and null on any other status.
     */
    public static SFileInfo commitUpload(DrasalioLilacPost mScLilacPost, String token,
                                         String fileUploadId, RequestFile fileinfo,
                                         boolean overwrite)throws DrasalioException {
        Log.i(TAG, "commitUpload ");

        JSONObject params = new JSONObject();
        params.put(DrasalioLilacAPI.sTokenKey, token);
        params.put("fileUploadId", fileUploadId);
        // cis must hold one id per part in part order, as uploadPart leaves it after a full run.
        params.put("partCommitIds", fileinfo.cis);
        params.put("parent", fileinfo.fileparent);
        params.put("name", fileinfo.filename);
        params.put("size", fileinfo.filesize);
        params.put("gid", fileinfo.filegid);
        params.put("overWrite", overwrite);

        Log.i(TAG, "params =" + paramsForLog(params));

        XServerRet ret = mScLilacPost.requestServer(DrasalioLilacAPI.URI_FILE_COMMIT_UPLOAD, params.toJSONString().getBytes(), null);
        Log.i(TAG, "ret =" + ret.json);

        if (ret.stat.equalsIgnoreCase("OK") ) {
            SFileInfo finfo =null;
            finfo = DrasalioFilePaserHelper.parserFileInfoResult(ret.json.getJSONObject("fileInfo"));
            return finfo;
        }
        return null;
    }

    /**
     * Values go in as they are, without URL encoding; for example base, u1, 2, ab, 1024 gives
     * base/uploadPart?fileUploadId=u1&partNumber=2&partSha1=ab&partSize=1024.
     */
    private static String getUploadPartUrl(String baseUrl, String fileUploadId, Integer partNumber,
                                           String partSha1, Integer partSize) {
        return String.format("%s/uploadPart?fileUploadId=%s&partNumber=%s&partSha1=%s&partSize=%s",
                             baseUrl, fileUploadId, partNumber, partSha1, partSize);
    }

    /**
     * Same flow and result handling as requestUpload, but the target is named by a path instead of
     * parent and name.
     */
    public static ProxyUploadInfo requestUploadByPath(String token, String path, long gid, File file,
                                                      String name, long size, boolean overwrite,
                                                      DrasalioLilacPost mScLilacPost)
            throws DrasalioException {
        // Ensures a leading platform separator: with a slash separator, docs/a.txt becomes
        // /docs/a.txt, while /docs/a.txt is kept unchanged.
        String actPath = path;
        if (!actPath.startsWith(File.separator)) {
            actPath = File.separator+actPath;
        }
        RequestFile mFileInfo = TransHelper.parseFile(actPath, gid, file, name);

        ProxyUploadInfo re = new ProxyUploadInfo();
        re.fileInfo = mFileInfo;

        JSONObject params = new JSONObject();
        params.put(DrasalioLilacAPI.sTokenKey, token);
        params.put("path", actPath);
        params.put("gid", gid);
        params.put("size", size);
        params.put("overWrite", overwrite);
        JSONArray ary = JSON.parseArray(mFileInfo.postParam);
        params.put("partsInfo", ary);

        Log.i(TAG, "params=" + paramsForLog(params));

        XServerRet ret = mScLilacPost.requestServer(DrasalioLilacAPI.URI_FILE_REQUEST_UPLOAD_BY_PATH,
                                                    params.toJSONString().getBytes(), null);
        Log.i(TAG, "ret =" + ret.json.toJSONString());

        re.result = ret;

        if (ret.stat.equalsIgnoreCase("OK")) {
            JSONObject data = ret.json;

            re.exited = data.getBooleanValue("existed");

            String fileUploadId = data.getString("fileUploadId");
            re.fileUploadId = fileUploadId;
            re.unodes = data.getJSONArray("nodes");
        }

        return re;
    }

    /**
     * Mirrors commitUpload but names the target by fileinfo.filePath in place of parent and name,
     * returning null on a non-OK status.
     */
    public static SFileInfo commitUploadByPath(DrasalioLilacPost mScLilacPost, String token,
                                               String fileUploadId, RequestFile fileinfo,
                                               boolean overwrite)throws DrasalioException {
        Log.i(TAG, "commitUpload ");

        JSONObject params = new JSONObject();
        params.put(DrasalioLilacAPI.sTokenKey, token);
        params.put("fileUploadId", fileUploadId);
        params.put("partCommitIds", fileinfo.cis);
        params.put("path", fileinfo.filePath);
        params.put("size", fileinfo.filesize);
        params.put("gid", fileinfo.filegid);
        params.put("overWrite", overwrite);

        Log.i(TAG, "params =" + paramsForLog(params));

        XServerRet ret = mScLilacPost.requestServer(DrasalioLilacAPI.URI_FILE_COMMIT_UPLOAD_BY_PATH, params.toJSONString().getBytes(), null);
        Log.i(TAG, "ret =" + ret.json);

        if (ret.stat.equalsIgnoreCase("OK") ) {
            SFileInfo finfo =null;
            finfo = DrasalioFilePaserHelper.parserFileInfoResult(ret.json.getJSONObject("fileInfo"));
            return finfo;
        }
        return null;
    }

    // the request parameters without the token, so it does not end up in the log
    private static String paramsForLog(JSONObject params) {
        // Copying into a new map leaves the caller's params, token included, unchanged; nested
        // values such as partsInfo are shared rather than copied.
        JSONObject copy = new JSONObject(new HashMap<String, Object>(params));
        copy.remove(DrasalioLilacAPI.sTokenKey);
        return copy.toJSONString();
    }
}
