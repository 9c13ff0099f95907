/*
 * Recharge result passed between screens as a Parcelable. All three values are text, and the
 * amount is in cents.
 */
package com.branoro.wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 充值结果：银行、卡尾号、金额（分）。
 */
public class RechargeInfo implements Parcelable {

    private String bankName;
    private String cardTail;
    /**
     * Cents as text. WalletUtils.getShowMoney turns "1250" into "12.50".
     */
    private String amount;

    public String getBankName() {
        return bankName;
    }

    public String getCardTail() {
        return cardTail;
    }

    public String getAmount() {
        return amount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings are written in the order bankName, cardTail, amount. The Parcel constructor must
        // read them in the same order, since the parcel holds no names.
        dest.writeString(this.bankName);
        dest.writeString(this.cardTail);
        dest.writeString(this.amount);
    }

    public RechargeInfo() {
    }

    protected RechargeInfo(Parcel in) {
        this.bankName = in.readString();
        this.cardTail = in.readString();
        this.amount = in.readString();
    }

    public static final Creator<RechargeInfo> CREATOR = new Creator<RechargeInfo>() {
        @Override
        public RechargeInfo createFromParcel(Parcel source) {
            return new RechargeInfo(source);
        }

        @Override
        public RechargeInfo[] newArray(int size) {
            return new RechargeInfo[size];
        }
    };
}
