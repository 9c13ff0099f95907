/*
 * Holds a list of bank entries on top of the base wallet data and passes it between Android
 * components as a Parcelable. writeToParcel emits the base-class part and then the typed
 * bank_list. The Parcel constructor reads the base part through super(in) and then rebuilds each
 * element with BankListEntity.CREATOR, so both methods must keep the same order. Each
 * BankListEntity flattens four strings in a fixed order that its constructor mirrors.
 */
package com.veldevia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class WalletSupportInfo extends BaseWalletInfo {

    /**
     * Null until set. A null list survives a parcel round trip as null rather than as an empty
     * list.
     */
    private List<BankListEntity> bank_list;

    /**
     * Keeps the caller's reference, so later edits to that list are visible here.
     */
    public void setBank_list(List<BankListEntity> bank_list) {
        this.bank_list = bank_list;
    }

    public List<BankListEntity> getBank_list() {
        return bank_list;
    }


    @Override public int describeContents() {
        return 0;
    }

    /**
     * The base fields go first, then the list. That order is what the Parcel constructor expects.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(bank_list);
    }

    public WalletSupportInfo() {

    }

    /**
     * After super(in) the read position sits at the list. createTypedArrayList returns a new
     * ArrayList, or null if null was written.
     */
    protected WalletSupportInfo(Parcel in) {
        super(in);
        this.bank_list = in.createTypedArrayList(WalletSupportInfo.BankListEntity.CREATOR);
    }

    public static final Parcelable.Creator<WalletSupportInfo> CREATOR = new Parcelable.Creator<WalletSupportInfo>() {
        @Override public WalletSupportInfo createFromParcel(Parcel source) {
            return new WalletSupportInfo(source);
        }

        @Override public WalletSupportInfo[] newArray(int size) {
            return new WalletSupportInfo[size];
        }
    };

    /**
     * One supported bank record made of four nullable strings.
     */
    public static class BankListEntity implements Parcelable {
        private String bank_name;
        private String bank_type;
        private String swift_code;
        private String card_type;

        public void setBank_name(String bank_name) {
            this.bank_name = bank_name;
        }

        public void setBank_type(String bank_type) {
            this.bank_type = bank_type;
        }

        public void setSwift_code(String swift_code) {
            this.swift_code = swift_code;
        }

        public void setCard_type(String card_type) {
            this.card_type = card_type;
        }

        public String getBank_name() {
            return bank_name;
        }

        public String getBank_type() {
            return bank_type;
        }

        public String getSwift_code() {
            return swift_code;
        }

        public String getCard_type() {
            return card_type;
        }

        @Override public int describeContents() {
            return 0;
        }

        /**
         * The four strings are written in declaration order. The constructor below must read
         * bank_name, bank_type, swift_code and card_type in the same order.
         */
        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.bank_name);
            dest.writeString(this.bank_type);
            dest.writeString(this.swift_code);
            dest.writeString(this.card_type);
        }

        public BankListEntity() {
        }

        protected BankListEntity(Parcel in) {
            this.bank_name = in.readString();
            this.bank_type = in.readString();
            this.swift_code = in.readString();
            this.card_type = in.readString();
        }

        /**
         * This CREATOR is used both by Android directly and by the outer class when rebuilding
         * bank_list.
         */
        public static final Parcelable.Creator<BankListEntity> CREATOR = new Parcelable.Creator<BankListEntity>() {
            @Override public BankListEntity createFromParcel(Parcel source) {
                return new BankListEntity(source);
            }

            @Override public BankListEntity[] newArray(int size) {
                return new BankListEntity[size];
            }
        };
    }
}
