/*
 * Holds supplier user rows. It offers a lookup by jid, an OR search across the name, py and
 * pyinitials columns, and an unfiltered list of all rows. Calling clear and then resetId empties
 * the table and restarts its ids.
 */
package com.branoro.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.branoro.model.SupplierUserInfo;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class SupplierUserDao extends BaseDao<SupplierUserInfo, Integer> {
    @Override
    public Dao<SupplierUserInfo, Integer> getDao() throws SQLException {
        return ConnectDatabaseHelper.getHelper(context).getSupplierUserDao();
    }

    /**
     * Returns the first row with this jid, or null.
     */
    public SupplierUserInfo queryByJid(String jid) throws SQLException {
        QueryBuilder<SupplierUserInfo, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("jid", jid);

        return queryBuilder.queryForFirst();
    }

    public void clear() throws SQLException {
        DeleteBuilder<SupplierUserInfo, Integer> deleteBuilder = getDao().deleteBuilder();
        deleteBuilder.delete();
    }

    /**
     * Removing the SQLITE_SEQUENCE entry restarts AUTOINCREMENT numbering only once the table is
     * empty, so run it after clear.
     */
    public void resetId() throws SQLException {
        getDao().executeRawNoArgs("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'SupplierUserTable'");
    }

    /**
     * LIKE uses content as the pattern exactly as given, so callers must add wildcards. For
     * example, "zh%" matches values starting with zh, while "zh" alone matches only the whole
     * value.
     */
    public List<SupplierUserInfo> search(String content) throws SQLException {
        QueryBuilder<SupplierUserInfo, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().like("name", content).or().like("py", content).or().like("pyinitials", content);
        return queryBuilder.query();
    }

    @Override
    public List<SupplierUserInfo> queryAll() throws SQLException {
        QueryBuilder<SupplierUserInfo, Integer> queryBuilder = getDao().queryBuilder();
        return queryBuilder.query();
    }

}
