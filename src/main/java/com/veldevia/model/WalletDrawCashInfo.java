/*
 * Carries ten string values for a cash draw between Android components as a Parcelable, with no
 * base class. writeToParcel writes every field in declaration order, and the Parcel constructor
 * reads them back in that same order. Position in the stream is the only thing tying a value to
 * its field. Fields left unset travel as null and come back as null.
 */
package com.veldevia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WalletDrawCashInfo implements Parcelable {
    /**
     * Kept as text; nothing in this class parses or checks the amount.
     */
    private String payAmount;
    private String bindno;
    private String ppToken;
    private String token;
    private String bankCardNo;
    private String currency;
    private String tokenKey;

    /**
     * These three fields plus payAmount are the same four that WalletDrawH5Info holds. Nothing
     * here converts between the two classes.
     */
    private String crmEntId;
    private String name;
    private String setsofbooksId;

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    public void setBindno(String bindno) {
        this.bindno = bindno;
    }

    public void setPpToken(String ppToken) {
        this.ppToken = ppToken;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setBankCardNo(String bankCardNo) {
        this.bankCardNo = bankCardNo;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setTokenKey(String tokenKey) {
        this.tokenKey = tokenKey;
    }

    public void setCrmEntId(String crmEntId) {
        this.crmEntId = crmEntId;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public String getBindno() {
        return bindno;
    }

    public String getPpToken() {
        return ppToken;
    }

    public String getToken() {
        return token;
    }

    public String getBankCardNo() {
        return bankCardNo;
    }

    public String getCurrency() {
        return currency;
    }

    public String getTokenKey() {
        return tokenKey;
    }

    public String getCrmEntId() {
        return crmEntId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSetsofbooksId() {
        return setsofbooksId;
    }

    public void setSetsofbooksId(String setsofbooksId) {
        this.setsofbooksId = setsofbooksId;
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override public int describeContents() {
        return 0;
    }

    /**
     * Writes one string per field even when it is null, so the count stays at ten and the reader
     * stays aligned.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.payAmount);
        dest.writeString(this.bindno);
        dest.writeString(this.ppToken);
        dest.writeString(this.token);
        dest.writeString(this.bankCardNo);
        dest.writeString(this.currency);
        dest.writeString(this.tokenKey);
        dest.writeString(this.crmEntId);
        dest.writeString(this.name);
        dest.writeString(this.setsofbooksId);
    }

    public WalletDrawCashInfo() {
    }

    /**
     * Mirrors writeToParcel line for line. Swapping the token and tokenKey reads, for example,
     * would silently exchange their values after a round trip, since both are strings and no error
     * is raised.
     */
    protected WalletDrawCashInfo(Parcel in) {
        this.payAmount = in.readString();
        this.bindno = in.readString();
        this.ppToken = in.readString();
        this.token = in.readString();
        this.bankCardNo = in.readString();
        this.currency = in.readString();
        this.tokenKey = in.readString();
        this.crmEntId = in.readString();
        this.name = in.readString();
        this.setsofbooksId = in.readString();
    }

    /**
     * Android rebuilds instances through this public static CREATOR field, which calls the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<WalletDrawCashInfo> CREATOR = new Parcelable.Creator<WalletDrawCashInfo>() {
        @Override public WalletDrawCashInfo createFromParcel(Parcel source) {
            return new WalletDrawCashInfo(source);
        }

        @Override public WalletDrawCashInfo[] newArray(int size) {
            return new WalletDrawCashInfo[size];
        }
    };
}
