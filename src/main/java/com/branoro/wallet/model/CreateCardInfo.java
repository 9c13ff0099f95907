/*
 * Parcelable wrapper around a single bindNo string, written to and read from a Parcel as one
 * value.
 */
package com.branoro.wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CreateCardInfo implements Parcelable {
    /**
     * 创建银行卡 bindNo
     */

    private String bindNo;

    public String getBindNo() {
        return bindNo;
    }

    public void setBindNo(String bindNo) {
        this.bindNo = bindNo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only value in the Parcel. A null bindNo is written and read back as null.
        dest.writeString(this.bindNo);
    }

    public CreateCardInfo() {
    }

    protected CreateCardInfo(Parcel in) {
        this.bindNo = in.readString();
    }

    public static final Parcelable.Creator<CreateCardInfo> CREATOR = new Parcelable.Creator<CreateCardInfo>() {
        @Override
        public CreateCardInfo createFromParcel(Parcel source) {
            return new CreateCardInfo(source);
        }

        @Override
        public CreateCardInfo[] newArray(int size) {
            return new CreateCardInfo[size];
        }
    };
}
