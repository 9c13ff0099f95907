/*
 * Parcelable detail of a single order: goods, trade numbers, type, counterparty, amounts, status,
 * times, pay type, description, expense flag and remark, all as strings. isEx turns the expense
 * flag into a boolean. writeToParcel and the Parcel constructor handle the fourteen strings in the
 * same order, and that order has to stay in step for an instance to pass between components.
 */
package com.branoro.wallet.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class OrderDetailInfo implements Parcelable{
    
    
    
    /**
     * Amounts and times are kept as raw strings. No parsing or formatting happens in this class.
     */
    private String goodsName;
    private String tradeNo;
    private String outTradeNo;
    private String tradeType;
    private String oppositeSide;
    /**
     * tranAmount and payAmount are stored separately, and nothing here enforces any relation
     * between them.
     */
    private String tranAmount;
    private String payAmount;
    private String tradeStatus;
    private String createTime;
    private String payTime;
    private String payType;
    private String descript;
    private String isExpend;
    private String remark;

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }

    public void setOppositeSide(String oppositeSide) {
        this.oppositeSide = oppositeSide;
    }

    public void setTranAmount(String tranAmount) {
        this.tranAmount = tranAmount;
    }

    public void setPayAmount(String payAmount) {
        this.payAmount = payAmount;
    }

    public void setTradeStatus(String tradeStatus) {
        this.tradeStatus = tradeStatus;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setPayTime(String payTime) {
        this.payTime = payTime;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public void setDescript(String descript) {
        this.descript = descript;
    }

    public void setIsExpend(String isExpend) {
        this.isExpend = isExpend;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public String getTradeType() {
        return tradeType;
    }

    public String getOppositeSide() {
        return oppositeSide;
    }

    public String getTranAmount() {
        return tranAmount;
    }

    public String getPayAmount() {
        return payAmount;
    }

    public String getTradeStatus() {
        return tradeStatus;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getPayTime() {
        return payTime;
    }

    public String getPayType() {
        return payType;
    }

    public String getDescript() {
        return descript;
    }

    public String getIsExpend() {
        return isExpend;
    }
    
    
    /**
     * True only when isExpend is exactly "1". A null or any other value gives false.
     */
    public boolean isEx(){
        return TextUtils.equals("1", isExpend);
    }
    
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fourteen strings are written in this order. The Parcel constructor has to read them in
        // the same order, so a new field needs a matching write and read at the same position.
        dest.writeString(this.goodsName);
        dest.writeString(this.tradeNo);
        dest.writeString(this.outTradeNo);
        dest.writeString(this.tradeType);
        dest.writeString(this.oppositeSide);
        dest.writeString(this.tranAmount);
        dest.writeString(this.payAmount);
        dest.writeString(this.tradeStatus);
        dest.writeString(this.createTime);
        dest.writeString(this.payTime);
        dest.writeString(this.payType);
        dest.writeString(this.descript);
        dest.writeString(this.isExpend);
        dest.writeString(this.remark);
    }

    public OrderDetailInfo() {
    }

    /**
     * Mirrors writeToParcel field for field.
     */
    protected OrderDetailInfo(Parcel in) {
        this.goodsName = in.readString();
        this.tradeNo = in.readString();
        this.outTradeNo = in.readString();
        this.tradeType = in.readString();
        this.oppositeSide = in.readString();
        this.tranAmount = in.readString();
        this.payAmount = in.readString();
        this.tradeStatus = in.readString();
        this.createTime = in.readString();
        this.payTime = in.readString();
        this.payType = in.readString();
        this.descript = in.readString();
        this.isExpend = in.readString();
        this.remark = in.readString();
    }

    /**
     * Android rebuilds instances through this CREATOR, which calls the protected constructor.
     */
    public static final Parcelable.Creator<OrderDetailInfo> CREATOR = new Parcelable.Creator<OrderDetailInfo>() {
        @Override
        public OrderDetailInfo createFromParcel(Parcel source) {
            return new OrderDetailInfo(source);
        }

        @Override
        public OrderDetailInfo[] newArray(int size) {
            return new OrderDetailInfo[size];
        }
    };
}
