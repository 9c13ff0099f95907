/*
 * Names the session table in NAME and its columns in COLUMN_SESSION_ constants; callers should use
 * these rather than literal strings so that one edit renames a key everywhere.
 */
package com.branoro.database.table;

public class SessionTable {

    public static final String NAME = "SessionTable";

    public static final String COLUMN_SESSION_ID = "id";

    public static final String COLUMN_SESSION_JID = "jid";

    public static final String COLUMN_SESSION_LAST = "last";

    public static final String COLUMN_SESSION_EXTRA = "extra";

    /**
     * The four extra keys are distinct columns, not nested fields of extra.
     */
    public static final String COLUMN_SESSION_EXTRA_MESSAGE = "extra_message";

    public static final String COLUMN_SESSION_EXTRA_MODULE_INFO = "extra_module_info";

    public static final String COLUMN_SESSION_EXTRA_SERVICENO_INFO = "extra_service_no_info";

    public static final String COLUMN_SESSION_MESSAGEID = "messageId";

    public static final String COLUMN_SESSION_UID = "uid";

    public static final String COLUMN_SESSION_GROUP_ID = "groupId";

    /**
     * 服务号的service id
     */
    public static final String COLUMN_SESSION_SERVICE_NO = "serviceNo";

    /**
     * The constant is called TYPE, but its stored key is typeOrdinal.
     */
    public static final String COLUMN_SESSION_TYPE = "typeOrdinal";

    public static final String COLUMN_SESSION_SHOWN = "isShown";


}
