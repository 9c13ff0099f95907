/*
 * Loads config.properties once into a static Properties, copies the server ip, port and type into
 * the common Preferences, and offers getters over the loaded values. init(Context) must run before
 * the getters, because only init sets prop, and a second init throws. The plugin-level check reads
 * the file again on each call instead of using prop.
 */
package com.branoro.cloud.android.config;

import android.content.Context;

import cn.drasalio.android.utils.Preferences;

import com.branoro.cloud.android.util.PropertyUtil;

import java.util.Properties;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class CloudConfig {
	private final static String CONFIG_PROPERTIES = "config.properties";
	private final static String DEFAULT_SERVER_IP = "serverip";
	private final static String DEFAULT_SERVER_PORT = "serverport";
	private final static String DEFAULT_SERVER_TYPE = "defaluttype";
	private final static String CLOUD_TEST = "test";
	private final static String PLUGIN_LEVEL_KEY = "wps";
	private final static String PREVIEW_TEST_URL = "previewtesturl";
	private final static String PREVIEW_URL = "previewurl";
	private static Properties prop = null;

	private static void init(Context context, String configFile)
			throws Exception {
		// This guard makes init one-shot: a second call throws before loading, so prop is never
		// replaced.
		if (prop != null) {
			throw new Exception("Already initialized");
		}
		prop = PropertyUtil.loadProperties(context, configFile);
	}

	/**
	 * 初始化CloudConfig
	 */
	public static void init(Context context) throws Exception {
		init(context, CONFIG_PROPERTIES);
		String mServerIp = get(DEFAULT_SERVER_IP, "");
		String mServerPort = get(DEFAULT_SERVER_PORT, "");
		String mServerType = get(DEFAULT_SERVER_TYPE, "");
		Preferences config = Preferences.getCommon(context);
		// The cast relies on edit() returning a CustomEditor. The three puts persist only once
		// commit() runs after all of them.
		Preferences.CustomEditor mEditor = (Preferences.CustomEditor) config.edit();
		mEditor.putString("server_ip", mServerIp);
		mEditor.putString("server_port", mServerPort);
		mEditor.putString("server_https", mServerType);
		mEditor.commit();
	}

	/**
	 * 获取IP信息
	 */
	public static String getIP() {
		return get(DEFAULT_SERVER_IP, "");
	}

	/**
	 * 获取端口信息
	 */
	public static String getPort() {
		return get(DEFAULT_SERVER_PORT, "");
	}

	/**
	 * 获取连接类型信息
	 */
	public static String getType() {
		return get(DEFAULT_SERVER_TYPE, "");
	}

	/**
	 * 获取文档预览服务地址（测试或正式）
	 */
	public static String getPreviewUrl(boolean test) {
		return get(test ? PREVIEW_TEST_URL : PREVIEW_URL, "");
	}

	public static boolean isTest() {
		String value = PropertyUtil.get(prop, CLOUD_TEST);
		// Short-circuiting returns false for null or empty before parseInt runs. For example, "2"
		// gives true and "0" gives false, while a non-numeric value throws NumberFormatException.
		return !"".equals(value) && value != null && Integer.parseInt(value) > 0;
	}

	/**
	 * 获取业务配置信息
	 */
	private static String get(String key) {
		return PropertyUtil.get(prop, key);
	}

	/**
	 * 获取业务配置信息，有默认值
	 */
	private static String get(String key, String defaultValue) {
		return PropertyUtil.get(prop, key, defaultValue);
	}

	/**
	 * 获取插件level
	 */
	private static int getPluginLevel(Context context, String configFile,
			String key) {
		// 10 is the fallback for a missing or empty value. It is also kept when loading or parsing
		// throws, because the assignment never happens.
		int level = 10;
		try {
			Properties prop = PropertyUtil.loadProperties(context, configFile);
			String value = PropertyUtil.get(prop, key);
			if (!"".equals(value) && value != null) {
				level = Integer.parseInt(value);
			} else {
				level = 10;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return level;

	}

	public static boolean isOpenByWps(Context context) {
		boolean result = false;
		// The test is strictly greater than 10, so the default level 10 yields false and "11"
		// yields true.
		if (getPluginLevel(context, CONFIG_PROPERTIES, PLUGIN_LEVEL_KEY) > 10) {
			result = true;
		}
		return result;
	}

}
