package com.veldevia.model;

/**
 * ESB 签名接口的返回：resSign 为对请求参数摘要的签名，作为出站钱包请求的 sign 字段。
 */
public class WalletSignInfo {

    private String resSign;

    public String getResSign() {
        return resSign;
    }
}
