/*
 * Defines string keys as public static final fields with literal values; the class has no methods
 * and holds no state. Each field is a compile-time constant, so Java copies its value into every
 * class that refers to it, and a changed value reaches a caller only after that caller is
 * recompiled. Several fields share one value, for example three fields equal "files" and two equal
 * "user", so code that writes under one of them and reads under another reaches the same entry.
 */
package com.branoro.common.constans;

/**
 * Only static fields live here, so nothing needs an instance.
 */
public class IntentExtra {

	/**
	 * 微件部分
	 */
	public static final String EXTRA_CLOUD_SHARE_URL = "CloudShareUrl";
	public static final String EXTRA_CLOUD_SHARE_JID = "CloudShareJid";

	public static final String MIDEA_GROUP_ASSISTANT_MESSAGE = "groupSend";
	public static final String MIDEA_GROUPCHAT_CONFIRM = "midea_groupchat_confirm";

	public static final String EXTRA_WIGET_INFO = "widgetInfo";
	public static final String EXTRA_H5WALLETINFO = "H5WalletInfo";
	/**
	 * The value is spelled "change_datail_data", not as the field name reads, and keys match only
	 * by exact string, so refer to it through this field rather than retyping the literal.
	 */
	public static final String EXTRA_CHANGE_DETAIL_DATA_VALUE = "change_datail_data";
	public static final String EXTRA_RECHANGE_VALUE = "rechange_value";

	public static final String EXTRA_TRAN_INDEX = "index";
	/**
	 * 账号信息存储KEY
	 */
	public static final String EXTRA_USER = "user";

	public static final String EXTRA_IS_CHANGE = "isChange";

	public static final String EXTRA_IS_CREATE_USER = "isCreateUser";

	public static final String EXTRA_SESSION = "session";

	/**
	 * Equals INTENT_EXTRA_XMPP_SERVICE_PASSWORD, so both fields name one entry if used in the same
	 * container.
	 */
	public static final String EXTRA_PASSWORD = "password";
	
	public static final String EXTRA_IS_SUCCESSED = "is_successed";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_TXT_TITLE = "txt_title";
	public static final String EXTRA_TYPE = "type";

	public static final String EXTRA_CONTENT = "content";
	/**
	 * Also equal to EXTRA_GALLERY_FILES and EXTRA_PHOTO_FILES; putting a value under any of the
	 * three in one container replaces what the others stored.
	 */
	public static final String EXTRA_FILES = "files";

	public static final String EXTRA_MODULE = "module";

	public static final String EXTRA_JID = "jid";
	public static final String EXTRA_SID = "sid";
	public static final String EXTRA_URL = "url";

	public static final String EXTRA_TXT_URL = "txt_url";

	public static final String EXTRA_TXT_IDENTIFIER = "txt_identifier";

	public static final String EXTRA_URLS = "urls";
	public static final String EXTRA_URL_POS = "url_pos";
	public static final String EXTRA_URL_END = "url_end";

	public static final String EXTRA_IDENTIFIER = "identifier";
	/**
	 * The value "commper" differs from the field name, and a literal "compere" typed elsewhere
	 * would be a different key.
	 */
	public static final String EXTRA_COMPERE = "commper";
	public static final String EXTRA_CATEGORY = "category";

	/**
	 * Same value as INTENT_EXTRA_XMPP_SERVICE_DOMAIN, so the two cannot carry different data side
	 * by side.
	 */
	public static final String EXTRA_DOMAIN = "domain";
	public static final String EXTRA_FDREMINDDISTANCETIME = "fdRemindDistanceTime";
	public static final String EXTRA_FDID = "fdid";
	public static final String EXTRA_FBBEFORESTARTTIMEREMIND = "fdBeforeStartTimeRemind";
	public static final String EXTRA_FDNNTFYTYPE = "fdNotifyType";

	// 提醒
	public static final String EXTRA_IS_REMIND = "is_remind";
	public static final String EXTRA_REMIND_JID = "remindJid";

	// 数据选择器选项
		public static final String EXTRA_CONTACT_SEARCH_TYPE = "contact_search_ype";

