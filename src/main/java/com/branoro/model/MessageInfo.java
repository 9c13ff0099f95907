package com.branoro.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Row of midea.db's message table; DatabaseHelper creates the table, and IntentBuilder passes a
 * row to the message list screen.
 */
@DatabaseTable(tableName = "MessageTable")
public class MessageInfo implements Serializable {

    @DatabaseField(generatedId = true)
    private int id;
}
