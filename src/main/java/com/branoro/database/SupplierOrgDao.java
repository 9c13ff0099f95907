/*
 * Keeps a table of organisation nodes linked by parent values. Children are found through the
 * parent column and a single node through org_id. Calling clear and then resetId empties the table
 * and restarts its generated ids.
 */
package com.branoro.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.branoro.model.SupplierOrgInfo;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class SupplierOrgDao extends BaseDao<SupplierOrgInfo, Integer> {
    @Override
    public Dao<SupplierOrgInfo, Integer> getDao() throws SQLException {
        return ConnectDatabaseHelper.getHelper(context).getSupplierOrgDao();
    }

    public void clear() throws SQLException {
        DeleteBuilder<SupplierOrgInfo, Integer> deleteBuilder = getDao().deleteBuilder();
        deleteBuilder.delete();
    }

    /**
     * SQLite keeps AUTOINCREMENT counters in SQLITE_SEQUENCE, and deleting this table's entry
     * restarts numbering. While rows remain, SQLite resumes after the largest existing id, so call
     * clear first.
     */
    public void resetId() throws SQLException {
        getDao().executeRawNoArgs("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'SupplierOrgTable'");
    }

    /**
     * Returns the first row whose parent equals the argument, or null when none does.
     */
    public SupplierOrgInfo queryRoot(String parent) throws SQLException {
        QueryBuilder<SupplierOrgInfo, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("parent", parent);
        //TODO，返回根节点能不能从缓存中获取，而不是每次查询数据库
        return queryBuilder.queryForFirst();
    }

    /**
     * Returns every row whose parent equals the argument, or an empty list.
     */
    public List<SupplierOrgInfo> query(String parent) throws SQLException {
        QueryBuilder<SupplierOrgInfo, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("parent", parent);
        return queryBuilder.query();
    }

    /**
     * Matches org_id rather than parent, so passing a node's parent value returns the parent node
     * itself.
     */
    public SupplierOrgInfo queryParent(String parent) throws SQLException {
        QueryBuilder<SupplierOrgInfo, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("org_id", parent);
        return queryBuilder.queryForFirst();
    }
}
