/*
 * Request body for creating a third-party recharge order. Every field is a String, so the caller
 * formats the yuan price as text, for example "19.99".
 */
package com.branoro.wallet.rest.request;

/**
 * 创建订单（第三方充值）的请求：用户、订单类型、金额（元）和订单描述。
 */
public class SumitOrderRequest {

    private String appKey;
    private String username;
    private String orderType;
    /**
     * Price in yuan, not cents, unlike the wallet's balance amounts.
     */
    private String orderPrice;
    private String appOrderNo;
    private String appIdentifier;
    private String orderInfo;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public void setOrderPrice(String orderPrice) {
        this.orderPrice = orderPrice;
    }

    public void setAppOrderNo(String appOrderNo) {
        this.appOrderNo = appOrderNo;
    }

    public void setAppIdentifier(String appIdentifier) {
        this.appIdentifier = appIdentifier;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }
}
