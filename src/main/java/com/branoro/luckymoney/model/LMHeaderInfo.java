/*
 * A plain mutable holder: each setter only stores its value and nothing is checked, so a field
 * left unset stays null and LMRestInterceptor then sends no header of that name.
 */
package com.branoro.luckymoney.model;

/**
 * The signing headers of one red-envelope request, filled by LMBean and sent by
 * LMRestInterceptor.
 */
public class LMHeaderInfo {

    private String appKey;
    private String nonce;
    private String sign;
    private String cnonce;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getCnonce() {
        return cnonce;
    }

    public void setCnonce(String cnonce) {
        this.cnonce = cnonce;
    }
}
