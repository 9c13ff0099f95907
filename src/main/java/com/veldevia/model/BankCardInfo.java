/*
 * Parcelable holder for one bank card binding record: a binding number, the card's tail, card
 * type, bank SWIFT code and bind time, all kept as strings and carried between Android components
 * through a Parcel.
 */
package com.veldevia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BankCardInfo implements Parcelable {
 private String bind_no        ;
 private String card_tail      ;
 private String card_type      ;
 private String bank_swift_code;
 private String bind_time      ;
public String getBind_no() {
	return bind_no;
}
public void setBind_no(String bind_no) {
	this.bind_no = bind_no;
}
public String getCard_tail() {
	return card_tail;
}
public void setCard_tail(String card_tail) {
	this.card_tail = card_tail;
}
public String getCard_type() {
	return card_type;
}
public void setCard_type(String card_type) {
	this.card_type = card_type;
}
public String getBank_swift_code() {
	return bank_swift_code;
}
public void setBank_swift_code(String bank_swift_code) {
	this.bank_swift_code = bank_swift_code;
}
public String getBind_time() {
	return bind_time;
}
public void setBind_time(String bind_time) {
	this.bind_time = bind_time;
}

	/**
	 * Returns 0 because none of the fields is a file descriptor or other special object.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match the Parcel constructor exactly, since a Parcel stores no
		// field names; swapping two writes would swap the values read back.
		dest.writeString(this.bind_no);
		dest.writeString(this.card_tail);
		dest.writeString(this.card_type);
		dest.writeString(this.bank_swift_code);
		dest.writeString(this.bind_time);
	}

	/**
	 * The only constructor, so outside the package and subclasses an instance is obtained through
	 * CREATOR from a Parcel.
	 */
	protected BankCardInfo(Parcel in) {
		this.bind_no = in.readString();
		this.card_tail = in.readString();
		this.card_type = in.readString();
		this.bank_swift_code = in.readString();
		this.bind_time = in.readString();
	}

	public static final Parcelable.Creator<BankCardInfo> CREATOR = new Parcelable.Creator<BankCardInfo>() {
		@Override
		public BankCardInfo createFromParcel(Parcel source) {
			return new BankCardInfo(source);
		}

		@Override
		public BankCardInfo[] newArray(int size) {
			return new BankCardInfo[size];
		}
	};
}
