/*
 * Wallet reply that extends BaseWalletInfo with a single binding number and carries it through a
 * Parcel.
 */
package com.veldevia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WalletBindInfo extends BaseWalletInfo {
	private String bind_no;

	public void setBind_no(String bind_no) {
		this.bind_no = bind_no;
	}

	public String getBind_no() {
		return bind_no;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.bind_no);
	}

	public WalletBindInfo() {
	}

	/**
	 * super(in) must run first, because the base fields come before bind_no in the Parcel written
	 * by writeToParcel.
	 */
	protected WalletBindInfo(Parcel in) {
		super(in);
		this.bind_no = in.readString();
	}

	public static final Parcelable.Creator<WalletBindInfo> CREATOR = new Parcelable.Creator<WalletBindInfo>() {
		@Override
		public WalletBindInfo createFromParcel(Parcel source) {
			return new WalletBindInfo(source);
		}

		@Override
		public WalletBindInfo[] newArray(int size) {
			return new WalletBindInfo[size];
		}
	};
}
