/*
 * Holds a list of card entries on top of the base wallet data and passes it between Android
 * components as a Parcelable. writeToParcel writes the base-class part first and then the typed
 * card list. The Parcel constructor reads back in that same order, through super(in) and then
 * CardsEntity.CREATOR, so the two methods must change together. Each CardsEntity flattens its five
 * strings in a fixed order that its own Parcel constructor mirrors.
 */
package com.veldevia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class WalletCardInfo extends BaseWalletInfo  {

    /**
     * Stays null until set. writeTypedList records a null marker for it, and createTypedArrayList
     * turns that marker back into null, so null survives a round trip.
     */
    private List<CardsEntity> cards;

    /**
     * Keeps the caller's list reference, so later changes to that list show through getCards and
     * the next parcel write.
     */
    public void setCards(List<CardsEntity> cards) {
        this.cards = cards;
    }

    public List<CardsEntity> getCards() {
        return cards;
    }


    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format: base fields first, then the list. A new field must be written
     * and read at the same position.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(cards);
    }

    public WalletCardInfo() {

    }

    /**
     * super(in) consumes the base part first, which leaves the read position at the start of the
     * card list.
     */
    protected WalletCardInfo(Parcel in) {
        super(in);
        // Each element is rebuilt with CardsEntity.CREATOR into a new ArrayList rather than the
        // list that was written.
        this.cards = in.createTypedArrayList(WalletCardInfo.CardsEntity.CREATOR);
    }

    public static final Parcelable.Creator<WalletCardInfo> CREATOR = new Parcelable.Creator<WalletCardInfo>() {
        @Override public WalletCardInfo createFromParcel(Parcel source) {
            return new WalletCardInfo(source);
        }

        @Override public WalletCardInfo[] newArray(int size) {
            return new WalletCardInfo[size];
        }
    };

    /**
     * One card record. Each field may be null, because writeString and readString carry null
     * values.
     */
    public static class CardsEntity implements Parcelable {

        private String bind_no;
        private String card_tail;
        private String card_type;
        private String bank_swift_code;
        private String bind_time;

        public void setBind_no(String bind_no) {
            this.bind_no = bind_no;
        }

        public void setCard_tail(String card_tail) {
            this.card_tail = card_tail;
        }

        public void setCard_type(String card_type) {
            this.card_type = card_type;
        }

        public void setBank_swift_code(String bank_swift_code) {
            this.bank_swift_code = bank_swift_code;
        }

        public void setBind_time(String bind_time) {
            this.bind_time = bind_time;
        }

        public String getBind_no() {
            return bind_no;
        }

        public String getCard_tail() {
            return card_tail;
        }

        public String getCard_type() {
            return card_type;
        }

        public String getBank_swift_code() {
            return bank_swift_code;
        }

        public String getBind_time() {
            return bind_time;
        }

        @Override public int describeContents() {
            return 0;
        }

        /**
         * The five strings go out in declaration order. The constructor below must read them in
         * exactly this order, or values land in the wrong fields.
         */
        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.bind_no);
            dest.writeString(this.card_tail);
            dest.writeString(this.card_type);
            dest.writeString(this.bank_swift_code);
            dest.writeString(this.bind_time);
        }

        public CardsEntity() {
        }

        protected CardsEntity(Parcel in) {
            this.bind_no = in.readString();
            this.card_tail = in.readString();
            this.card_type = in.readString();
            this.bank_swift_code = in.readString();
            this.bind_time = in.readString();
        }

        /**
         * Android looks up a public static field named CREATOR to rebuild parcelled objects. It is
         * also what the outer class passes to createTypedArrayList.
         */
        public static final Parcelable.Creator<CardsEntity> CREATOR = new Parcelable.Creator<CardsEntity>() {
            @Override public CardsEntity createFromParcel(Parcel source) {
                return new CardsEntity(source);
            }

            @Override public CardsEntity[] newArray(int size) {
                return new CardsEntity[size];
            }
        };
    }
}
