/*
 * Maps a supplier-side user onto rows of the ORMLite table SupplierUserTable, with a generated
 * integer key and a foreign link to a SupplierOrgInfo row. The getters and setters only move
 * values in and out of the annotated fields, which ORMLite fills on read and writes on save.
 * Because the class extends BaseDaoEnabled, an instance can create or update itself once a DAO is
 * attached. Equality and hashing ignore the generated id and rest on jid alone.
 */
package com.branoro.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "SupplierUserTable")
public class SupplierUserInfo extends BaseDaoEnabled<SupplierUserInfo, Integer> implements Serializable {

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPy(String py) {
        this.py = py;
    }

    public void setPyinitials(String pyinitials) {
        this.pyinitials = pyinitials;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getJid() {
        return jid;
    }

    public String getName() {
        return name;
    }

    public String getPy() {
        return py;
    }

    public String getPyinitials() {
        return pyinitials;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public SupplierOrgInfo getSupplierOrgInfo() {
        return supplierOrgInfo;
    }

    public void setSupplierOrgInfo(SupplierOrgInfo supplierOrgInfo) {
        this.supplierOrgInfo = supplierOrgInfo;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Set by the database on insert; a new object keeps the int default 0 until it has been
     * created.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int id;

    @DatabaseField(columnName = "jid")
    private String jid;

    /**
     * name, py and pyinitials are indexed, so queries that filter on them need not scan the whole
     * table.
     */
    @DatabaseField(columnName = "name", index = true)
    private String name;

    @DatabaseField(columnName = "py", index = true)
    private String py;

    @DatabaseField(columnName = "pyinitials", index = true)
    private String pyinitials;

    @DatabaseField(columnName = "position")
    private String position;

    @DatabaseField(columnName = "phone")
    private String phone;
    @DatabaseField(columnName="number")
    private String number;

    @DatabaseField(columnName="mobile")
    private String mobile;

    @DatabaseField(columnName = "email")
    private String email;

    @DatabaseField(columnName = "extra")
    private String extra;
    
    
    
	/**
	 * Stored as the organisation's id; foreignAutoRefresh makes ORMLite load the full
	 * SupplierOrgInfo each time this user is read, which costs one extra query per row.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true,index=true)
    private SupplierOrgInfo supplierOrgInfo;

	@Override
    public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SupplierUserInfo)) {
			return false;
		}
		SupplierUserInfo userInfo =(SupplierUserInfo)o;
		// Two users whose jid is null count as equal; otherwise the jid strings must match
		// exactly, so equal objects may still differ in id, name or organisation.
		return this.getJid() == null ? userInfo.getJid() == null : this.getJid().equals(userInfo.getJid());
    }

	@Override
    public int hashCode() {
		// Hashes only jid, with 0 for null, so it agrees with equals when users sit in hash-based
		// sets or maps.
		return jid == null ? 0 : jid.hashCode();
    }
    
}
