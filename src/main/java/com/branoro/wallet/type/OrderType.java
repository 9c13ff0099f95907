/*
 * Order kinds for recharge, transfer, withdrawal, card top-up and H5 purchase, each paired with a
 * Chinese label that getValue returns.
 */
package com.branoro.wallet.type;

/***
 * 业务描述：本类描述的是 订单类型
 */
public enum OrderType {
    RECHARGE("充值"),
    TRANSFER("转账"),
    WITHDRAW("提现"),
    /**
     * 一卡通充值
     */
    ECARD_IN("一卡通充值"),
    //H5消费订单
    H5PAY("H5消费");

    private String value;

    OrderType(String typeName) {
        this.value = typeName;
    }

    public String getValue() {
        return value;
    }
}
