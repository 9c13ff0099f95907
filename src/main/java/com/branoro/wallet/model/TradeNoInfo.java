/*
 * Read-only holder: no code in this class ever assigns tradeNo.
 */
package com.branoro.wallet.model;

/**
 * 下单（话费充值、一卡通充值）得到的交易号，随后用 b2c 支付。
 */
public class TradeNoInfo {

    private String tradeNo;

    /**
     * Returns null unless tradeNo was filled from outside.
     */
    public String getTradeNo() {
        return tradeNo;
    }
}
