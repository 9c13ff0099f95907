/*
 * Serializable description of one call participant: id, bound phone number, role, display name,
 * department, avatar and join status. Bitmap cannot go through Java serialization, so the avatar
 * is transient. writeObject appends it as PNG bytes, or null, after the default fields, and
 * readObject reads that extra object back in the same order and decodes it. Streams without the
 * extra object deserialize with no avatar.
 */
package com.branoro.call;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

public class UserEntity implements Serializable {
    /**
     * Stays fixed so instances written by earlier builds remain readable; changing it makes those
     * streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = -1375776612551531975L;

    private String userId;

    private String bindPhoneNumber;

    private UserType userType;

    private String userName;

    private String deptName;

    /**
     * Transient, so defaultWriteObject skips it; the byte array that writeObject writes carries it
     * instead.
     */
    private transient Bitmap avatar;

    private UserStatus userStatus;

    /**
     * Defaults use empty strings rather than null, the Recipient role and the not-joined status;
     * deptName alone stays null.
     */
    public UserEntity() {
        this.userId = "";
        this.bindPhoneNumber = "";
        this.userType = UserType.Recipient;
        this.userName = "";
        this.avatar = null;
        this.userStatus = UserStatus.UserStatus_NotJoined;
    }

    /**
     * Constructors without a phone number set it to an empty string; those without a department
     * leave deptName null.
     */
    public UserEntity(String userId, UserType userType, String userName, Bitmap avatar, UserStatus userStatus) {
        this.userId = userId;
        this.bindPhoneNumber = "";
        this.userType = userType;
        this.userName = userName;
        this.avatar = avatar;
        this.userStatus = userStatus;
    }

    public UserEntity(String userId, String bindPhoneNumber, UserType userType, String userName, Bitmap avatar, UserStatus userStatus) {
        this.userId = userId;
        this.bindPhoneNumber = bindPhoneNumber;
        this.userType = userType;
        this.userName = userName;
        this.avatar = avatar;
        this.userStatus = userStatus;
    }

    public UserEntity(String userId, UserType userType, String userName, Bitmap avatar, UserStatus userStatus, String deptName) {
        this.userId = userId;
        this.bindPhoneNumber = "";
        this.userType = userType;
        this.userName = userName;
        this.avatar = avatar;
        this.userStatus = userStatus;
        this.deptName = deptName;
    }

    public UserEntity(String userId, String bindPhoneNumber, UserType userType, String userName, Bitmap avatar, UserStatus userStatus, String deptName) {
        this.userId = userId;
        this.bindPhoneNumber = bindPhoneNumber;
        this.userType = userType;
        this.userName = userName;
        this.avatar = avatar;
        this.userStatus = userStatus;
        this.deptName = deptName;
    }


    //----------get and set----------
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBindPhoneNumber() {
        return bindPhoneNumber;
    }

    public void setBindPhoneNumber(String bindPhoneNumber) {
        this.bindPhoneNumber = bindPhoneNumber;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public UserStatus getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(UserStatus userStatus) {
        this.userStatus = userStatus;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    /**
     * The order matters: default fields first, then exactly one extra object, which readObject
     * must consume in the same position. Writing null when there is no avatar keeps that
     * one-object layout.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        byte[] data = null;
        if (avatar != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 does not change the output.
            avatar.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            data = bytes.toByteArray();
        }
        out.writeObject(data);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            // A null array means no avatar was present when written, so avatar keeps its null
            // default.
            byte[] data = (byte[]) in.readObject();
            if (data != null) {
                avatar = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (OptionalDataException e) {
            // Instances written before the avatar was stored as bytes carry no avatar data.
            avatar = null;
        }
    }

    @Override
    public String toString() {
        return "UserEntity{" +
                "userId=" + userId +
                ", bindPhoneNumber=" + bindPhoneNumber +
                ", userType=" + userType +
                ", userName='" + userName + '\'' +
                ", avatar='" + avatar + '\'' +
                ", userStatus='" + userStatus + '\'' +
                '}';
    }
}