		/**
		 * The login, logout and restart strings that follow share this field's name prefix; all
		 * are plain strings, so nothing in the type tells a key from the value stored under it.
		 */
		public static final String INTENT_EXTRA_XMPP_SERVICE_ACTION = "action";
		public static final String INTENT_EXTRA_XMPP_SERVICE_ACTION_LOGIN = "login";
		public static final String INTENT_EXTRA_XMPP_SERVICE_ACTION_LOGOUT = "logout";
		public static final String INTENT_EXTRA_XMPP_SERVICE_ACTION_RESTART = "restart";
		public static final String INTENT_ACTION_XMPP_SERVICE = "XMPP_SERVICE";
		public static final String INTENT_EXTRA_STATISTIC_FRAGMENT_POSITION = "intent_extra_statistic_fragment_position";
		public static final String INTENT_EXTRA_XMPP_SERVICE_DOMAIN = "domain";
		/**
		 * Same value as EXTRA_USER, which makes these two fields interchangeable wherever a string
		 * key is looked up.
		 */
		public static final String INTENT_EXTRA_XMPP_SERVICE_USER = "user";
		public static final String INTENT_EXTRA_XMPP_SERVICE_CODE = "code";
		public static final String INTENT_EXTRA_XMPP_SERVICE_PASSWORD = "password";

		public static final String EXTRA_ISSINGLE = "isSingle";
		public static final String EXTRA_FROM_MESSAGEID = "messageId";
		public static final String EXTRA_MESSAGE_INFO = "message_info";
		public static final String EXTRA_GIDS = "gids";

		public static final String EXTRA_JIDS = "jids";
		public static final String EXTRA_NAMES = "names";
		public static final String EXTRA_ISCALL = "isCall";
		public static final String EXTRA_MMP_MODIFY_PWD = "mmp_modify_pwd";

		public static final String  EXTRA_WIDS = "wids";

		public static final String EXTRA_PHONE = "phone";
		public static final String EXTRA_PDFS = "pdf_files";
		
		public static final String EXTRA_PROGRESS = "progress";
		public static final String EXTRA_LAT = "lat";
		public static final String EXTRA_LON = "lon";
		public static final String EXTRA_LEN = "len";
		public static final String EXTRA_SHARE = "share";

		/**
		 * Unlike most fields here, this value repeats the field name in upper case, as do
		 * EXTRA_CHOOSE_RESULT and EXTRA_CHOOSE_USER; case matters, so a lower-case spelling is a
		 * different key.
		 */
		public static final String EXTRA_FROM_COMMON_PLUGING = "EXTRA_FROM_COMMON_PLUGING";
		public static final String EXTRA_ISSHARE = "shareFlag";
		public static final String EXTRA_DISCUSSION_NAME = "discussion_name";
		public static final String EXTRA_CHOOSE_RESULT = "EXTRA_CHOOSE_RESULT";
		public static final String EXTRA_CHOOSE_USER = "EXTRA_CHOOSE_USER";
		public static final String EXTRA_ISCHOONSE = "isChoonse";

		/**
		 * 图片预览
		 *
		 */
		public static final String EXTRA_GALLERY_LIMIT = "limit";
		public static final String EXTRA_GALLERY_FILES = "files";
		public static final String EXTRA_GALLERY_ORIGINAL = "original";
		public static final String EXTRA_GALLERY_OPTIONS_MENU_TITLE = "options_menu_title";
		public static final String EXTRA_GALLERY_SHOW_ORIGINAL_BOX = "show_original_box";

		// 照片选取
		public static final String EXTRA_PHOTO_FILES = "files";

		// 普通图片选择
		public static final String EXTRA_GALLERY = "gallery";
		public static final String EXTRA_GALLERY_SELECTED_GALLERY = "selected_gallery";

		/**
		 * These two lack the EXTRA_ prefix, but they are string constants of the same kind as the
		 * rest.
		 */
		public static final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
		public static final String SCAN_RESULT = "SCAN_RESULT";

		public static final String EXTRA_NAME = "name";

		public static final String EXTRA_DEPARTMENT = "Department";
		public static final String EXTRA_STATUSNAME = "StatusName";
		public static final String EXTRA_VCARD = "VCard";
			
			
		public static final String EXTRA_KITCHENID = "kitchenId";
		public static final String EXTRA_DEFTITLE = "defTitle";
		public static final String EXTRA_ISCOMPERESELECT = "isCompereselect";
		
		public static final String EXTRA_INVITE_ID = "inviteId";
		public static final String EXTRA_CONTACT_BOOK = "Contact_book";

		public static final String EXTRA_OUTMANS = "OutMans";

		/**
		 * Its value "from" also equals ServiceNoConstants.MAIL_FROM, so the two classes name the
		 * same entry if both are used on one container.
		 */
		public static final String EXTRA_FROM = "from";
		public static final String EXTRA_FROM_NOTIFY = "isFromNotify";
		
}
