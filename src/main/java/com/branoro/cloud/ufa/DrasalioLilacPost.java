/*
 * Sends POST requests carrying fixed client headers and reads their replies: requestServer passes
 * the body to post, which wraps bytes in an entity, adds headers in _post and runs it through the
 * shared transmitter. _requestServer then rejects non-200 replies, reads the body as text, parses
 * it as JSON and checks the "stat" field with isTokenExpired. Each failure becomes a
 * DrasalioException with a numeric code: 3 for any send failure, the HTTP status for a bad reply,
 * 9 for bad JSON, 4 for I/O and 5 for token errors. writeInputStream and bufferedWriting
 * separately copy a stream into a local file while reporting progress.
 */
package com.branoro.cloud.ufa;

import cn.drasalio.android.http.SscByteArrayEntity;
import cn.drasalio.android.http.SscHttpRequest;
import cn.drasalio.android.http.SscHttpResponse;
import cn.drasalio.android.http.SscHttpTransmitter;
import cn.drasalio.android.log.Log;
import cn.drasalio.android.utils.AndroidBuild;
import cn.drasalio.android.utils.ContextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.branoro.cloud.client.ProgressListener;
import com.branoro.cloud.client.XServerRet;
import com.branoro.cloud.client.exception.DrasalioException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Sends POST requests with fixed client headers, turns failures into DrasalioException codes and
 * reads JSON replies whose "stat" field is checked for token errors.
 */
public class DrasalioLilacPost {
    private static final String LOG_TAG = DrasalioLilacPost.class.getSimpleName();
    private static final String mDefaultVersion = "2";
    private static final String mClientName = "Android";

    private final SscHttpTransmitter mTransmitter;
    public static final int BUFFER_SIZE = 4096;

    public DrasalioLilacPost(SscHttpTransmitter transmitter) {
        this.mTransmitter = transmitter;
    }

    /**
     * A null byte array becomes a null entity, so the request is sent with no body.
     */
    public HttpResponse post(String strURL, byte[] strBody,
                             Map<String, String> headers) throws DrasalioException {

        return post(strURL, strBody == null ? null : new ByteArrayEntity(
                strBody), headers);
    }

    /**
     * Every exception in the try, including the code-9 one thrown when the transmitter gives no
     * response, is caught below and rethrown with code 3, so callers only ever see code 3 from
     * this method.
     */
    public HttpResponse post(String strURL, AbstractHttpEntity entity,
                             Map<String, String> headers) throws DrasalioException {
        HttpResponse response = null;
        SscHttpRequest request = new SscHttpRequest(SscHttpRequest.HttpMethod.POST, strURL);
        try {
            if (entity != null) {
                request.setPostEntity(entity);
                // The byte-array entity is handed the underlying request after it has been
                // attached as the post entity.
                if (entity instanceof SscByteArrayEntity) {
                    SscByteArrayEntity ety = (SscByteArrayEntity) entity;
                    ety.setRequest(request.getRequest());
                }
            }
            response = _post(request, headers);
            if (null == response) {
                throw new DrasalioException(9,"server Error");
            }
        } catch (Exception e) {
            throw new DrasalioException(3, "网络请求失败", e);
        }
        return response;
    }
    private HttpResponse _post(SscHttpRequest request,
                               Map<String, String> headers) throws Exception {
        // The default headers are added first so that the caller's map, applied afterwards, can
        // replace any of them.
        HttpUriRequest httpUriRequest = request.getRequest();
        httpUriRequest.addHeader("v", mDefaultVersion);
        httpUriRequest.addHeader("X-Device", mClientName);
        httpUriRequest
                .addHeader("X-Client-Agent",
                        "name=android;version="
                                + ContextUtils.getAppVersionName());

        httpUriRequest.addHeader("ct", mClientName);
        httpUriRequest.addHeader("cv", ContextUtils.getAppVersionName());
        // The device id digest is lowercased before it is sent.
        httpUriRequest.addHeader("did", ContextUtils.getDeviceIdMD5()
                .toLowerCase());
        httpUriRequest.addHeader("ost", mClientName);
        httpUriRequest.addHeader("osv",
                String.valueOf(AndroidBuild.getSDKVersion()));
        // A caller key that is already present has all its old values removed first, so passing
        // "v" -> "3" replaces the default "2" rather than sending both.
        if (headers != null) {
            for (String key : headers.keySet()) {
                if (httpUriRequest.containsHeader(key)) {
                    httpUriRequest.removeHeaders(key);
                }
                httpUriRequest.addHeader(key, headers.get(key));
            }
        }

        SscHttpResponse resp = mTransmitter.execute(request, 0);

        return resp.getResponse();
    }
    public XServerRet requestServer(String url, byte[] params,
                                 Map<String, String> headers) throws DrasalioException {
        HttpResponse response = post(url, params, headers);

        return _requestServer(response);
    }

