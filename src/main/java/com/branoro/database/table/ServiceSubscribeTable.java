/*
 * Supplies the subscription table name in FILED_TABLE and eleven column keys as constants.
 */
package com.branoro.database.table;

public class ServiceSubscribeTable {

    public static final String FILED_TABLE = "ServiceSubscribeTable";

    public static final String FILED_SUBSCRIBE_ID = "subscribe_id";
    public static final String FILED_SERVICEID = "serviceId";
    public static final String FILED_SERVICENAME = "serviceName";
    public static final String FILED_ICON = "icon";
    public static final String FILED_CATEGORY = "category";
    public static final String FILED_TYPE = "type";
    public static final String FILED_LETTER = "letter";
    public static final String FILED_SUMMARY = "summary";
    /**
     * These last three values mix underscores with capitals, unlike the camelCase keys above, so
     * lookups must copy their exact spelling and case.
     */
    public static final String FILED_ISNEWPHONE = "is_New_Phone";

    public static final String FILED_OLDLASTID = "old_Last_Id";

    public static final String FILED_RESULTSIZE = "result_Size";

}
