/*
 * Holds the reply to a withdrawal request (errmsg, replyTime and retcode) and passes it as a
 * Parcelable whose write and read order is fixed. isSuccess decides the outcome from retcode
 * alone. toString renders the object as JSON through Gson.
 */
package com.veldevia.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;

public class WithdrawResultInfo implements Parcelable {

    private String errmsg;
    private String replyTime;
    private String retcode;

    public WithdrawResultInfo() {

    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setReplyTime(String replyTime) {
        this.replyTime = replyTime;
    }

    public void setRetcode(String retcode) {
        this.retcode = retcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public String getReplyTime() {
        return replyTime;
    }

    public String getRetcode() {
        return retcode;
    }
    
    /**
     * Compares retcode with "SUCC" exactly and case-sensitively. Null, "succ" or any other code
     * counts as failure, and errmsg is not consulted.
     */
    public boolean isSuccess(){
        return TextUtils.equals("SUCC", retcode);
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The order errmsg, replyTime, retcode must match the Parcel constructor's reads.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.errmsg);
        dest.writeString(this.replyTime);
        dest.writeString(this.retcode);
    }

    protected WithdrawResultInfo(Parcel in) {
        this.errmsg = in.readString();
        this.replyTime = in.readString();
        this.retcode = in.readString();
    }

    /**
     * This is the public static CREATOR Android uses to rebuild the object through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<WithdrawResultInfo> CREATOR = new Parcelable.Creator<WithdrawResultInfo>() {
        @Override public WithdrawResultInfo createFromParcel(Parcel source) {
            return new WithdrawResultInfo(source);
        }

        @Override public WithdrawResultInfo[] newArray(int size) {
            return new WithdrawResultInfo[size];
        }
    };

    /**
     * Builds a new Gson on each call and serialises the instance fields. Gson leaves out null
     * fields and static fields such as CREATOR by default, so a reply holding only retcode "SUCC"
     * prints as {"retcode":"SUCC"}.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
