/*
 * Defines the key strings for stored settings as compile-time String constants, with no methods
 * and no state. Most values begin with sys_ or user_, and that prefix is part of the key itself,
 * while the existing headings do not always match it: several SYS_ keys sit among the user keys.
 * Renaming a value means data already saved under the old string is no longer found by lookups
 * with the new one, and callers compiled against the old value keep using it until they are
 * recompiled.
 */
package com.branoro.common.constans;

/**
 * Holds only static constants, so no instance is needed.
 */
public class PreferencesConstants {
	/**
	 * 获取系统设置的 key配置
	 */
	public static final String SYS_PORT = "sys_port";
	public static final String SYS_RESOURCE = "sys_resource";
	public static final String SYS_DOMAIN = "sys_domain";


	/**
	 * Like every key here this is just a name; the type of the stored value is fixed by whatever
	 * code writes and reads it, not by this class.
	 */
	public static final String SYS_FIRST_INSTALL = "sys_first_install";
	
	public static final String SYS_CONNECT_DB_VERSION = "sys_connect_db_version";
	
	public static final String SYS_PROBLEM_SERVICE_HAS_LOADED_SET = "sys_problem_service_has_loaded_set";// 故障申报里的服务状态列表

	/**
	 * 获取系统设置的 lable配置
	 */
	public static final String SYS_ESCAPE_USERNAME="sys_escape_username";
    public static final String SYS_LANGUAGE = "sys_language";

	/**
	 * These keys carry neither the sys_ nor the user_ prefix, so code that selects keys by prefix
	 * would skip them.
	 */
	public static final String PREF_KEY_IAT_SHOW = "pref_key_iat_show";
	public static final String IAT_LANGUAGE_PREFERENCE = "iat_language_preference";
	public static final String IAT_VADBOS_PREFERENCE = "iat_vadbos_preference";
	public static final String IAT_VADEOS_PREFERENCE = "iat_vadeos_preference";

	public static final String IAT_PUNC_PREFERENCE = "iat_punc_preference";

	public static final String SYS_HOST = "sys_host";

	public static final String SYS_SUPPLIER_ORG_VERSION = "sys_supplier_org_version";
	
	/**
	 * The value spells "frist"; a key typed as "first" would be a separate entry, so keep using
	 * this field.
	 */
	public static final String SYS_FRIST_ORGANIZATION = "sys_frist_organization";
	
	public static final String SYS_FRIST_TIME = "sys_frist_time";

	/**
	 * 获取用户设置的配置
	 */
	public static final String TELBEVO_SDK_TOKEN = "telbevo_sdk_token";
	/**
	 * TELBEVO_SDK_TOKEN above sits under the user heading but its value has no user_ prefix.
	 */
	public static final String USER_LAST_LOGIN = "user_last_login";

	/**
	 * Each USER_ field from here on has a value that starts with user_, matching its name.
	 */
	public static final String USER_NICKNAME = "user_nickname";
	public static final String USER_COOKIE = "user_cookie";
	public static final String USER_SESSIONKEY = "user_sessionkey";
	public static final String USER_ACCESSTOKEN = "user_accesstoken";
	public static final String USER_SSOTOKEN = "user_ssotoken";
	public static final String USER_LOCK_PATTERN = "user_lock_pattern";
	public static final String USER_LOCK_PATTERN_ENABLE = "user_lock_pattern_enable";
	public static final String USER_LOCK_PATTERN_IS_SET = "user_lock_pattern_is_set";
	public static final String USER_LOCK_PATTERN_SKIP = "user_lock_pattern_skip";

	public static final String USER_PASSWORD = "user_password";

	// token可能会过期需要更新
	// 更新token间隔
	public static final String USER_LAST_UPDATE_TOKEN = "user_last_update_token";
	// 上次更新token用的callbackNonce
	public static final String SYS_LAST_UPDATE_NONCE = "sys_last_update_nonce";
	// 上次登录手机号，包括86
	public static final String SYS_LAST_LOGIN_MOBILE = "sys_last_login_mobile";
	// 上次登录手机号openid
	public static final String SYS_LAST_LOGIN_OPENID = "sys_last_login_openid";
	// 上次三方登录登录方式
	public static final String SYS_LAST_THIRDLOGIN_MODE = "sys_last_thirdlogin_mode";
	// 上次三方登录登录头像
	public static final String SYS_LAST_LOGIN_HEADICON = "sys_last_login_headicon";
	// 上次三方登录的木蜂uid
	public static final String SYS_LAST_LOGIN_UID = "sys_last_login_uid";
	public static final String USER_SECRETKEY = "user_secretkey";
	public static final String USER_WALLET_PAY_MODE_ENABLE = "user_wallet_pay_mode_enable";
	public static final String USER_WALLET_RECHARGE_MODE = "user_wallet_recharge_mode";

	public static final String USER_LOGIN_HISTORY = "user_login_history";

	public static final String USER_LOCK_PATTERN_TYPE = "user_lock_pattern_type";

	/**
	 * The value ends in "timeStamp" with a capital S, and keys are case-sensitive, so
	 * "user_ess_gw_timestamp" would address a different entry.
	 */
	public static final String USER_ESS_GW_TIMESTAMP = "user_ess_gw_timeStamp";

	public static final String USER_HAS_VOICE_TRAIN = "user_has_voice_train";
	public static final String USER_HAS_FACE_TRAIN = "user_has_face_train";
	public static final String USER_HAS_CHOOSEN_LOCK = "user_has_choosen_lock";


	public static final String USER_SNS_UNREAD_LIST = "user_sns_unread_list";
	
	/**
	 * A sys_ key placed among user_ keys; its value prefix, not its position in the class, is what
	 * the stored key carries.
	 */
	public static final String SYS_VERSION_CODE = "sys_version_code";

	public static final String USER_SERVICE_RECEIVE = "user_service_receive";
	
	public static final String USER_REMINDER_ACCEPT_MSG = "user_reminder_accept_msg";
	public static final String USER_REMINDER_SHOW_MESSAGE_CONTENT = "user_reminder_show_message_content";
	public static final String USER_REMINDER_HARASS_TIME = "user_reminder_harass_time";
	public static final String USER_REMINDER_VOICE_TIP = "user_reminder_voice_tip";
	public static final String USER_REMINDER_VIBRATE_TIP = "user_reminder_vibrate_tip";
	
	public static final String USER_VERIFY_PWD_PATTERN = "user_verify_pwd_pattern"; //漏洞检测用
	
	public static final String USER_NO_DISTURB_LIST = "user_no_disturb_list";
	public static final String USER_ROLESTAG = "user_rolestag";

	public static final String USER_RECHARGE_MOBILE_HISTORY = "user_recharge_mobile_history";
	public static final String USER_MESSAGE_PAGE_SIZE = "user_message_page_size";
	public static final String USER_MESSAGE_TODO_SHOW_DIALOG = "user_message_todo_show_dialog";
	
	/**
	* 白名单自传配置
	*/
	public static final String USER_AUTO_REPACK = "user_auto_repack";

	public static final String USER_SESSION_ROAMING_ON = "user_session_roaming_on";
	public static final String USER_MIGRATE_SESSION = "user_migrate_session";
	/**
	 * Another sys_ key at the end of a user_ run, with the same caveat as the other placed this
	 * way.
	 */
	public static final String SYS_APP_INSTALL_CODE = "sys_app_install_code";
}
