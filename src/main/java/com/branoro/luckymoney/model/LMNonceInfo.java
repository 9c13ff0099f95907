package com.branoro.luckymoney.model;

/**
 * getNonce reply: data is the nonce that signs the following requests.
 */
public class LMNonceInfo extends LMBase {

    private String data;

    public String getData() {
        return data;
    }
}
