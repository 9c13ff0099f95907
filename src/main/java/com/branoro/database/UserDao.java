/*
 * Gives the BaseDao reads and writes for user profiles, keyed by a string id, through the Dao that
 * DatabaseHelper holds for the user table.
 */
package com.branoro.database;

import com.branoro.model.UserInfo;
import com.j256.ormlite.dao.Dao;

import org.androidannotations.annotations.EBean;

import java.sql.SQLException;

/**
 * The logged-in users' profiles in midea.db.
 */
@EBean(scope = EBean.Scope.Singleton)
public class UserDao extends BaseDao<UserInfo, String> {

    @Override
    public Dao<UserInfo, String> getDao() throws SQLException {
        return DatabaseHelper.getHelper(context).getUserDao();
    }
}
