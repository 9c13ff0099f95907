/*
 * Withdrawal result passed between screens as a Parcelable. All four values are text: the amount
 * is in cents and the arrival time is yyyyMMddHHmmss.
 */
package com.branoro.wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 提现结果：银行、卡尾号、金额（分）、预计到账时间 yyyyMMddHHmmss。
 */
public class WithdrawInfo implements Parcelable {

    private String bankName;
    private String cardTail;
    private String amount;
    /**
     * Kept as text in yyyyMMddHHmmss form, so screens must parse it before showing a date.
     */
    private String receiveTime;

    public String getBankName() {
        return bankName;
    }

    public String getCardTail() {
        return cardTail;
    }

    public String getAmount() {
        return amount;
    }

    public String getReceiveTime() {
        return receiveTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is bankName, cardTail, amount, receiveTime. The Parcel constructor mirrors
        // it, and a new field needs the same position in both places.
        dest.writeString(this.bankName);
        dest.writeString(this.cardTail);
        dest.writeString(this.amount);
        dest.writeString(this.receiveTime);
    }

    public WithdrawInfo() {
    }

    protected WithdrawInfo(Parcel in) {
        this.bankName = in.readString();
        this.cardTail = in.readString();
        this.amount = in.readString();
        this.receiveTime = in.readString();
    }

    public static final Creator<WithdrawInfo> CREATOR = new Creator<WithdrawInfo>() {
        @Override
        public WithdrawInfo createFromParcel(Parcel source) {
            return new WithdrawInfo(source);
        }

        @Override
        public WithdrawInfo[] newArray(int size) {
            return new WithdrawInfo[size];
        }
    };
}
