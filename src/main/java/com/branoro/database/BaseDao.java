package com.branoro.database;

import android.content.Context;

import com.branoro.ConnectApplication;
import com.j256.ormlite.dao.Dao;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import java.sql.SQLException;
import java.util.List;

/**
 * Base of the ORMLite DAO beans: subclasses name their Dao, the common reads and writes live here.
 */
@EBean
public abstract class BaseDao<T, ID> {

    @RootContext
    protected Context context;

    public abstract Dao<T, ID> getDao() throws SQLException;

    public ConnectApplication getApplication() {
        return (ConnectApplication) context.getApplicationContext();
    }

    public List<T> queryAll() throws SQLException {
        return getDao().queryForAll();
    }

    public Dao.CreateOrUpdateStatus createOrUpdate(T t) throws SQLException {
        return getDao().createOrUpdate(t);
    }
}
