/*
 * Base of the wallet replies. Gson fills result_code and result_msg, and isSuccess compares the
 * code with SUCCESS_CODE. Parcelable lets a reply be passed between components: a subclass calls
 * super.writeToParcel first and reads through the protected constructor, so the base fields come
 * first in both directions.
 */
package com.veldevia.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * 出站钱包接口的公共返回：result_code 与 result_msg，各接口的返回在此之上加自己的字段。
 * result_code 为 "0000" 时成功。
 */
public class BaseWalletInfo implements Parcelable {

    public static final String SUCCESS_CODE = "0000";

    private String result_code;
    private String result_msg;

    public String getResult_code() {
        return result_code;
    }

    public String getResult_msg() {
        return result_msg;
    }

    /**
     * TextUtils.equals accepts null, so a reply without result_code counts as a failure and does
     * not throw.
     */
    public boolean isSuccess() {
        return TextUtils.equals(SUCCESS_CODE, result_code);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written as result_code, result_msg; the subclasses write their own fields after these.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.result_code);
        dest.writeString(this.result_msg);
    }

    public BaseWalletInfo() {
    }

    /**
     * Reads in the same order that writeToParcel writes; a subclass constructor calls this before
     * it reads its own fields.
     */
    protected BaseWalletInfo(Parcel in) {
        this.result_code = in.readString();
        this.result_msg = in.readString();
    }

    /**
     * Creates only the base type, so a subclass needs its own CREATOR, or its extra fields are not
     * read back when it is unparcelled.
     */
    public static final Parcelable.Creator<BaseWalletInfo> CREATOR = new Parcelable.Creator<BaseWalletInfo>() {
        @Override
        public BaseWalletInfo createFromParcel(Parcel source) {
            return new BaseWalletInfo(source);
        }

        @Override
        public BaseWalletInfo[] newArray(int size) {
            return new BaseWalletInfo[size];
        }
    };

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
