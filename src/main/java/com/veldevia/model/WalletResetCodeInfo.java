/*
 * Adds mobile_no and sessionId to the base wallet data and parcels them after the base fields. The
 * Parcel constructor calls super(in) first, so the base part is consumed before the two strings
 * are read in write order.
 */
package com.veldevia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WalletResetCodeInfo extends BaseWalletInfo {

    private String mobile_no;
    private String sessionId;

    public void setMobile_no(String mobile_no) {
        this.mobile_no = mobile_no;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getMobile_no() {
        return mobile_no;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The base fields go first, then mobile_no, then sessionId. The constructor reads them in the
     * same order.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mobile_no);
        dest.writeString(this.sessionId);
    }

    public WalletResetCodeInfo() {
    }

    /**
     * super(in) must stay first so the read position reaches mobile_no.
     */
    protected WalletResetCodeInfo(Parcel in) {
        super(in);
        this.mobile_no = in.readString();
        this.sessionId = in.readString();
    }

    public static final Parcelable.Creator<WalletResetCodeInfo> CREATOR = new Parcelable.Creator<WalletResetCodeInfo>() {
        @Override public WalletResetCodeInfo createFromParcel(Parcel source) {
            return new WalletResetCodeInfo(source);
        }

        @Override public WalletResetCodeInfo[] newArray(int size) {
            return new WalletResetCodeInfo[size];
        }
    };
}
