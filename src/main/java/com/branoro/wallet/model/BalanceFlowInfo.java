/*
 * One row of the balance flow: trade number and type, counterparty, amount, resulting balance, an
 * expense flag and a creation time. Gson fills the fields from matching JSON keys, and Parcelable
 * lets a row pass between components. TimeComparator sorts rows newest first by reading createTime
 * as a long number.
 */
package com.branoro.wallet.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

public class BalanceFlowInfo implements Parcelable {

    @SerializedName("tradeNo")
    @Expose
    private String tradeNo;
    @SerializedName("tradeType")
    @Expose
    private String tradeType;
    @SerializedName("oppositeSide")
    @Expose
    private String oppositeSide;
    @SerializedName("tranAmount")
    @Expose
    private String tranAmount;
    @SerializedName("actBalance")
    @Expose
    private String actBalance;
    @SerializedName("isExpend")
    @Expose
    private String isExpend;
    @SerializedName("createTime")
    @Expose
    private String createTime;

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getTradeType() {
        return tradeType;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }

    public String getOppositeSide() {
        return oppositeSide;
    }

    public void setOppositeSide(String oppositeSide) {
        this.oppositeSide = oppositeSide;
    }

    public String getTranAmount() {
        return tranAmount;
    }

    public void setTranAmount(String tranAmount) {
        this.tranAmount = tranAmount;
    }

    public String getActBalance() {
        return actBalance;
    }

    public void setActBalance(String actBalance) {
        this.actBalance = actBalance;
    }

    public String getIsExpend() {
        return isExpend;
    }

    public void setIsExpend(String isExpend) {
        this.isExpend = isExpend;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order has to match the reads in the Parcel constructor field for field.
        dest.writeString(this.tradeNo);
        dest.writeString(this.tradeType);
        dest.writeString(this.oppositeSide);
        dest.writeString(this.tranAmount);
        dest.writeString(this.actBalance);
        dest.writeString(this.isExpend);
        dest.writeString(this.createTime);
    }

    public BalanceFlowInfo() {
    }

    /**
     * Reads the seven strings back in the order writeToParcel wrote them.
     */
    protected BalanceFlowInfo(Parcel in) {
        this.tradeNo = in.readString();
        this.tradeType = in.readString();
        this.oppositeSide = in.readString();
        this.tranAmount = in.readString();
        this.actBalance = in.readString();
        this.isExpend = in.readString();
        this.createTime = in.readString();
    }

    public static final Parcelable.Creator<BalanceFlowInfo> CREATOR = new Parcelable.Creator<BalanceFlowInfo>() {
        @Override
        public BalanceFlowInfo createFromParcel(Parcel source) {
            return new BalanceFlowInfo(source);
        }

        @Override
        public BalanceFlowInfo[] newArray(int size) {
            return new BalanceFlowInfo[size];
        }
    };

    /**
     * True only when isExpend is exactly "1". Null or any other value means the row is not treated
     * as an expense.
     */
    public boolean isEx() {
        return TextUtils.equals("1", isExpend);
    }
    
    /**
     * 从大到小  时间比较
     */

    public static class TimeComparator implements Comparator<BalanceFlowInfo>{

        @Override
        public int compare(BalanceFlowInfo o1, BalanceFlowInfo o2) {
            // Starts at -1, which puts o1 first. It stays -1 when o1 is null, or when o1's time is
            // larger.
            int result = -1;
            if(o1 != null ){
                try{
                    // Both times are parsed as longs. For example, o1 "100" and o2 "200" give 100
                    // < 200, so the result is 1 and o2, the newer row, comes first. Equal times
                    // give 0.
                    long o1_t = Long.parseLong(o1.getCreateTime());
                long o2_t = Long.parseLong(o2.getCreateTime());
                if(o1_t < o2_t){
                    result = 1;
                } else if(o1_t == o2_t){
                    result = 0;
                }
                }catch(Exception e){
                    e.printStackTrace();
                    result = 0;
                }
                
            }
            return result;
        }
        
    }
    
}
