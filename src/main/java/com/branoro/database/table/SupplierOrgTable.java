/*
 * Provides the table name in NAME and six column keys as string constants, so schema and query
 * code share one spelling of each.
 */
package com.branoro.database.table;

/**
 * 供应商组织架构表
 */

public class SupplierOrgTable {
    public static final String NAME = "SupplierOrgTable";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PARENT = "parent";
    public static final String COLUMN_ORG_ID = "org_id";
    public static final String COLUMN_ORG_TITLE = "org_title";
    public static final String COLUMN_SORT_WEIGHT = "sort_weight";
    public static final String COLUMN_EXTRA = "extra";

}
