/*
 * Lists the bound bank cards as a Parcelable, so the list can travel in Intents and Bundles. The
 * outer object writes its list as a typed list of Cards. Each Cards then writes its four strings
 * in a fixed order, and its Parcel constructor reads them back in that same order.
 */
package com.branoro.wallet.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 已绑定的银行卡（按业务类型查询）。
 */
public class QueryCardsInfo implements Parcelable {

    private ArrayList<Cards> cards;

    public ArrayList<Cards> getCards() {
        return cards;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as a marker, so createTypedArrayList gives null back rather than
        // an empty list.
        dest.writeTypedList(cards);
    }

    public QueryCardsInfo() {
    }

    protected QueryCardsInfo(Parcel in) {
        this.cards = in.createTypedArrayList(Cards.CREATOR);
    }

    /**
     * The framework finds this CREATOR field by name when it unparcels the object, so it must stay
     * public static and keep this name.
     */
    public static final Creator<QueryCardsInfo> CREATOR = new Creator<QueryCardsInfo>() {
        @Override
        public QueryCardsInfo createFromParcel(Parcel source) {
            return new QueryCardsInfo(source);
        }

        @Override
        public QueryCardsInfo[] newArray(int size) {
            return new QueryCardsInfo[size];
        }
    };

    /**
     * One bound card. bankCard is masked with '*', cardType is "1" debit or "2" credit.
     */
    public static class Cards implements Parcelable {

        private String bindNo;
        private String bankCard;
        private String cardType;
        private String swiftCode;

        public String getBindNo() {
            return bindNo;
        }

        public String getBankCard() {
            return bankCard;
        }

        public String getCardType() {
            return cardType;
        }

        public String getSwiftCode() {
            return swiftCode;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order is bindNo, bankCard, cardType, swiftCode. A Parcel holds no field names,
            // so any new field needs the same slot here and in the Parcel constructor below.
            dest.writeString(this.bindNo);
            dest.writeString(this.bankCard);
            dest.writeString(this.cardType);
            dest.writeString(this.swiftCode);
        }

        public Cards() {
        }

        /**
         * Reads in exactly the order writeToParcel writes. Swapping two lines would silently put
         * values into the wrong fields.
         */
        protected Cards(Parcel in) {
            this.bindNo = in.readString();
            this.bankCard = in.readString();
            this.cardType = in.readString();
            this.swiftCode = in.readString();
        }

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
