/*
 * Wallet reply that adds a salt and a pay key to the fields of BaseWalletInfo and passes them
 * through a Parcel.
 */
package com.veldevia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PaySaltInfo extends BaseWalletInfo {

    private String salt;
    private String pay_key;

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setPay_key(String pay_key) {
        this.pay_key = pay_key;
    }

    public String getSalt() {
        return salt;
    }

    public String getPay_key() {
        return pay_key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first, and the base Parcel constructor reads them first. The two
        // subclass strings follow in the same order on both sides, so reordering either side
        // shifts every later value.
        super.writeToParcel(dest, flags);
        dest.writeString(this.salt);
        dest.writeString(this.pay_key);
    }

    public PaySaltInfo() {
    }

    protected PaySaltInfo(Parcel in) {
        super(in);
        this.salt = in.readString();
        this.pay_key = in.readString();
    }

    public static final Parcelable.Creator<PaySaltInfo> CREATOR = new Parcelable.Creator<PaySaltInfo>() {
        @Override
        public PaySaltInfo createFromParcel(Parcel source) {
            return new PaySaltInfo(source);
        }

        @Override
        public PaySaltInfo[] newArray(int size) {
            return new PaySaltInfo[size];
        }
    };
}
