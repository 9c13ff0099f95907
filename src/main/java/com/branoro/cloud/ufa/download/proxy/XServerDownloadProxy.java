/*
 * Gets a proxied download URL from the server and then streams the body at that URL into a local
 * file. requestDownload (by file id) or requestDownloadByPath sends the token, group, position and
 * length and returns a ProxyDownloadInfo. downloadData then opens info.downloadUrl, so it needs a
 * reply whose stat was "OK". It appends the body to the destination file and reports progress to
 * the listener.
 */
package com.branoro.cloud.ufa.download.proxy;

import cn.drasalio.android.log.Log;

import com.alibaba.fastjson.JSONObject;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.XServerRet;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.trans.DrasalioDef;
import com.branoro.cloud.ufa.DrasalioLilacPost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class XServerDownloadProxy {
    private static final String TAG = "XServerDownloadProxy";
    /*
        下载代理处理流程
        * */
    public static ProxyDownloadInfo requestDownload(String token,long fid,long gid,long pos,long len, DrasalioLilacPost mScLilacPost) throws DrasalioException {
        ProxyDownloadInfo info = new ProxyDownloadInfo();
        JSONObject params = new JSONObject();
        params.put(DrasalioLilacAPI.sTokenKey,token);
        params.put("fid",fid);
        params.put("gid",gid);
        params.put("proxy",true);
        params.put("pos",pos);
        params.put("len",len);
        //日志中不输出token
        JSONObject logParams = params.clone();
        // Only the logged clone loses the token; params, which is the object sent, keeps it.
        logParams.remove(DrasalioLilacAPI.sTokenKey);
        Log.i(TAG, "params=" + logParams.toJSONString());

        XServerRet ret = mScLilacPost.requestServer(DrasalioLilacAPI.URI_FILE_REQUEST_DOWNLOAD, params.toJSONString().getBytes(),null);
        Log.i(TAG, "ret=" + ret.json.toJSONString());
        info.result = ret;
        // On any other stat, downloadUrl stays null and the caller has to inspect info.result.
        if (ret.stat.equals("OK")) {
            info.downloadUrl = ret.json.getString(ProxyDownloadInfo.DOWNLOAD_URL);
        }

        return info;

    }

    public static DrasalioDef.DrasalioAPIResult downloadData(DrasalioLilacPost mScLilacPost, ProxyDownloadInfo info, long partSize, File destFile, DrasalioDef.OnUpDownload listener){
        DrasalioDef.DrasalioAPIResult ret = DrasalioDef.DrasalioAPIResult.OK;
        InputStream in = null;
        RandomAccessFile out = null;
        try {
            // Writing resumes at the file's current length, so bytes already in destFile are kept
            // and counted. With 1000 bytes present and a first read of 4096 bytes, the listener
            // sees 5096.
            long  tranLen  = destFile.length();
            final byte[] buf = new byte[4096];

            URL url = new URL(info.downloadUrl);
             out = new RandomAccessFile(destFile, "rw");
            HttpURLConnection connection1 = (HttpURLConnection) url.openConnection();
            //没有分片传输大小为0
            long originSize=connection1.getContentLength();
            in = connection1.getInputStream();
            // A partSize of 0 means no part size was given, so the response Content-Length is used
            // instead. That value is -1 when the server sends none.
            if (partSize==0){
                partSize =originSize;
            }
            Log.i(TAG,"partSize="+partSize);
            Log.i(TAG,"partSize="+originSize);
            out.seek(tranLen);
            int partLen = 0;
            // Locks on this File instance, so callers downloading into the same File object write
            // one at a time. Separate File objects for the same path do not share the lock.
            synchronized (destFile){
                while ((partLen = in.read(buf, 0, buf.length)) > 0)
                {
                    out.write(buf, 0, partLen);
                    tranLen += partLen;
                    out.seek(tranLen);
                    // A false return from the listener ends the loop with Cancel, and the bytes
                    // written so far stay in the file.
                    if ( ! listener.onTransData(tranLen, partSize))
                    {
                        ret = DrasalioDef.DrasalioAPIResult.Cancel;
                        break;
                    }
                }

            }
            in.close();
            out.close();

        }catch (IOException e) {
            // I/O failures are caught and reported as Exception rather than thrown, and finally
            // closes whatever streams were opened.
            ret = DrasalioDef.DrasalioAPIResult.Exception;
            e.printStackTrace();
        }finally{
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;

    }

    //通过filepath查询文件
    public static ProxyDownloadInfo requestDownloadByPath(String token,String fileRemote,long gid,long pos,long len, DrasalioLilacPost mScLilacPost) throws DrasalioException {
        // Works like requestDownload, but names the file by its remote path and posts to the
        // by-path URI.
        ProxyDownloadInfo info = new ProxyDownloadInfo();
        JSONObject params = new JSONObject();
        params.put(DrasalioLilacAPI.sTokenKey,token);
        params.put("path",fileRemote);
        params.put("gid",gid);
        params.put("proxy",true);
        params.put("pos",pos);
        params.put("len",len);
        //日志中不输出token
        JSONObject logParams = params.clone();
        logParams.remove(DrasalioLilacAPI.sTokenKey);
        Log.i(TAG, "params=" + logParams.toJSONString());

        XServerRet ret = mScLilacPost.requestServer(DrasalioLilacAPI.URI_FILE_REQUEST_DOWNLOAD_BY_PATH, params.toJSONString().getBytes(),null);
        Log.i(TAG, "ret=" + ret.json.toJSONString());
        info.result = ret;
        if (ret.stat.equals("OK")) {
            info.downloadUrl = ret.json.getString(ProxyDownloadInfo.DOWNLOAD_URL);
        }

        return info;

    }

}
