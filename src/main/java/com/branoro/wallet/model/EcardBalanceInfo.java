/*
 * Holds a card balance as text in cents, exposed only through its getter.
 */
package com.branoro.wallet.model;

/**
 * 一卡通余额，单位分。
 */
public class EcardBalanceInfo {

    private String balance;

    public String getBalance() {
        return balance;
    }
}
