/*
 * Holds the client's service path prefixes and the full endpoint URIs built from them. The URI
 * fields are static and filled only by changeUri, which joins the host, a prefix and an action
 * name. They stay null until it runs, and a later call rewrites every one of them for the new
 * host. getUriHost returns the host last given.
 */
package com.branoro.cloud.client;

class Contants {

	public static final boolean DEBUG_INTERNAL = false;

	/**
	 * Each PATH_ constant is a service prefix placed between the host and the action name.
	 */
	public static final String PATH_AUTH = "/auth/api";
	public static final String PATH_USER = "/user/api";
	public static final String PATH_ACL = "/acl/api";
	public static final String PATH_DEPT = "/dept/api";
	public static final String PATH_FSS = "/fs/api";
	public static final String PATH_WEBDOC="/webdoc/api";
	public static final String PATH_THUMBNAIL="/thumbnail/api";
	public static final String PATH_WEBWOPI="/webdoc/wopi";
	public static final String PATH_QUOTA="/quota/api";
	public static final String PATH_S="/s/api";
	public static final String PATH_GROUP="/group/api";

	// Uri
	static String URI_HOST;

	/**
	 * Like every URI field below, this is null until changeUri first runs.
	 */
	static String URI_AUTH_LOGIN_NAME;
	static String URI_AUTH_LOGIN_EMAIL;
	static String URI_AUTH_LOGIN_CHECK;
	static String URI_AUTH_LOGOUT;
	
	static String URI_FILE_LIST;
	static String URI_FILE_INFO_BYFID;
	static String URI_FILE_INFO_BYPATH;
	static String URI_FILE_LIST_ANCESTOR;
	static String URI_FILE_CREATE_DIR;
	static String URI_FILE_SEARCH;
	static String URI_FILE_DELETE;
	static String URI_FILE_MOVE;
	static String URI_FILE_RENAME;
	static String URI_FILE_COPY;


	static String URI_USER_INFO;
	static String URI_USER_ATTR;
	static String URI_QUOTA_USER;
	static String URI_QUOTA_GROUP;
    static String URI_GROUP_LIST;
    static String URI_GROUP_GET_BYNAME;
    static String URI_WEB_DOC_VIEW;
    static String URI_THUMB_RESIZE;
	static String URI_S_CREATE_SHARE;
	static String URI_S_DELETE_SHARE;
	static String URI_S_UPDATE_SHARE;
	static String URI_S_LIST_SHARE;
	static String URI_S_INFO_SHARE;
	static String URI_S_SAVE_SHARE;

	/**
	 * These six are public, unlike the other URIs, so code outside the package can read them.
	 */
	public static String URI_FILE_REQUEST_DOWNLOAD;
	public static String URI_FILE_REQUEST_DOWNLOAD_BY_PATH;
	public static String URI_FILE_REQUEST_UPLOAD;
	public static String URI_FILE_COMMIT_UPLOAD;
	public static String URI_FILE_REQUEST_UPLOAD_BY_PATH;
	public static String URI_FILE_COMMIT_UPLOAD_BY_PATH;
	
	static String OK = "OK";
	
	static String mClientName = "Android";
	static String mDefaultVersion = "2";
	
	/**
	 * Uses plain string concatenation: changeUri("h") makes URI_FILE_LIST "h/fs/api/list" and
	 * URI_AUTH_LOGOUT "h/auth/api/logout", so a host ending in a slash yields a double slash.
	 */
	public static void changeUri(String uri){
		
		URI_HOST = uri;
		URI_AUTH_LOGIN_NAME = uri + PATH_AUTH + "/nameLogin";
		URI_AUTH_LOGIN_EMAIL= uri + PATH_AUTH + "/emailLogin";
		URI_AUTH_LOGIN_CHECK = uri + PATH_AUTH + "/checkLogin";
		URI_AUTH_LOGOUT = uri + PATH_AUTH + "/logout";
		
		URI_FILE_LIST = uri + PATH_FSS + "/list";
		URI_FILE_INFO_BYFID = uri +PATH_FSS +"/infoByFid";
		URI_FILE_INFO_BYPATH = uri +PATH_FSS +"/infoByPath";
		URI_FILE_LIST_ANCESTOR = uri + PATH_FSS + "/getAncestor";
		URI_FILE_CREATE_DIR = uri + PATH_FSS + "/createDir";
		URI_FILE_DELETE = uri + PATH_FSS + "/delete";
		URI_FILE_MOVE = uri + PATH_FSS+ "/move";
		URI_FILE_RENAME = uri + PATH_FSS + "/rename";
		URI_FILE_COPY = uri + PATH_FSS + "/copy";
		URI_FILE_SEARCH = uri + PATH_FSS + "/search";

		
		URI_USER_INFO = uri + PATH_USER + "/getUserInfo";
		URI_USER_ATTR = uri + PATH_USER + "/getUserAttr";
		URI_QUOTA_USER=uri+ PATH_QUOTA + "/getUserQuota";
		URI_QUOTA_GROUP=uri+ PATH_QUOTA + "/getGroupQuota";
		// Group listing goes under the ACL prefix, while lookup by name uses the group prefix.
		URI_GROUP_LIST=uri+ PATH_ACL + "/listGroup";
		URI_GROUP_GET_BYNAME=uri+ PATH_GROUP + "/getGroupByName";
		// Web document and thumbnail endpoints use their own prefixes, not the file service one.
		URI_WEB_DOC_VIEW=uri+PATH_WEBDOC+"/getWebDocUrl";
		URI_THUMB_RESIZE=uri+PATH_THUMBNAIL+"/resize";


		URI_S_CREATE_SHARE=uri+PATH_S + "/createShare";
		URI_S_DELETE_SHARE=uri+PATH_S + "/deleteShare";
		URI_S_UPDATE_SHARE=uri+PATH_S + "/updateShare";
		URI_S_LIST_SHARE=uri+PATH_S + "/listShare";
		URI_S_INFO_SHARE=uri+PATH_S + "/shareGetInfo";
		URI_S_SAVE_SHARE=uri+PATH_S + "/shareSave";
		
		URI_FILE_REQUEST_DOWNLOAD = uri+PATH_FSS+"/requestDownload";
		URI_FILE_REQUEST_DOWNLOAD_BY_PATH = uri+PATH_FSS+"/requestDownloadByPath";
		URI_FILE_REQUEST_UPLOAD = uri+PATH_FSS+"/requestUpload";
		URI_FILE_COMMIT_UPLOAD = uri+PATH_FSS+"/commitUpload";
		URI_FILE_REQUEST_UPLOAD_BY_PATH = uri+PATH_FSS+"/requestUploadByPath";
		URI_FILE_COMMIT_UPLOAD_BY_PATH = uri+PATH_FSS+"/commitUploadByPath";
	}
	
	/**
	 * Returns the raw host from the last changeUri call, or null before the first.
	 */
	public static String getUriHost(){
		return URI_HOST;
	}
}
