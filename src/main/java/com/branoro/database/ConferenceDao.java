/*
 * Singleton DAO for ConferenceInfo rows. It takes its ORMLite Dao from the shared
 * ConnectDatabaseHelper and counts the rows that match a given conference id.
 */
package com.branoro.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.branoro.model.ConferenceInfo;

import java.sql.SQLException;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class ConferenceDao extends BaseDao<ConferenceInfo, Integer> {

    @Override
    public Dao<ConferenceInfo, Integer> getDao() throws SQLException {
        return ConnectDatabaseHelper.getHelper(context).getConferenceDao();
    }

    /**
     * Counts the rows whose conference_id equals conid. A result of 0 means no stored conference
     * has that id; anything above 0 means at least one does.
     */
    public long queryForConid(String conid) throws SQLException {
        QueryBuilder<ConferenceInfo, Integer> queryBuilder = this.getDao().queryBuilder();
        queryBuilder.where().eq("conference_id", conid);
        return queryBuilder.countOf();
    }
}
