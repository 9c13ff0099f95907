/*
 * Parcelable result of a card-number lookup: bank name, card type code, product id and SWIFT code.
 * isCreditCard reads the type code, and the four strings go into and out of a Parcel in one fixed
 * order.
 */
package com.branoro.wallet.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class CardBinInfo implements Parcelable {
    private String bankName;
    private String cardType;
    private String productId;
    private String swiftCode;

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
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

    /**
     * Only the exact code "2" means a credit card. Null or any other code returns false.
     */
    public boolean isCreditCard() {
        return TextUtils.equals(cardType, "2");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order has to match the reads in the Parcel constructor.
        dest.writeString(this.bankName);
        dest.writeString(this.cardType);
        dest.writeString(this.productId);
        dest.writeString(this.swiftCode);
    }

    public CardBinInfo() {
    }

    /**
     * Reads the four strings back in the order writeToParcel wrote them.
     */
    protected CardBinInfo(Parcel in) {
        this.bankName = in.readString();
        this.cardType = in.readString();
        this.productId = in.readString();
        this.swiftCode = in.readString();
    }

    public static final Creator<CardBinInfo> CREATOR = new Creator<CardBinInfo>() {
        @Override
        public CardBinInfo createFromParcel(Parcel source) {
            return new CardBinInfo(source);
        }

        @Override
        public CardBinInfo[] newArray(int size) {
            return new CardBinInfo[size];
        }
    };
}
