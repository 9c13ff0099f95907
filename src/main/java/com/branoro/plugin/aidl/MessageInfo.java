/*
 * Carries one message's id, body, sender uid, read flag and extras across a Parcel. The setters
 * fill an instance on the sending side, and writeToParcel writes the five fields in a fixed order.
 * CREATOR hands the Parcel to the protected constructor, which reads them back in that same order.
 * Only extra has a getter.
 */
package com.branoro.plugin.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One message as handed to a native plugin over IMideaConnect: its id, body, sender uid, read
 * flag and the message extras as JSON.
 */
public class MessageInfo implements Parcelable {

    private long id;
    private String body;
    private String uid;
    private boolean read;
    private String extra;

    public MessageInfo() {
    }

    /**
     * Reads must follow writeToParcel's order exactly: moving or adding a field on one side only
     * shifts every later read onto the wrong value.
     */
    protected MessageInfo(Parcel in) {
        id = in.readLong();
        body = in.readString();
        uid = in.readString();
        read = in.readByte() != 0;
        extra = in.readString();
    }

    public static final Creator<MessageInfo> CREATOR = new Creator<MessageInfo>() {
        @Override
        public MessageInfo createFromParcel(Parcel in) {
            return new MessageInfo(in);
        }

        @Override
        public MessageInfo[] newArray(int size) {
            return new MessageInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(body);
        dest.writeString(uid);
        // The flag goes out as one byte, 1 or 0, and the constructor turns any nonzero byte back
        // into true.
        dest.writeByte((byte) (read ? 1 : 0));
        dest.writeString(extra);
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
