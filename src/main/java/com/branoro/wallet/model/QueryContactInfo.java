/*
 * Holds the payee's wallet user code for a transfer, exposed only through its getter.
 */
package com.branoro.wallet.model;

/**
 * 转账收款人在钱包里的用户编号。
 */
public class QueryContactInfo {

    private String userCode;

    public String getUserCode() {
        return userCode;
    }
}
