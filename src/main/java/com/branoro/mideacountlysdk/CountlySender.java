/*
 * Makes one POST of an already-encoded form body to serverUrl plus a fixed path and logs whether
 * the server accepted it. The whole response is read into memory; only an HTTP 200 with a JSON
 * body is inspected, and its errorCode picks the success or fail log when Countly.isDebug is on.
 * Errors are printed and never rethrown, so a failed report is simply lost.
 */
package com.branoro.mideacountlysdk;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CountlySender implements Runnable {
    private static final int CONNECT_TIMEOUT_IN_MILLISECONDS = 30000;
    private static final int READ_TIMEOUT_IN_MILLISECONDS = 30000;

    private String data;
    private String serverUrl;

    public CountlySender(String data, String serverUrl) {
        this.data = data;
        this.serverUrl = serverUrl;
    }

    @Override
    public void run() {

        URLConnection conn = null;
        BufferedInputStream responseStream = null;
        try {
            // The appended path starts with a slash, so serverUrl is expected without a trailing
            // one.
            String eventData = serverUrl + "/kafka-producer/actions/sendmsg";
            conn = urlConnectionForEventData(eventData);
            conn.connect();
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low byte of each char; the body Countly builds is
            // URL-encoded ASCII, so nothing is lost.
            out.writeBytes(data);
            out.flush();
            out.close();

            // For statuses of 400 and above getInputStream throws an IOException, which ends the
            // run in the catch below.
            responseStream = new BufferedInputStream(conn.getInputStream());
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream(256);
            int temp = 0;
            while ((temp = responseStream.read()) != -1) {
                byteArray.write(temp);
            }
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject responseDict = new JSONObject(byteArray.toString("UTF-8"));
                    // optString returns "" when errorCode is missing, so such responses take the
                    // fail branch.
                    if (responseDict.optString("errorCode").equalsIgnoreCase("200")) {
                        if (Countly.isDebug) {
                            Log.w("USER_ACTION", "success:" + responseDict.toString());
                        }
                    } else {
                        if (Countly.isDebug) {
                            Log.w("USER_ACTION", "fail:" + responseDict.toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }  finally {
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                }
            }
            if (conn != null && conn instanceof HttpURLConnection) {
                final HttpURLConnection httpConn = (HttpURLConnection)conn;
                httpConn.disconnect();
            }
        }
    }

    /**
     * Only configures the connection; output, method and headers must all be set before run calls
     * connect.
     */
    URLConnection urlConnectionForEventData(final String dataUrl) throws IOException{
        URL url = new URL(dataUrl);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_IN_MILLISECONDS);
        conn.setReadTimeout(READ_TIMEOUT_IN_MILLISECONDS);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        return conn;
    }
}
