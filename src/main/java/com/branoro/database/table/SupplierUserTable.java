/*
 * Provides the table name in NAME and eleven column keys as string constants: identity keys (id,
 * jid, name), the py and pyinitials keys, an extra key, and five contact or job keys.
 */
package com.branoro.database.table;

/**
 * 供应商名单表
 */

public class SupplierUserTable {
    public static final String NAME = "SupplierUserTable";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_JID = "jid";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PY = "py";
    public static final String COLUMN_PYINITIALS = "pyinitials";
    public static final String COLUMN_EXTRA = "extra";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_MOBILE = "mobile";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_POSITION = "position";

}
