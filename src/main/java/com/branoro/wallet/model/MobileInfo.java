/*
 * Parcelable holder for an area string and a map from face value to amount. The area goes in as a
 * string and the map as a Serializable, and the reading constructor takes them back in that order.
 */
package com.branoro.wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class MobileInfo implements Parcelable{
    
    /**
     * Keys and values are both strings, so no amounts are parsed here.
     */
    private HashMap<String, String> realAmounts;

    /**
     * 区域
     */
    private String area;

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    /**
     * 面额 - 金额 关联map
     * @return
     */
    public HashMap<String, String> getRealAmounts() {
        return realAmounts;
    }

    public void setRealAmounts(HashMap<String, String> realAmounts) {
        this.realAmounts = realAmounts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.area);
        // The map is written as a Serializable, which is why the field is declared as HashMap
        // rather than Map. A null map is written as null and comes back as null.
        dest.writeSerializable(this.realAmounts);
    }

    public MobileInfo() {
    }

    protected MobileInfo(Parcel in) {
        this.area = in.readString();
        // Unchecked cast of the deserialized object. It holds as long as writeToParcel keeps
        // writing a HashMap<String, String> in the same position.
        this.realAmounts = (HashMap<String, String>) in.readSerializable();
    }

    public static final Parcelable.Creator<MobileInfo> CREATOR = new Parcelable.Creator<MobileInfo>() {
        @Override
        public MobileInfo createFromParcel(Parcel source) {
            return new MobileInfo(source);
        }

        @Override
        public MobileInfo[] newArray(int size) {
            return new MobileInfo[size];
        }
    };
}
