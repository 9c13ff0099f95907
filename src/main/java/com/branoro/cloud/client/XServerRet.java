/*
 * Holds a server reply as a status string and its JSON body, with OK and EXIST as known status
 * values.
 */
package com.branoro.cloud.client;

import com.alibaba.fastjson.JSONObject;

public class XServerRet {
	public static final String OK = "OK";
	public static final String EXIST = "ERR_FILE_ALREADY_EXIST";

	public String stat;
	public JSONObject json;
}