    public XServerRet requestServer(String url, SscByteArrayEntity entity,
                                 Map<String, String> headers) throws DrasalioException {
        HttpResponse response = post(url, entity, headers);
        return _requestServer(response);
    }
    /**
     * Only status 200 continues; any other status is thrown with the status itself as the
     * exception code, so a 404 becomes code 404 with the reason phrase as message.
     */
    private XServerRet _requestServer(HttpResponse response)
            throws DrasalioException {
        XServerRet ret = new XServerRet();
        String responseData;
        int statusCode = response.getStatusLine().getStatusCode();

        if (statusCode != HttpStatus.SC_OK) {
            cn.drasalio.android.log.Log.e(LOG_TAG,response.getStatusLine().getReasonPhrase() + "\n http request error:" + statusCode);
            throw new DrasalioException(statusCode,response.getStatusLine().getReasonPhrase());
        }
        responseData = readDataFromResponse(response);
        // A body that fails to parse, or parses to null so that getString fails, ends in code 9.
        try {
            JSONObject json = JSON.parseObject(responseData);
            ret.json = json;
            ret.stat = json.getString("stat");
        } catch (Exception e) {
            throw new DrasalioException(9, "json parse error", e);
        }

        // The token check runs only after parsing succeeds; a null "stat" matches neither token
        // error and passes.
        this.isTokenExpired(ret.stat);
        return ret;
    }

    public String readDataFromResponse(HttpResponse response)throws DrasalioException {
        InputStream inputStream = null;
        try{
            // An unknown content length is reported as a negative value, so it is clamped to 0 and
            // used only as the starting capacity of a buffer that grows as bytes are appended.
            long contentlength = response.getEntity().getContentLength();
            if (contentlength < 0) {
                contentlength = 0;
            }
            inputStream = response.getEntity().getContent();
            int length = (int) contentlength;
            byte[] buf = new byte[BUFFER_SIZE];
            ByteArrayBuffer byteBuffer = new ByteArrayBuffer(length);
            int readnum;
            // Reading stops at the first read that returns 0 or less, which includes end of stream
            // (-1).
            while ((readnum = inputStream.read(buf)) > 0) {
                byteBuffer.append(buf, 0, readnum);
            }
            inputStream.close();
            byte[] ds = byteBuffer.toByteArray();
            // The bytes are decoded with the platform default charset.
            String readData = new String(ds);
            return readData;
        }catch(IOException e){
            throw new DrasalioException(4, "httprequest  ioexception", e);
        }finally{
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

    }


    /**
     * started is called before any file work and completed is called in the finally block, so a
     * listener always sees both even when the copy fails.
     */
    public void writeInputStream(InputStream ins, int total,String localPath, ProgressListener lr) throws DrasalioException {
        OutputStream os = null;

        if (lr != null) {
            lr.started();
        }

        try {
            File file = null;
            try {
                file=new File(localPath);
                // An existing file is opened for writing, which truncates it; otherwise an empty
                // file is created first, and a missing parent directory makes createNewFile throw.
                if(file.exists()&&file.isFile()){
                    os = new FileOutputStream(file);
                }else{
                    file.createNewFile();
                    os = new FileOutputStream(file);
                }
                bufferedWriting(os, ins, total, lr);
            } catch (Exception e) {
                // On any failure the partly written file is deleted before the error is rethrown
                // as code 4.
                if(file!=null)
                    file.delete();
                e.printStackTrace();
                throw new DrasalioException(4, "File swap outputStream ioexception", e);
            }
        } finally {
            if (lr != null) {
                lr.completed();
            }
            // Both streams are closed here, including the caller's input stream, and a close
            // failure is ignored.
            try {
                if (ins != null) {
                    ins.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Copies in 4096-byte chunks until end of stream, reporting the running byte count against
     * total after each chunk.
     */
    public void bufferedWriting(OutputStream to_write,
                                InputStream to_read, long total, ProgressListener lr)
            throws DrasalioException {
        try {
            int len;
            int count = 0;

            byte[] buf = new byte[BUFFER_SIZE];
            while ((len = to_read.read(buf)) != -1) {
                to_write.write(buf, 0, len);
                count += len;

                if (lr != null) {
                    lr.processing(count, total);
                    // A stop request breaks out quietly, so the caller gets no exception and the
                    // output holds only the bytes copied so far.
                    if (lr.needStop()) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            throw new DrasalioException(4,
                    "read write IO error", e);
        }
    }

    /**
     * Matches the two token error codes without regard to case and throws code 5 carrying the stat
     * text; any other value, including null, returns normally.
     */
    public void isTokenExpired(String stat) throws DrasalioException {
        if ("ERR_TOKEN_NOT_FOUND".equalsIgnoreCase(stat)
                || "ERR_TOKEN_EXPIRED".equalsIgnoreCase(stat)) {
            throw new DrasalioException(5, stat);
        }
    }
}
