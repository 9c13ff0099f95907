/*
 * Holds a user's directory profile, which ORMLite stores in UserTable under the string key uid and
 * Gson can fill from JSON. Fields marked DatabaseField become columns. washId, nickName, cookie
 * and vendorId have no such mark, so they exist only in memory and are not restored when the
 * object is read back from the database. Three fields carry SerializedName, so Gson reads them
 * from JSON keys that differ from the field names. The persisted strings start as empty strings
 * rather than null, and identity rests on uid alone.
 */
package com.branoro.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "UserTable")
public class UserInfo extends BaseDaoEnabled<UserInfo, String> implements Serializable {

    /**
     * washId, nickName and cookie have no column and no initializer, so they stay null until set,
     * unlike the persisted fields.
     */
    private String washId;

    private String nickName;

    private String cookie;

    /**
     * The primary key is supplied by the caller, not generated, so saving two objects with the
     * same uid targets the same row. The empty-string default keeps the key non-null on a fresh
     * object.
     */
    @DatabaseField(id = true, columnName = "user_id")
    private String uid = "";
    @DatabaseField
    private String mail = "";
    @DatabaseField
    private String ou = "";
    @DatabaseField
    private String employeenumber = "";
    /**
     * Gson maps the JSON key given in SerializedName onto this field and writes the same key back
     * when serializing.
     */
    @DatabaseField
    @SerializedName("midea-positionName")
    private String positionName = "";
    @DatabaseField
    private String cn = "";
    @DatabaseField
    private String uniqueIdentifier = "";
    @DatabaseField
    @SerializedName("midea-departmentName")
    private String departmentName = "";
    @DatabaseField
    private String telephonenumber = "";
    @DatabaseField
    @SerializedName("midea-gender")
    private String gender = "";
    @DatabaseField
    private String mobile = "";
    @DatabaseField
    private int ldapSource = 0;
    @DatabaseField
    private String headicon = "";
    @DatabaseField
    private boolean enablePWD = false;

    /**
     * Not a column, so a UserInfo read back from UserTable gets the empty-string initializer here
     * instead of the value it had before it was saved.
     */
    private String vendorId = "";
    
    public String getWashId() {
        return washId;
    }

    public void setWashId(String washId) {
        this.washId = washId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public int getLdapSource() {
        return ldapSource;
    }

    public void setLdapSource(int ldapSource) {
        this.ldapSource = ldapSource;
    }

    public String getHeadicon() {
        return headicon;
    }

    public void setHeadicon(String headicon) {
        this.headicon = headicon;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getOu() {
        return ou;
    }

    public void setOu(String ou) {
        this.ou = ou;
    }

    public String getEmployeenumber() {
        return employeenumber;
    }

    public void setEmployeenumber(String employeenumber) {
        this.employeenumber = employeenumber;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getTelephonenumber() {
        return telephonenumber;
    }

    public void setTelephonenumber(String telephonenumber) {
        this.telephonenumber = telephonenumber;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public boolean isEnablePWD() {
        return enablePWD;
    }

    public void setEnablePWD(boolean enablePWD) {
        this.enablePWD = enablePWD;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public boolean equals(Object o) {
        if (o != null && o instanceof UserInfo) {
            UserInfo obj = (UserInfo) o;
            // Compares uid only, so two objects with the same uid but different profile fields are
            // equal.
            return obj.getUid().equals(uid);
        }
        return false;
    }

    public int hashCode() {
        // Uses uid only to stay consistent with equals; a null uid hashes to 0.
        return uid == null ? 0 : uid.hashCode();
    }

    public String toString() {
        // Lists every persisted column except enablePWD; the memory-only fields, cookie among
        // them, are left out.
        return "UserInfo [uid=" + uid + ", mail=" + mail + ", ou=" + ou + ", employeenumber=" + employeenumber + ", positionName="
                + positionName + ", cn=" + cn + ", uniqueIdentifier=" + uniqueIdentifier + ", departmentName=" + departmentName
                + ", telephonenumber=" + telephonenumber + ", gender=" + gender + ", mobile=" + mobile + ", ldapSource=" + ldapSource
                + ", headicon=" + headicon + "]";
    }

}
