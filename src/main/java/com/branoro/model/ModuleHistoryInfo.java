/*
 * An ORMLite row of ModuleHistoryTable that counts how often a user opened a module. user_id and
 * identifier say whose record it is and which module it covers. count holds the number of opens,
 * and lastTime holds the time of the latest one. A caller reads count and sets it back raised.
 */
package com.branoro.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * How often the current user opened a module, and when last.
 */
@DatabaseTable(tableName = "ModuleHistoryTable")
public class ModuleHistoryInfo {

    /**
     * ORMLite fills this id on create, so new rows are built with it left at 0.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "user_id")
    private String user;
    @DatabaseField
    private String identifier;
    @DatabaseField
    private int count;
    @DatabaseField
    private long lastTime;

    public void setUser(String user) {
        this.user = user;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
