package com.veldevia.rest.result;

/**
 * 神州钱包取令牌的返回：code 为 "0" 时成功，data 带令牌及其时间，失败时 msg 为原因
 */
public class ShenzhouWalletTokenResult {

    public static final String SUCCESS_CODE = "0";

    private String code;
    private String msg;
    private Data data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String token;
        private String token_time;

        public String getToken() {
            return token;
        }

        public String getToken_time() {
            return token_time;
        }
    }
}
