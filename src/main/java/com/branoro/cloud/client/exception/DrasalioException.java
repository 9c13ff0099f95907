/*
 * Checked exception for failed data requests that carries one of the integer error codes declared
 * below. Two constructors store the caller's code as given; the two that also take a status line
 * map an HTTP status plus status-line text to a code through parseErrorCode. That lookup picks a
 * per-status table from errorMap, falls back to OTHER_MAP for statuses without one, then matches
 * the exact status-line string, yielding UNKNOW_CODE when nothing matches.
 */
package com.branoro.cloud.client.exception;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于请求数据时发生的异常，有错误码
 * 
 */
public class DrasalioException extends Exception {
    private static final long serialVersionUID = 871500462284691028L;
    public static final int SERVER_LOGICAL_EXCEPTION = 1;
    public static final int NET_ERROR_CODE = 3;
    public static final int IO_ERROR_CODE = 4;
    public static final int AUTHORIZATION_EXPIRED_CODE = 5;
    public static final int FORBIDDEN_CODE = 7;
    public static final int FILE_NOT_EXIST_CODE = 8;
    public static final int SERVER_ERROR_CODE = 9;
    public static final int UNKNOW_CODE = 10;
    public static final int CLINET_NOT_LOGIN_CODE = 11;
    public static final int OTHER_ERROR_CODE = 13;
    public static final int BAD_PARAMETERS_CODE = 14;
    public static final int BAD_REQUEST_CODE = 15;
    private static final int BASE_CODE = 0;

    /**
     * Holds either the caller's code or the result of parseErrorCode, depending on which
     * constructor ran.
     */
    private final int mErrorCode;

    // status messages for HTTP codes without their own map
    private static Map<String, Integer> OTHER_MAP = new HashMap<String, Integer>();

    /**
     * Keyed by HTTP status; each value maps exact status-line text to one of the codes above.
     */
    private static final SparseArray<Map<String, Integer>> errorMap = new SparseArray<Map<String, Integer>>();
    static {
        // 202
        final Map<String, Integer> MESSAGE_202 = new HashMap<String, Integer>();
        // 400
        final Map<String, Integer> MESSAGE_400 = new HashMap<String, Integer>();
        // 401
        final Map<String, Integer> MESSAGE_401 = new HashMap<String, Integer>();
        // 403
        final Map<String, Integer> MESSAGE_403 = new HashMap<String, Integer>();
        // 404
        final Map<String, Integer> MESSAGE_404 = new HashMap<String, Integer>();
        // 406
        final Map<String, Integer> MESSAGE_406 = new HashMap<String, Integer>();
        // 413
        final Map<String, Integer> MESSAGE_413 = new HashMap<String, Integer>();
        // 500
        final Map<String, Integer> MESSAGE_500 = new HashMap<String, Integer>();
        
        // 400
        MESSAGE_400.put("bad parameters", BAD_PARAMETERS_CODE);
        // Keys are lower case and matched exactly, so a status line of "Bad Request" finds nothing
        // and yields UNKNOW_CODE.
        MESSAGE_400.put("bad request", BAD_REQUEST_CODE);
        // 401
        MESSAGE_401.put("authorization expired", AUTHORIZATION_EXPIRED_CODE);
        // 403
        MESSAGE_403.put("forbidden", FORBIDDEN_CODE);
        // 404
        MESSAGE_404.put("file not exist", FILE_NOT_EXIST_CODE);
        // 500
        MESSAGE_500.put("server error", SERVER_ERROR_CODE);
        
        // The tables for 202, 406 and 413 get no entries, so those statuses always resolve to
        // UNKNOW_CODE.
        errorMap.put(202, MESSAGE_202);
        errorMap.put(400, MESSAGE_400);
        errorMap.put(401, MESSAGE_401);
        errorMap.put(403, MESSAGE_403);
        errorMap.put(404, MESSAGE_404);
        errorMap.put(406, MESSAGE_406);
        errorMap.put(413, MESSAGE_413);
        errorMap.put(500, MESSAGE_500);
    }
    

    public DrasalioException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.mErrorCode = errorCode;
    }

    /**
     * statueLine is the lookup key, not the message; for example (401, "authorization expired",
     * ...) stores AUTHORIZATION_EXPIRED_CODE, which is 5.
     */
    public DrasalioException(int errorCode, String statueLine, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.mErrorCode = parseErrorCode(errorCode, statueLine);
    }

    public DrasalioException(int errorCode, String statueLine, String detailMessage) {
        super(detailMessage);
        this.mErrorCode = parseErrorCode(errorCode, statueLine);
    }

    public DrasalioException(int errorCode, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.mErrorCode = errorCode;
    }

    /**
     * 返回该异常的错误代码
     * 
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Trace: (404, "file not exist") selects MESSAGE_404 and returns 8; (404, "not found") finds
     * no key and returns 10; (418, anything) falls back to OTHER_MAP.
     */
    private static int parseErrorCode(int errorCode, String statueLine) {
        Map<String, Integer> subMap = errorMap.get(errorCode);
        // OTHER_MAP receives no entries in this class, so statuses absent from errorMap resolve to
        // UNKNOW_CODE.
        Map<String, Integer> map = null == subMap ? OTHER_MAP : subMap;
        // A null statueLine is a legal HashMap key and simply finds nothing.
        Integer r = map.get(statueLine);
        if (null == r) {
            return UNKNOW_CODE;
        } else {
            return r;
        }
    }
}
