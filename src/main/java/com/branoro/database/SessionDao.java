/*
 * Reads and writes chat session rows with ORMLite, mostly ordered by the last column with newest
 * first. Apart from queryAll, every read filters on the current user's uid, and every update and
 * delete includes that uid condition. save stamps the uid onto a session before inserting it. The
 * isShown flag lets query(), query(type) and queryListByGroupId skip a session without deleting
 * it.
 */
package com.branoro.database;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.branoro.model.SessionInfo;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class SessionDao extends BaseDao<SessionInfo, Integer> {

    @Override
    public Dao<SessionInfo, Integer> getDao() throws SQLException {
        return ConnectDatabaseHelper.getHelper(context).getSessionDao();
    }

    @Override
    public List<SessionInfo> queryAll() throws SQLException {
        QueryBuilder<SessionInfo, Integer> queryBuilder = getDao().queryBuilder();
        // orderBy with false sorts descending, so the largest last value comes first; this read
        // has no uid filter.
        queryBuilder.orderBy("last", false);
        return queryBuilder.query();
    }

    /**
     * Returns the current user's shown sessions that have a groupId, grouped to one row per
     * groupId and then sorted by last descending. In SQLite, which row of a group is returned is
     * not decided by that ordering.
     */
    public List<SessionInfo> query() throws SQLException {
        QueryBuilder<SessionInfo, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().isNotNull("groupId").and().eq("uid", getApplication().getUid())
                .and().eq("isShown", true);
        queryBuilder.groupBy("groupId");
        queryBuilder.orderBy("last", false);
        return queryBuilder.query();
    }

    /**
     * Returns the newest session for jid, hidden ones included, or null.
     */
    public SessionInfo query(String jid) throws SQLException {
        QueryBuilder<SessionInfo, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("uid", getApplication().getUid()).and().eq("jid", jid);
        queryBuilder.orderBy("last", false);
        return queryBuilder.queryForFirst();
    }

    /**
     * Matches the enum's ordinal stored in typeOrdinal, so reordering the enum constants changes
     * which rows match.
     */
    public SessionInfo query(SessionInfo.Type type) throws SQLException {
        QueryBuilder<SessionInfo, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("uid", getApplication().getUid()).and()
                .eq("typeOrdinal", type.ordinal()).and().eq("isShown", true);
        queryBuilder.orderBy("last", false);
        return queryBuilder.queryForFirst();
    }

    /**
     * Like query(jid) but also requires the type; hidden sessions still count.
     */
    public SessionInfo query(String jid, SessionInfo.Type type) throws SQLException {
        QueryBuilder<SessionInfo, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("uid", getApplication().getUid()).and().eq("jid", jid)
                .and().eq("typeOrdinal", type.ordinal());
        queryBuilder.orderBy("last", false);
        return queryBuilder.queryForFirst();
    }


    public List<SessionInfo> queryListByGroupId(String groupId) throws SQLException {
        QueryBuilder<SessionInfo, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where()
                .eq("uid", getApplication().getUid())
                .and().eq("groupId", groupId)
                .and().eq("isShown", true);
        queryBuilder.orderBy("last", false);

        List<SessionInfo> sessionInfolist = queryBuilder.query();

        return sessionInfolist;
    }


    /**
     * A null session is ignored. Otherwise uid is overwritten with the current user's, so any uid
     * the caller set is lost.
     */
    public void save(SessionInfo sessionInfo) throws SQLException {
        if (sessionInfo != null) {
            sessionInfo.setUid(getApplication().getUid());
            getDao().create(sessionInfo);

        }
    }

    /**
     * Null entries are skipped by save(SessionInfo).
     */
    public void save(List<SessionInfo> sessionInfos) throws SQLException {
        for (SessionInfo session : sessionInfos) {
            save(session);
        }
    }

    /**
     * Changes only serviceNo and groupId, and only when the id belongs to the current user. It
     * returns the number of rows changed, so 0 means no match.
     */
    public int update(SessionInfo sessionInfo) throws SQLException {
        UpdateBuilder<SessionInfo, Integer> updateBuilder = getDao().updateBuilder();
        updateBuilder.where().eq("uid", getApplication().getUid()).and().eq("id", sessionInfo.getId());
        updateBuilder.updateColumnValue("serviceNo", sessionInfo.getServiceNo());
        updateBuilder.updateColumnValue("groupId", sessionInfo.getGroupId());
        return updateBuilder.update();
    }

    /**
     * Writes every listed field except id and uid onto the matching row of the current user and
     * returns the rows changed.
     */
    public int updateInfo(SessionInfo sessionInfo) throws SQLException {
        UpdateBuilder<SessionInfo, Integer> updateBuilder = getDao().updateBuilder();
        updateBuilder.where().eq("uid", getApplication().getUid()).and().eq("id", sessionInfo.getId());
        updateBuilder.updateColumnValue("jid", sessionInfo.getJid());
        updateBuilder.updateColumnValue("last", sessionInfo.getLast());
        updateBuilder.updateColumnValue("typeOrdinal", sessionInfo.getType().ordinal());
        updateBuilder.updateColumnValue("serviceNo", sessionInfo.getServiceNo());
        updateBuilder.updateColumnValue("groupId", sessionInfo.getGroupId());
        updateBuilder.updateColumnValue("isShown", sessionInfo.isShown());
        updateBuilder.updateColumnValue("messageId", sessionInfo.getMessageId());
        updateBuilder.updateColumnValue("extra", sessionInfo.getExtra());
        return updateBuilder.update();
    }

    public void deleteAll() throws SQLException {
        DeleteBuilder<SessionInfo, Integer> deleteBuilder = getDao().deleteBuilder();
        deleteBuilder.where().eq("uid", getApplication().getUid());

        deleteBuilder.delete();
    }

    /**
     * Matches by id within the current user and ignores the session's other fields.
     */
    public void delete(SessionInfo sessionInfo) throws SQLException {
        DeleteBuilder<SessionInfo, Integer> deleteBuilder = getDao().deleteBuilder();
        deleteBuilder.where().eq("uid", getApplication().getUid()).and().eq("id", sessionInfo.getId());

        deleteBuilder.delete();
    }

    /**
     * TextUtils.isEmpty is true for both null and "", and both cases delete the user's sessions
     * whose jid is NULL. For example, delete("") removes a row with jid NULL but not one stored
     * with an empty-string jid.
     */
    public void delete(String jid) throws SQLException {
        DeleteBuilder<SessionInfo, Integer> deleteBuilder = getDao().deleteBuilder();
        if (TextUtils.isEmpty(jid))
            deleteBuilder.where().eq("uid", getApplication().getUid()).and().isNull("jid");
        else
            deleteBuilder.where().eq("uid", getApplication().getUid()).and().eq("jid", jid);

        deleteBuilder.delete();
    }


    /**
     * Counts only the current user's sessions, hidden ones included.
     */
    public long getCount() throws SQLException {
        QueryBuilder<SessionInfo, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq("uid", getApplication().getUid());

        return queryBuilder.countOf();
    }


    /**
     * Shows or hides every session of the current user that has this jid, and returns how many
     * rows changed.
     */
    public int update(String jid, boolean isShown) throws SQLException {
        UpdateBuilder<SessionInfo, Integer> updateBuilder = getDao().updateBuilder();
        updateBuilder.where().eq("uid", getApplication().getUid()).and().eq("jid", jid);
        updateBuilder.updateColumnValue("isShown", isShown);
        return updateBuilder.update();
    }

}
