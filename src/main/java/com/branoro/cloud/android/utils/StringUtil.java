/*
 * Builds server base URLs from scheme, host and port, and strips characters from a string.
 */
package com.branoro.cloud.android.utils;

public class StringUtil {

	public static String stringFilter(String str) {
		// Removes characters that are not allowed in file names
		String regEx = "[:|\\*|\\?|<|>|\\||\"|\\\\|/]";
		String result = str.replaceAll(regEx, "");
		return result;
	}

	public static String getServerUri(String HTTP, String IP, String PORT) {
		String url = HTTP + "://" + IP + (PORT == null || PORT.length() == 0 ? "" : ":" + PORT);
		return url;
	}

	public static String getServerHttpsUri(String HTTP, String IP) {
		String url = HTTP + "://" + IP;
		return url;
	}
}
