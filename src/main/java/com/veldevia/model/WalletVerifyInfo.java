/*
 * Adds pp_token and token_key to the base wallet data and parcels them after the base fields. The
 * Parcel constructor reads the base part through super(in) and then the two strings in write
 * order.
 */
package com.veldevia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WalletVerifyInfo extends BaseWalletInfo {

    private String pp_token;
    private String token_key;

    public String getPp_token() {
        return pp_token;
    }

    public void setPp_token(String pp_token) {
        this.pp_token = pp_token;
    }

    public String getToken_key() {
        return token_key;
    }

    public void setToken_key(String token_key) {
        this.token_key = token_key;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Base fields first, then pp_token, then token_key.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.pp_token);
        dest.writeString(this.token_key);
    }

    public WalletVerifyInfo() {
    }

    /**
     * super(in) consumes the base part, so the two reads line up with the writes above.
     */
    protected WalletVerifyInfo(Parcel in) {
        super(in);
        this.pp_token = in.readString();
        this.token_key = in.readString();
    }

    public static final Parcelable.Creator<WalletVerifyInfo> CREATOR = new Parcelable.Creator<WalletVerifyInfo>() {
        @Override public WalletVerifyInfo createFromParcel(Parcel source) {
            return new WalletVerifyInfo(source);
        }

        @Override public WalletVerifyInfo[] newArray(int size) {
            return new WalletVerifyInfo[size];
        }
    };
}
