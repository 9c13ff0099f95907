/*
 * Helpers for reading an int query parameter with a fallback and for reading a whole HTTP response
 * body as UTF-8 text through a pooled StringBufferedReader. Others close streams and readers,
 * catching and logging close errors instead of throwing them.
 */
package com.branoro.cloud.android.utils;

import android.net.Uri;
import android.text.TextUtils;

import cn.drasalio.android.log.Log;

import java.io.BufferedReader;
import java.io.InputStream;

import org.apache.http.HttpResponse;

public class UriUtility {
	private final static String LOG_TAG = "UriUtility";

	public static int getIntQueryParameter(Uri uri, String key, int _default) {
		final String stringValue = uri.getQueryParameter(key);
		int parsed = _default;
		// Signs fail the digit check, so "-5" returns _default; too many digits make parseInt
		// throw, which also keeps _default.
		if (!TextUtils.isEmpty(stringValue) && TextUtils.isDigitsOnly(stringValue)) {
			try {
				parsed = Integer.parseInt(stringValue);
			} catch (NumberFormatException ex) {
				Log.w(LOG_TAG, "The value of " + key + " is not a int number. Uri=" + uri, ex);
			}
		}
		return parsed;
	}

	public static String getResponseStringBody(HttpResponse resp) {
		if (resp == null) {
			return null;
		}
		InputStream is = null;
		StringBufferedReader sbr = null;
		try {
			sbr = StringBufferedReader.obtain();
			is = resp.getEntity().getContent();
			return sbr.readToString(is);
		} catch (Exception e) {
			Log.e(LOG_TAG, "getResponseStringBody", e);
		} finally {
			// Runs whether reading succeeded or not, so the stream is closed and the reader
			// returns to the pool; a missing entity is caught, logged and yields null.
			closeInputStream(is);
			if (sbr != null) {
				sbr.recycle();
			}
		}
		return null;
	}

	public static void closeInputStream(InputStream is) {
		if (is != null){
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void closeBufferedReader(BufferedReader br) {
		if (br != null) {
			try {
				br.close();
			} catch (Exception e) {
				Log.e("KssUtility", "closeBufferedReader", e);
			}
		}
	}

}
