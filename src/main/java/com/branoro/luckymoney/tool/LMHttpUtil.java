/*
 * Sends blocking HTTP requests and returns the response body as a string, or null when the status
 * is not 200 or any error occurs. get uses HttpURLConnection and hands its stream to
 * getStringFromInputStream; post builds a form-encoded request through Apache HttpClient with four
 * fixed header names. Neither method throws: exceptions are printed and null is returned, so
 * callers must null-check.
 */
package com.branoro.luckymoney.tool;

import com.branoro.common.log.FxLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Http通迅辅助类
 */
public class LMHttpUtil {

	/**
	 * Used for both the connect and the read timeout in get, in milliseconds: 30 * 1000 = 30000,
	 * that is 30 seconds each.
	 */
	private static final int TIME_OUT = 30 * 1000;

	/**
	 * Http Get查询指令
	 * 
	 * @param url
	 *            请求网络路径
	 * @return 返回响应数据
	 */
	public static String get(String url) {

		String result = null;
		HttpURLConnection conn = null;

		try {

			URL urlto = new URL(url);
			conn = (HttpURLConnection) urlto.openConnection();

			// get请求
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			conn.connect();

			// 判断是否反馈成功
			int responseCode = conn.getResponseCode();
			// Any other status, even another 2xx, returns null here; the finally block still
			// disconnects.
			if (responseCode != HttpURLConnection.HTTP_OK)
				return result;

			// 获取反馈的信息
			InputStream feedback = conn.getInputStream();
			result = getStringFromInputStream(feedback);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Still null if URL parsing or openConnection threw, hence the guard.
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	/**
	 * Http Post提交上传指令
	 * 
	 * @param url
	 *            请求网络路径
	 * @param appKey
	 *            上传Key值
	 * @param nonce
	 *            nonce
	 * @param sign
	 *            sign
	 * @param cnonce
	 *            cnonce
	 * @param params
	 *            上传参数列表
	 * @return 返回服务器指令
	 */
	public static String post(String url, String appKey, String nonce,
			String sign, String cnonce, List<NameValuePair> params) {

		String strResult = null;
		HttpClient httpclient = null;
		try {

			// A new client for each call, shut down in finally, so no connection is reused between
			// posts.
			httpclient = new DefaultHttpClient();
			HttpPost httpRequest = new HttpPost(url);
			httpRequest.addHeader("appKey", appKey);
			httpRequest.addHeader("nonce", nonce);
			httpRequest.addHeader("sign", sign);
			httpRequest.addHeader("cnonce", cnonce);
			// 判断是否有提交数据
			if (params != null)
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse httpResponse = httpclient.execute(httpRequest);

			// 判断是是否请求成功
			int StatusCode = httpResponse.getStatusLine().getStatusCode();
			FxLog.d("POST -- StatusCode = " + String.valueOf(StatusCode));
			// Only an exact 200 reads the body; for any other status strResult stays null.
			if (StatusCode == 200) {

				strResult = EntityUtils.toString(httpResponse.getEntity());
				FxLog.d("POST -- strResult = " + strResult);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}

		return strResult;
	}

	/**
	 * Reads the whole stream into memory in 1 KB chunks, closes it and decodes with the platform
	 * default charset; a null stream gives null, and read errors propagate to the caller.
	 */
	protected static String getStringFromInputStream(InputStream inputstr)
			throws Exception {
		String result = null;
		if (inputstr != null) {
			ByteArrayOutputStream outputstr = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int len = -1;
			while ((len = inputstr.read(buff)) != -1) {

				outputstr.write(buff, 0, len);
			}
			inputstr.close();
			result = outputstr.toString();
			outputstr.close();
		}
		return result;
	}

}
