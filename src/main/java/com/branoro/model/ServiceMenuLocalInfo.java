package com.branoro.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Locally kept menu row of a service account, keyed by the service id.
 */
@DatabaseTable(tableName = "ServiceMenuLocalTable")
public class ServiceMenuLocalInfo {

    @DatabaseField(id = true, columnName = "serviceId")
    private String serviceId;
}
