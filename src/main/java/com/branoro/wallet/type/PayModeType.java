/*
 * Payment methods, each with an integer channel code and a Chinese name. getChannel gives the code
 * as a string, and createTypeByIndex maps a code back to a constant.
 */
package com.branoro.wallet.type;

/***
 * 业务描述：本类描述的是 支付方式类型
 */
public enum PayModeType {
    BALANCE(100, "余额支付"),
    ALIPAY(101, "支付宝快捷支付"),
    WEIXIN(102, "微信支付");

    //支付方式
    private int channel;
    private String channelName;

    PayModeType(int index, String name) {
        this.channel = index;
        this.channelName = name;
    }

    /**
     * Returns the code as decimal text, for example "101" for ALIPAY.
     */
    public String getChannel() {
        return Integer.toString(channel);
    }

    /**
     * Any index other than 101 or 102, including an unknown one, maps to BALANCE.
     */
    public static PayModeType createTypeByIndex(int index) {
        PayModeType type;
        switch (index) {
            case 101:
                type = ALIPAY;
                break;
            case 102:
                type = WEIXIN;
                break;
            case 100:
            default:
                type = BALANCE;
                break;
        }
        return type;
    }

    public String getTypeName() {
        return channelName;
    }
}
