/*
 * Holds a share link's ids, URL, password and ShareAuth as public fields, and writes them to a
 * Parcel and rebuilds them from one so the object can be passed between components or processes.
 */
package com.branoro.cloud.android.share;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A share link made for a file: where it points, its id and password, and the rules it was made
 * with.
 */
public class ShareInfo implements Parcelable {

    public long mGid;
    public long mFid;
    public String mShareUrl;
    public String mShareId;
    public String mSharePass;
    public ShareAuth mShareAuth;

    public ShareInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * shifts every later field.
     */
    private ShareInfo(Parcel in) {
        mGid = in.readLong();
        mFid = in.readLong();
        mShareUrl = in.readString();
        mShareId = in.readString();
        mSharePass = in.readString();
        // ShareAuth's class loader lets the nested Parcelable be rebuilt; a null mShareAuth
        // written by writeParcelable comes back as null.
        mShareAuth = in.readParcelable(ShareAuth.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mGid);
        dest.writeLong(mFid);
        dest.writeString(mShareUrl);
        dest.writeString(mShareId);
        dest.writeString(mSharePass);
        dest.writeParcelable(mShareAuth, flags);
    }

    /**
     * Parcelable requires this static CREATOR so the framework can rebuild single objects and
     * arrays.
     */
    public static final Creator<ShareInfo> CREATOR = new Creator<ShareInfo>() {
        @Override
        public ShareInfo createFromParcel(Parcel source) {
            return new ShareInfo(source);
        }

        @Override
        public ShareInfo[] newArray(int size) {
            return new ShareInfo[size];
        }
    };
}
