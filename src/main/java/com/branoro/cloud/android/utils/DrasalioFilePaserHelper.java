/*
 * Converts one file record, held as a fastjson JSONObject, into a new SFileInfo. Each lookup key
 * is the name of a constant of the nested enum, taken from its description field. Numeric fields
 * are copied with Long.valueOf or Integer.valueOf only after isDigits accepts the value's text.
 * name is copied as text without any check.
 */
package com.branoro.cloud.android.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.branoro.cloud.client.model.SFileInfo;

public class DrasalioFilePaserHelper {

	enum filed {
		fid, gid, fsid, parent, name, c_ctime, c_mtime, s_mtime, attr, size, right, version, creator, exattr;

		/**
		 * Holds the constant's name, e.g. c_ctime yields the key "c_ctime", so renaming a constant
		 * changes the JSON key it reads.
		 */
		public String description = filed.this.toString();
	}

	/**
	 * A null map throws NullPointerException at the first lookup; each field's key is looked up up
	 * to three times.
	 */
	public static SFileInfo parserFileInfoResult(JSONObject map) {
		SFileInfo result = new SFileInfo();
		// A field is set only when its key is present and its text is one or more digits; otherwise
		// SFileInfo keeps its default. The digit check skips negative values. Digits beyond the
		// target type's range throw NumberFormatException.
		if (map.get(filed.fid.description) != null && isDigits(map.get(filed.fid.description).toString()))
			result.fid = Long.valueOf(map.get(filed.fid.description).toString());
		if (map.get(filed.fsid.description) != null && isDigits(map.get(filed.fsid.description).toString()))
			result.fsid = Long.valueOf(map.get(filed.fsid.description).toString());
		if (map.get(filed.gid.description) != null && isDigits(map.get(filed.gid.description).toString()))
			result.gid = Long.valueOf(map.get(filed.gid.description).toString());
		if (map.get(filed.parent.description) != null && isDigits(map.get(filed.parent.description).toString()))
			result.parent = Long.valueOf(map.get(filed.parent.description).toString());
		if (map.get(filed.attr.description) != null && isDigits(map.get(filed.attr.description).toString()))
			result.attr = Integer.valueOf(map.get(filed.attr.description).toString());
		// The c_ctime and c_mtime keys fill the ctime and mtime fields.
		if (map.get(filed.c_ctime.description) != null && isDigits(map.get(filed.c_ctime.description).toString()))
			result.ctime = Long.valueOf(map.get(filed.c_ctime.description).toString());
		if (map.get(filed.c_mtime.description) != null && isDigits(map.get(filed.c_mtime.description).toString()))
			result.mtime = Long.valueOf(map.get(filed.c_mtime.description).toString());
		if (map.get(filed.creator.description) != null && isDigits(map.get(filed.creator.description).toString()))
			result.creator = Integer.valueOf(map.get(filed.creator.description).toString());
		if (map.get(filed.right.description) != null && isDigits(map.get(filed.right.description).toString()))
			result.right = Integer.valueOf(map.get(filed.right.description).toString());
		// Any non-null value is taken through toString, so a number such as 42 becomes "42".
		if (map.get(filed.name.description) != null)
			result.name = map.get(filed.name.description).toString();
		if (map.get(filed.size.description) != null && isDigits(map.get(filed.size.description).toString()))
			result.size = Long.valueOf(map.get(filed.size.description).toString());
		if (map.get(filed.version.description) != null && isDigits(map.get(filed.version.description).toString()))
			result.version = Long.valueOf(map.get(filed.version.description).toString());
		return result;
	}

	private static boolean isDigits(String text) {
		// isDigitsOnly returns true for an empty string, so the emptiness check keeps "" away from
		// valueOf, which would throw on it.
		return !TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text);
	}

}
