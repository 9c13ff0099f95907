/*
 * Extends the shared base result with a typed content block. Its order number and timestamp stay
 * text, matching the String fields orderNo and timeStamp in PayInfo.
 */
package com.branoro.wallet.rest.result;

/**
 * 创建订单的返回：订单号和时间戳（秒）。
 */
public class SumitOrderResult extends com.branoro.rest.result.BaseResult {

    private content content;

    public content getContent() {
        return content;
    }

    public static class content {
        private String orderNo;
        private String timeStamp;

        public String getOrderNo() {
            return orderNo;
        }

        public String getTimeStamp() {
            return timeStamp;
        }
    }
}
