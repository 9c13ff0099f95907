/*
 * Holds shared string constants: intent-extra and preference keys, plus service and broadcast
 * action names. Each action name is the application's package name plus a fixed suffix, so the
 * actions are unique to this package.
 */
package com.branoro.cloud.android;

import cn.drasalio.android.utils.ContextUtils;

public class MidConstants {
	public final static String URL = "url";
	public final static String FILES = "files";
	public final static String OVER = "over";
	public final static String GID = "gid";
	public final static String PATH = "path";
	/**
	 * Key for the parent entry; the constant is named PARETN.
	 */
	public final static String PARETN = "parent";
	public final static String FID = "fid";
	public final static String RESULT = "result";

	public final static String SHARE_OPT_ID = "share_opt_id";
	public final static String DRASALIO_CONFIG = "sc_config";

	/**
	 * Resolved once, when the class is first loaded, through ContextUtils; every ACTION_ constant
	 * below is built from it, so that lookup has to work before any of them are read.
	 */
	public final static String PACKAGE_NAME = ContextUtils.getPackageName();

	/**
	 * For example, with package name a.b this is a.b.SU_MAIN_SERVICE; the other ACTION_ constants
	 * follow the same pattern.
	 */
	public final static String ACTION_SERV_MAIN = PACKAGE_NAME + ".SU_MAIN_SERVICE";
	public final static String ACTION_SERV_ACCOUNT = PACKAGE_NAME + ".SU_SERV_ACCOUNT";
	public final static String ACTION_SERV_ACTION = PACKAGE_NAME + ".SU_SERV_ACTION";
	public final static String ACTION_SERV_TRANS = PACKAGE_NAME + ".SU_SERV_TRANS";
	// thumb server
	public final static String ACTION_SERV_THUMB = PACKAGE_NAME + ".SU_SERV_THUMB";
	public final static String ACTION_SERV_SHARE = PACKAGE_NAME + ".SU_SERV_SHARE";
	public final static String ACTION_SERV_VIEW = PACKAGE_NAME + ".SU_SERV_VIEW";
	public final static String ACTION_SERV_SEARCH = PACKAGE_NAME + ".SU_SERV_SEARCH";

	public final static String ACTION_REFRESH = PACKAGE_NAME + ".SU_REFRESH";
	public final static String ACTION_GROUP_REFRESH = PACKAGE_NAME + ".SU_GROUP_REFRESH";

	public final static String ACTION_ACCOUNT_LOGIN = PACKAGE_NAME + ".SU_ACTION_ACCOUNT_LOGIN";
	public final static String ACTION_UPLOAD_FILES = PACKAGE_NAME + ".SU_ACTION_UPLOADFILES";

	public final static String ACTION_SYNC = PACKAGE_NAME + ".SU_DB_SYNC";

	public final static String ACTION_TRANS_NOTIFICATION = PACKAGE_NAME + ".SU_TRANS_NOTIFICATION";

	/**
	 * Keys for the server address, port and HTTPS setting.
	 */
	public static final String SERVER_IP_KEY = "server_ip";
	public static final String SERVER_PORT_KEY = "server_port";
	public static final String SERVER_HTTPS_KEY = "server_https";

}
