package com.branoro.wallet.rest.result;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * The wallet server's reply envelope. content is null when success is false; engMsg is the
 * message for English locales. toString() gives the reply as JSON, which the wallet plugin hands
 * to the web page.
 */
@SuppressWarnings("serial")
public class BaseResult<T> implements Serializable {

    private boolean success;
    private String resultCode;
    private String resultMsg;
    private String engMsg;
    private T content;

    public boolean isSuccess() {
        return success;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public String getEngMsg() {
        return engMsg;
    }

    public T getContent() {
        return content;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
