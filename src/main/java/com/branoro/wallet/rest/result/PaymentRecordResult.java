package com.branoro.wallet.rest.result;

import java.io.Serializable;

/**
 * 零钱记录。
 */
public class PaymentRecordResult {

    /**
     * One record: the amount in yuan (income positive, spending negative), what it was, its kind,
     * its time in ms and its order number.
     */
    @SuppressWarnings("serial")
    public static class content implements Serializable {
        private double tradePrice;
        private String tradeInfo;
        private String tradeType;
        private long time;
        private String orderNo;

        public content(double tradePrice, String tradeInfo, String tradeType, long time, String orderNo) {
            this.tradePrice = tradePrice;
            this.tradeInfo = tradeInfo;
            this.tradeType = tradeType;
            this.time = time;
            this.orderNo = orderNo;
        }

        public double getTradePrice() {
            return tradePrice;
        }

        public String getTradeInfo() {
            return tradeInfo;
        }

        public String getTradeType() {
            return tradeType;
        }

        public long getTime() {
            return time;
        }

        public String getOrderNo() {
            return orderNo;
        }
    }
}
