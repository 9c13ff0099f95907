/*
 * Maps one department row of SupplierOrgTable through ORMLite, with indexed title and parent
 * columns. It holds the SupplierUserInfo rows that point back to it as an eagerly loaded foreign
 * collection. getUsersList copies that collection once into a plain list and keeps returning the
 * copy, while getUsers and setUsers touch the list directly without loading anything.
 */
package com.branoro.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "SupplierOrgTable")
public class SupplierOrgInfo extends BaseDaoEnabled<SupplierOrgInfo, Integer> implements Serializable {

	@DatabaseField(columnName = "id", generatedId = true)
	private int id;

	@DatabaseField(columnName = "org_id")
	private String org_id; //部门ID

	@DatabaseField(columnName = "org_title", index = true)
	private String org_title;//部门名称

	@DatabaseField(columnName = "sort_weight")
	private String sort_weight;//排序因子

	/**
	 * Indexed like org_title, so queries that filter on this column can use the index.
	 */
	@DatabaseField(columnName = "parent", index = true)
	private String parent;//父类ID

	@DatabaseField(columnName = "extra")
	private String extra;//预留字段

	/**
	 * eager = true makes ORMLite fill this collection whenever the department row is read, which
	 * requires SupplierUserInfo to have a foreign field pointing to this class.
	 */
	@ForeignCollectionField(eager = true)
	private ForeignCollection<SupplierUserInfo> supplierUserInfos;

	/**
	 * Has no column; it is filled either by getUsersList or by setUsers.
	 */
	private List<SupplierUserInfo> users;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOrg_id() {
		return org_id;
	}

	public void setOrg_id(String org_id) {
		this.org_id = org_id;
	}

	public String getOrg_title() {
		return org_title;
	}

	public void setOrg_title(String org_title) {
		this.org_title = org_title;
	}

	public String getSort_weight() {
		return sort_weight;
	}

	public void setSort_weight(String sort_weight) {
		this.sort_weight = sort_weight;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public ForeignCollection<SupplierUserInfo> getSupplierUserInfos() {
		return supplierUserInfos;
	}

	public void setSupplierUserInfos(ForeignCollection<SupplierUserInfo> supplierUserInfos) {
		this.supplierUserInfos = supplierUserInfos;
	}

	public List<SupplierUserInfo> getUsers() {
		return users;
	}

	public List<SupplierUserInfo> getUsersList() {
		// Copies only once: after the first copy, or after setUsers, later changes to
		// supplierUserInfos are not seen. Returns null when both fields are null.
		if (users == null && supplierUserInfos != null) {
			users = new ArrayList<SupplierUserInfo>(supplierUserInfos);
		}
		return users;
	}

	public void setUsers(List<SupplierUserInfo> users) {
		this.users = users;
	}
}
