/*
 * Maps server error-code strings to Android string resource ids and resolves them to localized
 * text. The static block fills a case-insensitive table by lower-casing each key through put, and
 * getErrorCodeRes lower-cases its argument the same way before lookup, so "ERR_NO_QUOTA" and
 * "err_no_quota" find the same entry. getErrorCodeDes builds on getErrorCodeRes and falls back to
 * the generic unknown string when no entry exists.
 */
package com.branoro.cloud.client.exception;

import android.content.Context;

import com.branoro.cloud.android.R;

import java.util.HashMap;
import java.util.Map;

public class DrasalioError {

    public static final String EMAIL_NONACTIVATED = "emailnonactivated";

    /**
     * Keys are stored only in lower case, so new entries must go through put to keep lookups
     * matching.
     */
    private static final Map<String, Integer> map;
    static {
        map = new HashMap<String, Integer>();
        put("ERR_NO_SUCH_ACCOUNT", R.string.errUserNotFound);
        put("ERR_INVALID_PASSWORD", R.string.errInvalidPassWord);

        put("ERR_FILE_NOT_FOUND", R.string.errFileNotFound);
        put("ERR_FILE_PARENT_NOT_FOUND", R.string.errFileParentNotFound);
        put("ERR_FILE_IS_NOT_DIR", R.string.errFileIsNotDir);
        put("ERR_FILE_ALREADY_EXIST", R.string.errFileAlreadyExist);
        put("ERR_FILE_ACCESS_FORBIDDEN", R.string.errFileAccessForbidden);
        put("ERR_FILE_DESTDIR_INVALID", R.string.errFileDestDirInvalid);

        put("ERR_NOT_FOUND", R.string.errShareNotFound);
        put("ERR_SHARE_EXPIRED", R.string.errShareExpired);
        put("ERR_SHARE_WRONG_PASSWORD", R.string.errShareWrongPassword);
        put("ERR_SHARE_FORBIDDEN", R.string.errShareForbidden);
        put("ERR_SHARE_EXCEED_LIMIT", R.string.errShareExceedLimit);

        put("ERR_USER_NOT_LOGIN", R.string.errUserNotLogin);

        put("ERR_NOT_ENOUGH_QUOTA", R.string.errQuotaNotEnough);
        put("ERR_NO_QUOTA", R.string.errNoQuota);

        put("ERR_GROUP_NOT_FOUND", R.string.errGroupNotFound);

        put("ERR_ACL_ACCESS_DENIED", R.string.errAclAccessDenied);

        put("ERR_TOKEN_NOT_FOUND", R.string.errTokenNotFound);
    }

    private static void put(String key, int resId) {
        map.put(key.toLowerCase(), resId);
    }

    public static int getErrorCodeRes(String code) {
        // A null code throws NullPointerException here rather than falling through to -1.
        code = code.toLowerCase();
        if (map.containsKey(code)) {
            return map.get(code);
        } else {
            // -1 means no entry; getErrorCodeDes treats any non-positive value as unknown.
            return -1;
        }
    }

    public static String getErrorCodeDes(Context context, String code) {
        int res = getErrorCodeRes(code);
        // Tests res > 0 rather than res != -1, relying on generated resource ids being positive.
        if (res > 0) {
            return context.getResources().getString(res);
        } else {
            return context.getResources().getString(R.string.unknown);
        }
    }

}
