/*
 * Adds six user strings to the base wallet data and parcels them after the base fields, in
 * declaration order. The Parcel constructor calls super(in) and then reads the six strings back in
 * that order. hasPayPwd turns the string flag has_pay_pwd into a boolean.
 */
package com.veldevia.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class WalletUserInfo extends BaseWalletInfo {

    private String user_code;
    private String real_name;
    private String cred_type;
    private String cred_code;
    private String mobile_no;
    /**
     * Stored as the raw string received. hasPayPwd is what reads it as a flag.
     */
    private String has_pay_pwd;

    public void setUser_code(String user_code) {
        this.user_code = user_code;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public void setCred_type(String cred_type) {
        this.cred_type = cred_type;
    }

    public void setCred_code(String cred_code) {
        this.cred_code = cred_code;
    }

    public void setMobile_no(String mobile_no) {
        this.mobile_no = mobile_no;
    }

    public void setHas_pay_pwd(String has_pay_pwd) {
        this.has_pay_pwd = has_pay_pwd;
    }

    public String getUser_code() {
        return user_code;
    }

    public String getReal_name() {
        return real_name;
    }

    public String getCred_type() {
        return cred_type;
    }

    public String getCred_code() {
        return cred_code;
    }

    public String getMobile_no() {
        return mobile_no;
    }

    public String getHas_pay_pwd() {
        return has_pay_pwd;
    }

    /**
     * True only when has_pay_pwd is exactly "1". TextUtils.equals handles null, so a null value
     * gives false rather than an exception. Values such as "0", "true" or " 1" also give false.
     */
    public boolean hasPayPwd(){
        return TextUtils.equals(has_pay_pwd, "1");
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Base fields first, then user_code through has_pay_pwd. The constructor reads in this same
     * sequence.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.user_code);
        dest.writeString(this.real_name);
        dest.writeString(this.cred_type);
        dest.writeString(this.cred_code);
        dest.writeString(this.mobile_no);
        dest.writeString(this.has_pay_pwd);
    }

    public WalletUserInfo() {
    }

    /**
     * super(in) must come first. After it, each readString fills fields in the same order they
     * were written, so reordering here would shift values such as mobile_no into cred_code.
     */
    protected WalletUserInfo(Parcel in) {
        super(in);
        this.user_code = in.readString();
        this.real_name = in.readString();
        this.cred_type = in.readString();
        this.cred_code = in.readString();
        this.mobile_no = in.readString();
        this.has_pay_pwd = in.readString();
    }

    public static final Parcelable.Creator<WalletUserInfo> CREATOR = new Parcelable.Creator<WalletUserInfo>() {
        @Override public WalletUserInfo createFromParcel(Parcel source) {
            return new WalletUserInfo(source);
        }

        @Override public WalletUserInfo[] newArray(int size) {
            return new WalletUserInfo[size];
        }
    };
}
