package com.branoro.luckymoney.model;

/**
 * Yearly totals of the envelopes a user sent or received (amounts in yuan).
 */
public class LMGetStatisticalByReceivedIdInfo extends LMBase {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private double totalAmount;
        private int quantity;
        private int bestLuckQuantity;

        public double getTotalAmount() {
            return totalAmount;
        }

        public int getQuantity() {
            return quantity;
        }

        public int getBestLuckQuantity() {
            return bestLuckQuantity;
        }
    }
}
