/*
 * A Parcelable carrying four strings: crmEntId, name, payAmount and setsofbooksId, a subset of
 * WalletDrawCashInfo's fields. writeToParcel and the Parcel constructor use the same fixed order,
 * and that order is the whole on-Parcel format.
 */
package com.veldevia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WalletDrawH5Info implements Parcelable {

    private String crmEntId;
    private String name;
    private String payAmount;
    private String setsofbooksId;

    public String getCrmEntId() {
        return crmEntId;
    }

    public void setCrmEntId(String crmEntId) {
        this.crmEntId = crmEntId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    public String getSetsofbooksId() {
        return setsofbooksId;
    }

    public void setSetsofbooksId(String setsofbooksId) {
        this.setsofbooksId = setsofbooksId;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The order crmEntId, name, payAmount, setsofbooksId must match the reads below. A null field
     * is written as a null string.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.crmEntId);
        dest.writeString(this.name);
        dest.writeString(this.payAmount);
        dest.writeString(this.setsofbooksId);
    }

    public WalletDrawH5Info() {
    }

    /**
     * Reads in write order. Reordering any line shifts values between fields without any error.
     */
    protected WalletDrawH5Info(Parcel in) {
        this.crmEntId = in.readString();
        this.name = in.readString();
        this.payAmount = in.readString();
        this.setsofbooksId = in.readString();
    }

    /**
     * This is the public static CREATOR that Android needs to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<WalletDrawH5Info> CREATOR = new Parcelable.Creator<WalletDrawH5Info>() {
        @Override public WalletDrawH5Info createFromParcel(Parcel source) {
            return new WalletDrawH5Info(source);
        }

        @Override public WalletDrawH5Info[] newArray(int size) {
            return new WalletDrawH5Info[size];
        }
    };
}
