/*
 * Holds gid, fid, parent, name and a folder flag for a remote file, and carries them through an
 * Android Parcel.
 */
package com.branoro.cloud.android.trans;

import android.os.Parcel;
import android.os.Parcelable;

import com.branoro.cloud.client.model.SFileInfo;

public class TransInfo implements Parcelable {
    public long mFileGid = 0;
    public long mFileId = 0;
    public long mFileParent = 0;
    public boolean mIsFolder = false;
    public String mFileName = "";

    TransInfo() {

    }

    /**
     * Leaves mFileParent at 0.
     */
    public TransInfo(long gid, long fid, String filename, boolean isfolder) {
        this.mFileId = fid;
        this.mIsFolder = isfolder;
        this.mFileName = filename;
        this.mFileGid = gid;
    }

    TransInfo(SFileInfo file) {
        this.mFileGid = file.gid;
        this.mFileId = file.fid;
        this.mFileParent = file.parent;
        this.mIsFolder = file.isDir();
        this.mFileName = file.name;
    }

    private TransInfo(Parcel source) {
        readFromParcel(source);
    }

    /**
     * 0 means no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them: gid, fid, name, folder
     * flag, parent. Any mismatch shifts every later field.
     */
    private void readFromParcel(Parcel source) {
        this.mFileGid = source.readLong();
        this.mFileId = source.readLong();
        this.mFileName = source.readString();
        this.mIsFolder = source.readInt() > 0;
        this.mFileParent = source.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mFileGid);
        dest.writeLong(mFileId);
        dest.writeString(mFileName);
        // The flag is written as 1 or 0, and readFromParcel reads any value above 0 back as true.
        dest.writeInt(mIsFolder ? 1 : 0);
        dest.writeLong(mFileParent);
    }

    public static final Creator<TransInfo> CREATOR = new Creator<TransInfo>() {

        @Override
        public TransInfo createFromParcel(Parcel source) {
            return new TransInfo(source);
        }

        @Override
        public TransInfo[] newArray(int size) {
            return new TransInfo[size];
        }
    };

}
