package com.branoro.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A service-number group (messages of several app modules shown under one session), as the
 * server lists it for the current user.
 */
@DatabaseTable(tableName = "ServiceNoTable")
public class ServiceNoInfo implements Serializable {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String jid;
    @DatabaseField
    private String groupId;
    @DatabaseField
    private String groupNameCN;
    @DatabaseField
    private String groupNameEN;
    @DatabaseField
    private String image;
    @DatabaseField
    private boolean singleType;

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupNameCN() {
        return groupNameCN;
    }

    public String getGroupNameEN() {
        return groupNameEN;
    }

    public String getImage() {
        return image;
    }

    public boolean isSingleType() {
        return singleType;
    }
}
