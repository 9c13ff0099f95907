/*
 * Stores ServiceNoInfo records per user in the table reached through ConnectDatabaseHelper, with
 * the jid column holding getApplication().getUid(). save stamps jid before each insert, and
 * deleteAll, getCount and queryByGroupId filter on it. query returns every row whatever its jid.
 */
package com.branoro.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.branoro.model.ServiceNoInfo;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class ServiceNoDao extends BaseDao<ServiceNoInfo, Integer> {
    @Override
    public Dao<ServiceNoInfo, Integer> getDao() throws SQLException {
        return ConnectDatabaseHelper.getHelper(context).getServiceNoDao();
    }

    public List<ServiceNoInfo> query() throws SQLException {
        return getDao().queryBuilder().query();
    }

    public void save(ServiceNoInfo info) throws SQLException {
        // A null info is skipped; otherwise jid is overwritten with the current uid before create.
        if (info != null) {
            info.setJid(getApplication().getUid());
            getDao().create(info);
        }
    }

    public void save(List<ServiceNoInfo> serviceList) throws SQLException {
        // Each item goes through save, so nulls inside the list are skipped, but a null list
        // throws.
        for (ServiceNoInfo info : serviceList) {
            this.save(info);
        }
    }

    public void deleteAll() throws SQLException {
        DeleteBuilder<ServiceNoInfo, Integer> builder = getDao().deleteBuilder();
        // Deletes only the rows whose jid is the current uid, and other uids' rows remain.
        builder.where().eq("jid", getApplication().getUid());
        builder.delete();
    }

    public long getCount() throws SQLException {
        QueryBuilder<ServiceNoInfo, Integer> builder = getDao().queryBuilder();
        builder.where().eq("jid", getApplication().getUid());
        return builder.countOf();
    }


    /**
     * 服务号信息
     *
     * @throws java.sql.SQLException
     */
    public ServiceNoInfo queryByGroupId(String groupId) throws SQLException {
        QueryBuilder<ServiceNoInfo, Integer> builder = getDao().queryBuilder();
        builder.where().eq("jid", getApplication().getUid())
                .and().like("groupId", groupId);
        return builder.queryForFirst();
    }

    /**
     * 重置表的自增主键id
     *
     * @throws java.sql.SQLException
     */
    public void resetId() throws SQLException {
        // Removing the ServiceNoTable entry from SQLITE_SEQUENCE makes SQLite restart
        // AUTOINCREMENT from the largest id still in the table. For example, once the table is
        // empty, the next create gets id 1.
        getDao().executeRawNoArgs("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'ServiceNoTable'");
    }
}
