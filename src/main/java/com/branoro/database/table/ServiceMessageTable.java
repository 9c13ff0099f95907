/*
 * Defines the table name and seven message column keys as string constants.
 */
package com.branoro.database.table;

public class ServiceMessageTable {
    public static final String FILED_TABLE = "ServiceMessageTable";

    public static final String FILED_MESSAGE_ID = "message_id";
    public static final String FILED_CONTENT = "content";
    public static final String FILED_TYPE = "type";
    public static final String FILED_ISREAD = "isRead";
    public static final String FILED_ISSEND = "isSend";
    /**
     * index is an SQL keyword, so hand-written SQL using this key must quote it.
     */
    public static final String FILED_INDEX = "index";
    public static final String FILED_UPDATETIME = "updateTime";
}
