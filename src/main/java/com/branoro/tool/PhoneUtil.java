/*
 * Talks to a conference portal over HTTP: one method creates a conference and returns the parsed
 * reply, and the other asks for a join token for a conference ID. Both build the address from site
 * name, a fixed path suffix and app ID. Each POSTs a JSON body built by string concatenation, with
 * 60-second connect and read timeouts, reads the body only on HTTP 200 and decodes it with Gson.
 * Any exception is caught and printed, so callers get null from the create call or an empty string
 * from the join call instead of an error.
 */
package com.branoro.tool;

import com.google.gson.Gson;
import com.branoro.model.conferenceEncryptJoinKey;
import com.branoro.model.createConferenceResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PhoneUtil {
    // SD卡路径
    final static String strSDCardPath = "/mnt/sdcard/tangclient/log/test123";
    // 创建会议服务地址后缀
    final static String strCreateConferenceEncrypt = "/portal/conference/create/";
    // 加入会议服务地址后缀
    final static String strJoinConferenceEncrypt = "/portal/conference/join/";
    // 会议服务地址后缀
    final static String strConferenceUrl = "/conference/conference/joinConference";

    // 将值转为带引号并转义的 JSON 字符串
    private static String jsonString(String value) {
        // Gson writes a String as a quoted, escaped JSON literal, so a value a"b becomes "a\"b".
        // String.valueOf turns null into the text "null", so the field is always a string and
        // never JSON null.
        return new Gson().toJson(String.valueOf(value));
    }

    /**
     * Returns the parsed reply, or null on a non-200 status, an empty body or any exception.
     */
    public static createConferenceResult getCreateConferenceData(String strSiteName, String strAppID, String strUserName, String strPassword) {
        createConferenceResult confResultData = null;

        try {
            String strSiteUrl = strSiteName + strCreateConferenceEncrypt + strAppID;

            URL url = new URL(strSiteUrl);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);

            // Resulting body: {"appPwd":"<password>","isUsePstn":"true"}, with the flag sent as a
            // string.
            String jsonSubStr = "{";

            jsonSubStr += ("\"appPwd\":" + jsonString(strPassword));
            jsonSubStr += ",";
            jsonSubStr += "\"isUsePstn\":\"true\"";

            jsonSubStr += "}";

            urlConnection.setRequestProperty("Connection", "keep-alive");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            // Length is counted from the same default-charset bytes written below, so header and
            // body agree.
            urlConnection.setRequestProperty("Content-Length", String.valueOf(jsonSubStr.getBytes().length));
            // Output must be enabled and all headers set before getOutputStream, which opens the
            // connection.
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            OutputStream os = urlConnection.getOutputStream();
            os.write(jsonSubStr.getBytes());
            os.flush();

            // getResponseCode completes the request. Any status other than 200 skips reading and
            // leaves the result null.
            if (urlConnection.getResponseCode() == 200) {
                InputStream is = urlConnection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;

                // Reads in 1024-byte chunks until read returns -1, gathering the whole reply in
                // memory.
                while (-1 != (len = is.read(buffer))) {
                    baos.write(buffer, 0, len);
                }

                is.close();
                baos.close();

                String strResult = new String(baos.toByteArray());
                System.out.println("startJoinMeetingWithEncryptConference strResult: " + strResult);

                // An empty reply leaves the result null. Malformed JSON makes fromJson throw,
                // which the catch handles.
                if (strResult.length() > 0) {
                    System.out.println("get ConferenceId...");

                    Gson gson = new Gson();
                    confResultData = gson.fromJson(strResult, createConferenceResult.class);

                    if (confResultData == null) {
                        System.out.println("get ConferenceId and strReserveCode are error for get jason data.");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return confResultData;
    }

    /**
     * Returns the token from the reply, or "" on a non-200 status, an empty body, an unparsable
     * reply or an exception.
     */
    public static String getEncryptJoinKey(boolean bIsHost, String strAppID, String strSiteName, String strPassword, String strConferenceID, String strUserName) {
        String strConferenceEncryptJoinKey = "";

        try {
            String strSiteUrl = strSiteName + strJoinConferenceEncrypt + strAppID;
            URL url = new URL(strSiteUrl);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(60000);
            urlConnection.setConnectTimeout(60000);

            String jsonSubStr = "{";

            if (bIsHost) {
                jsonSubStr += ("\"conferenceId\":" + jsonString(strConferenceID));
                jsonSubStr += ",";
            } else {
                jsonSubStr += ("\"conferenceId\":" + jsonString(strConferenceID));
                jsonSubStr += ",";
            }

            jsonSubStr += ("\"appPwd\":" + jsonString(strPassword));
            jsonSubStr += ",";
            jsonSubStr += ("\"userInfo\":{");
            jsonSubStr += "\"clientType\":\"6\"";
            jsonSubStr += ",";

            if (bIsHost) {
                jsonSubStr += "\"isOwner\":\"true\"";
            } else {
                jsonSubStr += "\"isOwner\":\"true\"";
            }

            jsonSubStr += ",";
            jsonSubStr += "\"ipAddr\":\"0.0.0.0\"";
            jsonSubStr += ",";
            jsonSubStr += ("\"roleMap\":{");
            if (bIsHost) {
                jsonSubStr += "\"4\":[]";
            } else {
                jsonSubStr += "\"4\":[]";
            }
            // This brace closes roleMap, the one after userName closes userInfo, and the last
            // closes the outer object. All three are needed for valid JSON.
            jsonSubStr += "}";
            jsonSubStr += ",";
            jsonSubStr += ("\"userName\":" + jsonString(strUserName));
            jsonSubStr += "}";

            jsonSubStr += "}";

            urlConnection.setRequestProperty("Connection", "keep-alive");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(jsonSubStr.getBytes().length));
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            OutputStream os = urlConnection.getOutputStream();
            os.write(jsonSubStr.getBytes());
            os.flush();

            // Same read path as the create call: only a 200 reply is read and decoded.
            if (urlConnection.getResponseCode() == 200) {
                InputStream is = urlConnection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;

                while (-1 != (len = is.read(buffer))) {
                    baos.write(buffer, 0, len);
                }

                is.close();
                baos.close();

                String strResult = new String(baos.toByteArray());

                if (strResult.length() > 0) {
                    System.out.println("get Conference encrypt join key...");

                    Gson gson = new Gson();
                    conferenceEncryptJoinKey encryptJoinKeyData = gson.fromJson(strResult, conferenceEncryptJoinKey.class);

                    if (encryptJoinKeyData != null) {
                        // If the reply has no token field, this is null, so the method can return
                        // null as well as "".
                        strConferenceEncryptJoinKey = encryptJoinKeyData.token;

                        // Logs only the result field; the token itself is not printed.
                        System.out.println("strConferenceEncryptJoinKey received, result: " + encryptJoinKeyData.result);

                    } else {
                        System.out.println("get ConferenceEncryptJoinKey is error.");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strConferenceEncryptJoinKey;
    }

}
