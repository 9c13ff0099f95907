package com.branoro.wallet.type;

/***
 * 业务描述：本类描述的是 支付结果类型
 */
public enum PayResultType {
    /**
     * This enum has only two outcomes, with no pending or unknown state.
     */
    SUCCESS,//支付成功
    FAILED//支付失败
}
