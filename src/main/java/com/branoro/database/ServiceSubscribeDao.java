/*
 * Stores the current user's service subscriptions through ORMLite. Every query, count and delete
 * here is restricted to rows whose user_id is the current user's uid. insert calls count first, so
 * a row is written only when the user has none for that serviceId.
 */
package com.branoro.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.branoro.model.ServiceSubscribeInfo;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class ServiceSubscribeDao extends BaseDao<ServiceSubscribeInfo, Integer> {


    @Override
    public Dao<ServiceSubscribeInfo, Integer> getDao() throws SQLException {
        return ConnectDatabaseHelper.getHelper(context).getServiceSubscribeDao();
    }

    /**
     * Counts the current user's rows that carry this serviceId, so 0 means not yet subscribed.
     */
    public long count(String serviceId) throws SQLException {
        QueryBuilder<ServiceSubscribeInfo, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("user_id", getApplication().getUid())
                .and().eq("serviceId", serviceId);

        return queryBuilder.countOf();
    }


    public List<ServiceSubscribeInfo> queryForAll() throws SQLException {
        QueryBuilder<ServiceSubscribeInfo, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("user_id", getApplication().getUid());
        // Rows come back sorted ascending by the letter column.
        queryBuilder.orderByRaw("letter asc,letter asc");
        return queryBuilder.query();
    }

    public ServiceSubscribeInfo queryForSid(String sid) throws SQLException {
        QueryBuilder<ServiceSubscribeInfo, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("user_id", getApplication().getUid())
                .and().eq("serviceId", sid);
        // Returns null when the user has no row for sid.
        return queryBuilder.queryForFirst();
    }

    public void insert(ServiceSubscribeInfo module) throws SQLException {
        long count = count(module.getServiceId());
        // The write is skipped when the user already has a row for this serviceId;
        // createIfNotExists also skips it when the object's id is already stored.
        if (count <= 0) {
            getDao().createIfNotExists(module);
        }
    }

    public void deleteForId(String serviceId) throws SQLException {
        DeleteBuilder<ServiceSubscribeInfo, Integer> deleteBuilder = getDao().deleteBuilder();
        deleteBuilder.where().eq("user_id", getApplication().getUid())
                .and().eq("serviceId", serviceId);
        deleteBuilder.delete();
    }


}
