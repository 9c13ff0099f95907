/*
 * Carries the list of supported bank cards that the REST client's queryBanks call decodes, and
 * lets it travel between Android components as a Parcelable. The outer object parcels only its
 * list and hands each element to the nested Cards type. Cards copies its fields one by one, so its
 * writeToParcel and its Parcel constructor must keep the same field order.
 */
package com.branoro.wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 支持的银行卡信息
 *
 */
public class SupportBankInfo implements Parcelable {

    /**
     * 支付银行卡信息
     */
    private ArrayList<Cards> cards;


    public ArrayList<Cards> getCards() {
        return cards;
    }

    public void setCards(ArrayList<Cards> cards) {
        this.cards = cards;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList records the list size and then writes each Cards through its own
        // writeToParcel; a null list is written as a marker, so it is read back as null rather
        // than as an empty list.
        dest.writeTypedList(cards);
    }

    public SupportBankInfo() {
    }

    protected SupportBankInfo(Parcel in) {
        // Must mirror writeToParcel: createTypedArrayList reads the size written there and
        // rebuilds each element with Cards.CREATOR.
        this.cards = in.createTypedArrayList(Cards.CREATOR);
    }

    /**
     * Android finds this field by name when unparcelling, so it must stay public, static and named
     * CREATOR.
     */
    public static final Creator<SupportBankInfo> CREATOR = new Creator<SupportBankInfo>() {
        @Override
        public SupportBankInfo createFromParcel(Parcel source) {
            return new SupportBankInfo(source);
        }

        @Override
        public SupportBankInfo[] newArray(int size) {
            return new SupportBankInfo[size];
        }
    };


    /**
     * One supported bank card entry: four strings followed by three limit amounts held as doubles,
     * all copied field by field to and from a Parcel.
     */
    public static class Cards implements Parcelable {

        /**
         * 银行名称
         */
        private String bankName;
        /**
         * 卡类型代码
         */
        private String productId;
        /**
         * 银行简码
         */
        private String swiftCode;
        /**
         * 卡类型
         */
        private String cardType;
        /**
         * 日限额
         */
        private double dayLimit;
        /**
         * 单笔限额
         */
        private double singleLimit;
        /**
         * 月限额
         */
        private double monthLimit;


        public String getBankName() {
            return bankName;
        }

        public void setBankName(String bankName) {
            this.bankName = bankName;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getSwiftCode() {
            return swiftCode;
        }

        public void setSwiftCode(String swiftCode) {
            this.swiftCode = swiftCode;
        }

        public String getCardType() {
            return cardType;
        }

        public void setCardType(String cardType) {
            this.cardType = cardType;
        }

        public double getDayLimit() {
            return dayLimit;
        }

        public void setDayLimit(double dayLimit) {
            this.dayLimit = dayLimit;
        }

        public double getSingleLimit() {
            return singleLimit;
        }

        public void setSingleLimit(double singleLimit) {
            this.singleLimit = singleLimit;
        }

        public double getMonthLimit() {
            return monthLimit;
        }

        public void setMonthLimit(double monthLimit) {
            this.monthLimit = monthLimit;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here (four strings, then the day, single and month limits) is the
            // read order of the Parcel constructor below; changing one without the other shifts
            // every later field.
            dest.writeString(this.bankName);
            dest.writeString(this.productId);
            dest.writeString(this.swiftCode);
            dest.writeString(this.cardType);
            dest.writeDouble(this.dayLimit);
            dest.writeDouble(this.singleLimit);
            dest.writeDouble(this.monthLimit);
        }

        public Cards() {
        }

        protected Cards(Parcel in) {
            this.bankName = in.readString();
            this.productId = in.readString();
            this.swiftCode = in.readString();
            this.cardType = in.readString();
            // The doubles come back in the same day, single, month order in which writeToParcel
            // wrote them.
            this.dayLimit = in.readDouble();
            this.singleLimit = in.readDouble();
            this.monthLimit = in.readDouble();
        }

        /**
         * Used by the outer createTypedArrayList to rebuild each list element.
         */
        public static final Creator<Cards> CREATOR = new Creator<Cards>() {
            @Override
            public Cards createFromParcel(Parcel source) {
                return new Cards(source);
            }

            @Override
            public Cards[] newArray(int size) {
                return new Cards[size];
            }
        };

    }
}
