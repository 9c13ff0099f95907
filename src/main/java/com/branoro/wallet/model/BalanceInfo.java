/*
 * Holds the available balance as text in cents, exposed only through its getter.
 */
package com.branoro.wallet.model;

/**
 * 零钱余额，单位分。
 */
public class BalanceInfo {

    private String availableBalance;

    public String getAvailableBalance() {
        return availableBalance;
    }
}
