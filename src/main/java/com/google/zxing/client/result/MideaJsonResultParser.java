/*
 * Accepts scanned text only when it is non-empty, contains the substrings target, action and
 * param, and parses as JSON with Gson; in every other case, including any thrown exception, it
 * returns null.
 */
package com.google.zxing.client.result;

import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.zxing.Result;

/**
 * Json解析器
 **/
public class MideaJsonResultParser extends ResultParser {

    @Override
    public MideaJsonParsedResult parse(Result result) {
        try {
            String json = result.getText();
            // The substring checks run first and skip the Gson parse when any is missing; the
            // words may appear anywhere, in values as well as keys.
            if (!TextUtils.isEmpty(json)
                    && json.contains("target") && json.contains("action") && json.contains("param")
                    && isGoodJson(json)) {
                return new MideaJsonParsedResult(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 判断字符串是否是一个json格式字符串
     *
     * @param result 字符串
     */
    private boolean isGoodJson(String result) {
        boolean isJson = false;
        try {
            JsonParser parser = new JsonParser();
            parser.parse(result);
            isJson = true;
        } catch (JsonParseException e) {
            // not valid json
        }
        return isJson;
    }
}
