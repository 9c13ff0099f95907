/*
 * Parcelable holder for a user's account profile. Two flags, real-name authentication and whether
 * a pay password is set, are kept as "1"/"0" strings and turned into booleans by isRealNameAuth
 * and hasPayPwd. writeToParcel and the Parcel constructor move the seven strings in the same fixed
 * order, and that shared order is what lets an instance pass between components.
 */
package com.branoro.wallet.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AccountDetailInfo implements Parcelable {

    /**
     * All seven fields are plain strings and may be null. Nothing here validates them.
     */
    private String userName;
    private String realName;
    private String identityNo;
    private String mobileNo;
    private String email;
    private String realNameAuth;
    private String hasPayPwd;

    /**
     * 用户名
     *
     * @return
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * 真实姓名
     *
     * @return
     */
    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    /**
     * 身份证号码
     *
     * @return
     */
    public String getIdentityNo() {
        return identityNo;
    }

    public void setIdentityNo(String identityNo) {
        this.identityNo = identityNo;
    }

    /**
     * 手机号
     *
     * @return
     */
    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    /**
     * 邮箱
     *
     * @return
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * 是否实名认证 1-是；0-否
     *
     * @return
     */
    public String getRealNameAuth() {
        return realNameAuth;
    }

    public void setRealNameAuth(String realNameAuth) {
        this.realNameAuth = realNameAuth;
    }

    /**
     * 是否设置支付密码 1-是；0-否
     *
     * @return
     */
    public String getHasPayPwd() {
        return hasPayPwd;
    }

    public void setHasPayPwd(String hasPayPwd) {
        this.hasPayPwd = hasPayPwd;
    }

    /**
     * 是否实名认证 1-是；0-否
     *
     * @return
     */
    public boolean isRealNameAuth() {
        // Only the exact string "1" gives true. The else-if for "0" leaves result at false, so
        // null, "0", "true" or any other value all give false.
        boolean result = false;
        if (TextUtils.equals(realNameAuth, "1")) {
            result = true;
        } else if (TextUtils.equals(realNameAuth, "0")) {
            result = false;
        }
        return result;
    }

    /**
     * 是否设置支付密码 1-是；0-否
     *
     * @return
     */
    public boolean hasPayPwd() {
        // Same rule as isRealNameAuth: only "1" gives true, and null or any other string, "0"
        // included, gives false.
        boolean result = false;
        if (TextUtils.equals(hasPayPwd, "1")) {
            result = true;
        } else if (TextUtils.equals(hasPayPwd, "0")) {
            result = false;
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written in a fixed order that the Parcel constructor reads back one to
        // one. A new field needs a write and a read at the same position, or every later field is
        // read into the wrong slot.
        dest.writeString(this.userName);
        dest.writeString(this.realName);
        dest.writeString(this.identityNo);
        dest.writeString(this.mobileNo);
        dest.writeString(this.email);
        dest.writeString(this.realNameAuth);
        dest.writeString(this.hasPayPwd);
    }

    /**
     * Leaves every field null until the setters are called.
     */
    public AccountDetailInfo() {
    }

    /**
     * Reads the strings in the order writeToParcel wrote them. A null that was written comes back
     * as null.
     */
    protected AccountDetailInfo(Parcel in) {
        this.userName = in.readString();
        this.realName = in.readString();
        this.identityNo = in.readString();
        this.mobileNo = in.readString();
        this.email = in.readString();
        this.realNameAuth = in.readString();
        this.hasPayPwd = in.readString();
    }

    /**
     * Android uses this CREATOR to rebuild instances from a Parcel, by calling the protected
     * constructor.
     */
    public static final Creator<AccountDetailInfo> CREATOR = new Creator<AccountDetailInfo>() {
        @Override
        public AccountDetailInfo createFromParcel(Parcel source) {
            return new AccountDetailInfo(source);
        }

        @Override
        public AccountDetailInfo[] newArray(int size) {
            return new AccountDetailInfo[size];
        }
    };
}
