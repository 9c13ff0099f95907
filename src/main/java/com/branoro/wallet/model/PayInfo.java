/*
 * Carries one third-party order from creation to payment. The caller sets the title, type,
 * description and yuan price, and the server's order number and timestamp are set once the order
 * exists. Because the class is Serializable, the whole order can be handed between components as
 * one value.
 */
package com.branoro.wallet.model;

import com.branoro.wallet.type.OrderType;

import java.io.Serializable;

/**
 * 一笔第三方支付（支付宝、微信）的订单：标题、描述、金额（元）和服务端订单号。
 */
@SuppressWarnings("serial")
public class PayInfo implements Serializable {

    private String orderTitle;
    private OrderType orderType;
    private String orderInfo;
    /**
     * Price in yuan as a double. Multiplying by 100 with ArithUtil.mul gives cents without double
     * error: 19.99 gives 1999.
     */
    private double orderPrice;
    private String appOrderNo;
    private String appIdentifier;
    /**
     * WXPayUtils sends this value unchanged as the WeChat prepay id.
     */
    private String orderNo;
    /**
     * WXPayUtils puts this unchanged into the WeChat request and into the string it signs.
     */
    private String timeStamp;

    public String getOrderTitle() {
        return orderTitle;
    }

    public void setOrderTitle(String orderTitle) {
        this.orderTitle = orderTitle;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    public double getOrderPrice() {
        return orderPrice;
    }

    public void setOrderPrice(double orderPrice) {
        this.orderPrice = orderPrice;
    }

    public void setAppOrderNo(String appOrderNo) {
        this.appOrderNo = appOrderNo;
    }

    public void setAppIdentifier(String appIdentifier) {
        this.appIdentifier = appIdentifier;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
