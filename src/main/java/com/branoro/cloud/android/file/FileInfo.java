/*
 * Carries one file or folder record across process boundaries as a Parcelable. It is filled from a
 * server SFileInfo or rebuilt from a Parcel by CREATOR, and writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.branoro.cloud.android.file;

import android.os.Parcel;
import android.os.Parcelable;

import com.branoro.cloud.client.model.SFileInfo;

public class FileInfo implements Parcelable {

	public long fid;
	public long gid;
	public long parent;
	public long size;
	public long ctime;
	public long mtime;
	public long creator;
	public int attr;
	public int right;
	public long version;
	public String stor;
	public String name;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * stor is not copied and stays null, so it is written as a null string.
	 */
	public FileInfo(SFileInfo sFileInfo) {

		this.fid = sFileInfo.getFid();
		this.gid = sFileInfo.getGid();
		this.parent = sFileInfo.getParent();
		this.attr = sFileInfo.getAttr();
		this.name = sFileInfo.getName();
		this.size = sFileInfo.getSize();
		this.ctime = sFileInfo.getCtime();
		this.mtime = sFileInfo.getMtime();
		this.right = sFileInfo.getRight();
		this.creator = sFileInfo.getCreator();
		this.version = sFileInfo.getVersion();
	}

	public FileInfo() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding a field means changing
	 * both in step.
	 */
	public FileInfo(Parcel in) {
		fid = in.readLong();
		gid = in.readLong();
		parent = in.readLong();
		size = in.readLong();
		ctime = in.readLong();
		mtime = in.readLong();
		creator = in.readLong();
		attr = in.readInt();
		right = in.readInt();
		version = in.readLong();
		stor = in.readString();
		name = in.readString();

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeLong(fid);
		dest.writeLong(gid);
		dest.writeLong(parent);
		dest.writeLong(size);
		dest.writeLong(ctime);
		dest.writeLong(mtime);
		dest.writeLong(creator);
		dest.writeInt(attr);
		dest.writeInt(right);
		dest.writeLong(version);
		dest.writeString(stor);
		dest.writeString(name);

	}

	/**
	 * Used by Parcel and Bundle to rebuild instances, such as the files entries that Results
	 * carry.
	 */
	public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {

		@Override
		public FileInfo[] newArray(int size) {
			return new FileInfo[size];
		}

		@Override
		public FileInfo createFromParcel(Parcel in) {
			return new FileInfo(in);
		}
	};

}
