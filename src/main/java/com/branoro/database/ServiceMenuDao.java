/*
 * Looks up ServiceMenuLocalInfo rows, keyed by a String id, through the Dao from
 * ConnectDatabaseHelper. queryForServiceId matches serviceId with no user filter and returns the
 * first match, or null when there is none.
 */
package com.branoro.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.branoro.model.ServiceMenuLocalInfo;

import java.sql.SQLException;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class ServiceMenuDao extends BaseDao<ServiceMenuLocalInfo, String> {
    @Override
    public Dao<ServiceMenuLocalInfo, String> getDao() throws SQLException {
        return ConnectDatabaseHelper.getHelper(context).getServiceMenuLocalDao();
    }

    public ServiceMenuLocalInfo queryForServiceId(String serviceId) throws SQLException {
        QueryBuilder<ServiceMenuLocalInfo, String> builder = getDao().queryBuilder();
        builder.where().eq("serviceId", serviceId);
        return builder.queryForFirst();
    }
}
