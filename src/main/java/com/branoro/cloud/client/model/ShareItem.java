/*
 * Parcelable description of one share: ids, share id, name, counters, access settings, creation
 * time, the sharer's nickname and the shared file. parserShareInfoResult builds one from a
 * fastjson JSONObject, reading keys named after the filed enum constants, while the Parcel
 * constructor and writeToParcel carry a subset of the fields across a Parcel.
 */
package com.branoro.cloud.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.branoro.cloud.android.file.FileInfo;
import com.branoro.cloud.android.share.ShareAuth;
import com.branoro.cloud.client.DrasalioFilePaserHelper;

public class ShareItem implements Parcelable {
    public long fid;
    public long parent;
    public long uid;
    public long gid;
    public String shareId;
    public String name;
    public int saveCnt;
    public int dlCnt;
    public int viewCnt;
    public ShareAuth auth;
    public int previewOnly;
    public long ctime;
    public String nickName;
    public FileInfo fileInfo;

    public ShareItem() {
    }

    /**
     * Required by Parcelable to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<ShareItem> CREATOR = new Creator<ShareItem>() {

        @Override
        public ShareItem createFromParcel(Parcel source) {
            return new ShareItem(source);
        }

        @Override
        public ShareItem[] newArray(int size) {
            return new ShareItem[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes: shareId, uid, fid, name, auth, ctime,
     * nickName, fileInfo; changing one side without the other misaligns every later field. parent,
     * gid, the counters and previewOnly are not parcelled and come back as zero.
     */
    public ShareItem(Parcel in) {
        this.shareId = in.readString();
        this.uid = in.readLong();
        this.fid = in.readLong();
        this.name = in.readString();
        this.auth = in.readParcelable(ShareAuth.class.getClassLoader());
        this.ctime = in.readLong();
        this.nickName = in.readString();
        this.fileInfo = in.readParcelable(SFileInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.shareId);
        dest.writeLong(uid);
        dest.writeLong(fid);
        dest.writeString(name);
        dest.writeParcelable(auth, flags);
        dest.writeLong(ctime);
        dest.writeString(nickName);
        dest.writeParcelable(fileInfo, flags);
    }

    /**
     * Constant names double as JSON keys; description holds toString(), which is the constant name
     * because the enum does not override it, so renaming a constant changes the key read.
     */
    enum filed {
        fid, uid, shareId, name, ctime, userInfo, fileInfo, nickName;
        public String description;

        filed() {
            description = toString();
        }
    }

    /**
     * Numeric fields are set only when the value's text is non-empty and all digits, so "-5" or
     * "12.0" leaves the field at 0 instead of throwing, though a digit string beyond long range
     * still makes Long.valueOf throw NumberFormatException; a null map throws
     * NullPointerException.
     */
    public static ShareItem parserShareInfoResult(JSONObject map) {
        ShareItem result = new ShareItem();
        if (map.get(filed.fid.description) != null
                && !TextUtils.isEmpty(map.get(filed.fid.description).toString())
                && TextUtils.isDigitsOnly(map.get(filed.fid.description).toString())) {
            result.fid = Long.valueOf(map.get(filed.fid.description).toString());
        }

        if (map.get(filed.uid.description) != null
                && !TextUtils.isEmpty(map.get(filed.uid.description).toString())
                && TextUtils.isDigitsOnly(map.get(filed.uid.description).toString())) {
            result.uid = Long.valueOf(map.get(filed.uid.description).toString());
        }

        // shareId and name take the text of any non-null value, with no digit check.
        if (map.get(filed.shareId.description) != null) {
            result.shareId = map.get(filed.shareId.description).toString();
        }

        if (map.get(filed.name.description) != null) {
            result.name = map.get(filed.name.description).toString();
        }

        if (map.get(filed.ctime.description) != null
                && !TextUtils.isEmpty(map.get(filed.ctime.description).toString())
                && TextUtils.isDigitsOnly(map.get(filed.ctime.description).toString())) {
            result.ctime = Long.valueOf(map.get(filed.ctime.description).toString());
        }

        // nickName comes from the nested userInfo object; if that object lacks nickName, get
        // returns null and toString throws NullPointerException.
        if (map.get(filed.userInfo.description) != null) {
            JSONObject json = map.getJSONObject(filed.userInfo.description);
            result.nickName = json.get(filed.nickName.description).toString();
        }

        if (map.get(filed.fileInfo.description) != null) {
            JSONObject json = map.getJSONObject(filed.fileInfo.description);
            result.fileInfo = new FileInfo(DrasalioFilePaserHelper.parserFileInfoResult(json));
        }
        // parent, gid, saveCnt, dlCnt, viewCnt, auth and previewOnly are never set by this parser
        // and keep their defaults.
        return result;
    }
}
