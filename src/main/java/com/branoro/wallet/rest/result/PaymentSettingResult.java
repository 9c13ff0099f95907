/*
 * Extends the shared base result with a typed settings block. The field and the nested type are
 * both named content, and Java tells them apart by where they are used.
 */
package com.branoro.wallet.rest.result;

/**
 * 支付设置：默认支付方式、日/月限额、是否开启小额免密及其额度（元）。
 */
public class PaymentSettingResult extends com.branoro.rest.result.BaseResult {

    private content content;

    public content getContent() {
        return content;
    }

    public static class content {
        private String tradeChannel;
        /**
         * The day limit, the month limit and passwordPayLimit below are doubles in yuan.
         */
        private double daypayLimit;
        private double monthpayLimit;
        private boolean passwordPay;
        /**
         * This limit only means something while passwordPay is true.
         */
        private double passwordPayLimit;

        public String getTradeChannel() {
            return tradeChannel;
        }

        public double getDaypayLimit() {
            return daypayLimit;
        }

        public double getMonthpayLimit() {
            return monthpayLimit;
        }

        public boolean isPasswordPay() {
            return passwordPay;
        }

        public double getPasswordPayLimit() {
            return passwordPayLimit;
        }
    }
}
