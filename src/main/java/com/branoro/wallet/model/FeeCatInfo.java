/*
 * Simple holder pairing an int fee value, fixed at construction, with an optional price string. It
 * is not Parcelable.
 */
package com.branoro.wallet.model;

public class FeeCatInfo {

    private int fee_value;
    private String fee_price;

    
    
    /**
     * fee_price stays null until setFee_price is called.
     */
    public FeeCatInfo(int v) {
        this.fee_value = v;
    }

    public int getFee_value() {
        return fee_value;
    }

    public void setFee_value(int fee_value) {
        this.fee_value = fee_value;
    }

    public String getFee_price() {
        return fee_price;
    }

    public void setFee_price(String fee_price) {
        this.fee_price = fee_price;
    }
}
