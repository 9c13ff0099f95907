/*
 * Parcelable holder for a user's id, name, total quota and used quota, passed across processes.
 * writeToParcel and the private Parcel constructor must use the same field order (long, string,
 * long, long), or values shift into the wrong fields on the other side.
 */
package com.branoro.cloud.android.user;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The signed-in cloud user as the account service hands it out: id, name and quota.
 */
public class UserInfo implements Parcelable {

    private long mUid;
    private String mUserName;
    private long mQuotaTotal;
    private long mQuotaUsed;

    public UserInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    private UserInfo(Parcel in) {
        mUid = in.readLong();
        mUserName = in.readString();
        mQuotaTotal = in.readLong();
        mQuotaUsed = in.readLong();
    }

    /**
     * Replaces all four fields at once; the no-argument constructor leaves them at 0 and null
     * until this runs.
     */
    public void update(long uid, String userName, long quotaTotal, long quotaUsed) {
        mUid = uid;
        mUserName = userName;
        mQuotaTotal = quotaTotal;
        mQuotaUsed = quotaUsed;
    }

    public String getmUserName() {
        return mUserName;
    }

    public long getmQuotaTotal() {
        return mQuotaTotal;
    }

    public long getmQuotaUsed() {
        return mQuotaUsed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mUid);
        dest.writeString(mUserName);
        dest.writeLong(mQuotaTotal);
        dest.writeLong(mQuotaUsed);
    }

    /**
     * createFromParcel hands the source to the private constructor, and newArray only sizes an
     * empty array for the framework.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
