/*
 * Groups string constants of a few kinds: dotted identifiers, short identifiers, prefixes ending
 * in "==" or "_", mail parameter names with their string codes, and one int limit. All are
 * compile-time constants, so callers hold copies that update only when recompiled.
 */
package com.branoro.common.constans;

public class ServiceNoConstants {
	public static final String IDENTIFIER_SHOPPING = "com.branoro.msd.shoppingGuideCoNew";
	public static final String IDENTIFIER_TASK = "com.branoro.msd.taskManagerNew";
	public static final String IDENTIFIER_FINANCE = "com.branoro.mideaFinanceClient";
	public static final String IDENTIFIER_ANNTO = "com.branoro.connect.out.anntoshow";
	public static final String IDENTIFIER_SCHEDULE = "com.branoro.mip.schedule";
	
	public static final String IDENTIFIER_MAIL = "com.branoro.mideaemail";
	public static final String IDENTIFIER_TODO = "com.branoro.mip.todo";
	
	/**
	 * These short identifiers are separate strings from the dotted IDENTIFIER_ values above, and
	 * this class does not map one set to the other.
	 */
	public static final String MC_IDENTIFIER_SCHEDULE = "schedule";
	public static final String MC_IDENTIFIER_MAIL = "email";
	public static final String MC_IDENTIFIER_TASK = "task";
	public static final String MC_IDENTIFIER_TODO = "todo";

	public static final String PREFIX_ADMIN = "admin";

	/**
	 * PREFIX_ADMIN is itself a prefix of this value: "admin==x".startsWith("admin") is true, so a
	 * test against PREFIX_ADMIN also matches strings meant for PREFIX_ADMIN_ unless the longer
	 * prefix is tested first.
	 */
	public static final String PREFIX_ADMIN_ = "admin==";

	public static final String PREFIX_NOTICE = "notice==";

	public static final String PREFIX_SER_NO = "ser_no_";

	public static final String PREFIX_SERVICR_NO = "service_no==";

	public static final String MAIL_ACTION = "action";
	public static final String MAIL_DETAIL = "mc_id";
	public static final String MAIL_FROM = "from";
	public static final String MAIL_TO = "to";

	/**
	 * The codes are strings, so the integer 0 does not equal "0" under equals; compare against
	 * these fields as strings.
	 */
	public static final String MAIL_ACTION_HOME = "0";
	public static final String MAIL_ACTION_DETAIL = "1";
	public static final String MAIL_ACTION_WRITE_TO = "2";

	public static final String MIAL_COOKIE_KEY = "midea_sso_token";
	
	/**
	 * Equals Integer.MAX_VALUE, so adding 1 to it wraps to -2147483648.
	 */
	public static final int MX_GROUP_INVITE_SIZE = 2147483647;
}
