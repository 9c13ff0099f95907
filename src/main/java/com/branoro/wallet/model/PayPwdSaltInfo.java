/*
 * Parcelable holder for a salt string and a pay key string. Both go into and out of a Parcel in
 * that fixed order.
 */
package com.branoro.wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PayPwdSaltInfo implements Parcelable {
    /**
     * 密码 密钥
     */

    private String salt;
    private String payKey;

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getPayKey() {
        return payKey;
    }

    public void setPayKey(String payKey) {
        this.payKey = payKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Salt is written first and payKey second. The Parcel constructor reads them back in that
        // order.
        dest.writeString(this.salt);
        dest.writeString(this.payKey);
    }

    public PayPwdSaltInfo() {
    }

    /**
     * Mirrors writeToParcel. A null value that was written comes back as null.
     */
    protected PayPwdSaltInfo(Parcel in) {
        this.salt = in.readString();
        this.payKey = in.readString();
    }

    public static final Parcelable.Creator<PayPwdSaltInfo> CREATOR = new Parcelable.Creator<PayPwdSaltInfo>() {
        @Override
        public PayPwdSaltInfo createFromParcel(Parcel source) {
            return new PayPwdSaltInfo(source);
        }

        @Override
        public PayPwdSaltInfo[] newArray(int size) {
            return new PayPwdSaltInfo[size];
        }
    };
}
