/*
 * Keeps one history row per user and module identifier, found by user_id and identifier, and on
 * each call bumps its count and sets the last-visit time.
 */
package com.branoro.database;

import com.branoro.model.ModuleHistoryInfo;
import com.branoro.model.ModuleInfo;
import com.j256.ormlite.dao.Dao;

import org.androidannotations.annotations.EBean;

import java.sql.SQLException;

/**
 * Counts how often the current user opens each module.
 */
@EBean(scope = EBean.Scope.Singleton)
public class ModuleHistoryDao extends BaseDao<ModuleHistoryInfo, Integer> {

    @Override
    public Dao<ModuleHistoryInfo, Integer> getDao() throws SQLException {
        return DatabaseHelper.getHelper(context).getModuleHistoryDao();
    }

    /**
     * One more visit of the module by the current user, now.
     */
    public void increaseCount(ModuleInfo module) {
        try {
            String uid = getApplication().getUid();
            // queryForFirst gives null when this user has no row for the module yet.
            ModuleHistoryInfo history = getDao().queryBuilder().where().eq("user_id", uid)
                    .and().eq("identifier", module.getIdentifier()).queryForFirst();
            if (history == null) {
                history = new ModuleHistoryInfo();
                history.setUser(uid);
                history.setIdentifier(module.getIdentifier());
            }
            history.setCount(history.getCount() + 1);
            history.setLastTime(System.currentTimeMillis());
            // createOrUpdate inserts the new row or updates the one that was found, matched by its
            // id.
            getDao().createOrUpdate(history);
        } catch (SQLException e) {
            // A database failure is only printed; the caller sees no error and the visit is not
            // counted.
            e.printStackTrace();
        }
    }
}
