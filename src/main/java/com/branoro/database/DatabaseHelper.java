package com.branoro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.branoro.common.log.FxLog;
import com.branoro.model.CategoryInfo;
import com.branoro.model.MessageInfo;
import com.branoro.model.ModuleHistoryInfo;
import com.branoro.model.ModuleInfo;
import com.branoro.model.UserInfo;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Database helper which creates and upgrades the database and provides the DAOs for the app.
 * 
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	// name of the database file for your application -- change to something
	// appropriate for your app
	private static final String DATABASE_NAME = "midea.db";
	// any time you make changes to your database objects, you may have to
	// increase the database version
	private static final int DATABASE_VERSION = 20;

	/**
	 * Used only when upgrading from version 19. It adds displayType with a default of 0, so
	 * existing rows get 0.
	 */
	String add_Display_Type_Sql = "alter table \"main\".\"ModuleTable\" add column displayType SMALLINT  DEFAULT 0;";

	private Dao<ModuleInfo, Integer> moduleDao = null;
	private Dao<CategoryInfo, String> categoryDao = null;
	private Dao<UserInfo, String> userDao = null;
	private Dao<ModuleHistoryInfo, Integer> moduleHistoryDao = null;
	private Dao<MessageInfo, Integer> messageDao = null;

	/**
	 * Number of getHelper() calls not yet matched by close().
	 */
	private static final AtomicInteger usageCounter = new AtomicInteger(0);

	private static DatabaseHelper helper = null;

	/**
	 * 此类是单例的，用于加载数据库
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 获得此类的实例，如果此类被回收则重新创建实例
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		// The first caller's context builds the instance, and later contexts are ignored.
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		usageCounter.incrementAndGet();
		return helper;
	}

	/**
	 * This is called when the database is first created. Usually you should call createTable statements here to create the tables that will store your data.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// A fresh install creates all five tables at version 20 and skips onUpgrade.
		try {
			FxLog.d(getClass(), "onCreate");
			TableUtils.createTableIfNotExists(connectionSource, UserInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, CategoryInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, ModuleInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, ModuleHistoryInfo.class);
			TableUtils.createTableIfNotExists(connectionSource, MessageInfo.class);
		} catch (Exception e) {
			FxLog.e("Can't create database:" + e.getMessage());
			// Rethrowing makes opening the database fail instead of continuing with a half-built
			// schema.
			throw new RuntimeException(e);
		}
	}

	/**
	 * This is called when your application is upgraded and it has a higher version number. This allows you to adjust the various data to match the new version number.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			FxLog.i(getClass(), "onUpgrade");
			if (newVersion > oldVersion) {
				// For versions below 19, the category and module tables are dropped and rebuilt
				// from the current classes, losing their rows.
				if (oldVersion < 19) {
					TableUtils.dropTable(connectionSource, CategoryInfo.class, true);
					TableUtils.createTableIfNotExists(connectionSource, CategoryInfo.class);
				}
				if (oldVersion < 19) {
					TableUtils.dropTable(connectionSource, ModuleInfo.class, true);
					TableUtils.createTableIfNotExists(connectionSource, ModuleInfo.class);
				}
				// Only version 19 kept its module table through the upgrade, so only it needs the
				// column added. Running ALTER on a table that already has the column would fail.
				if (oldVersion == 19) {
					// 如果版本为19需要添加一个列
					db.execSQL(add_Display_Type_Sql);
				}
			}
		} catch (Exception e) {
			FxLog.e("Can't drop databases:" + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Close the database connections and clear any cached DAOs. If your app has multithreading, then this database helper object will be a singleton and you should therefore probably just never
	 * call this. For each call to {@link #getHelper(Context)} there should 1 and only 1 related call to this method
	 */
	@Override
	public void close() {
		// Only the last outstanding user really closes the connection and clears the cached DAOs.
		synchronized (DatabaseHelper.class) {
		if (usageCounter.decrementAndGet() == 0) {
			super.close();

			categoryDao = null;
			moduleDao = null;
			userDao = null;
			moduleHistoryDao = null;
			messageDao = null;

			helper = null;
		}
		}
	}

	/**
	 * Returns the Database Access Object (DAO) for CategoryInfo. It will create it or just give the cached value.
	 */
	public Dao<CategoryInfo, String> getCategoryDao() {
		// DAO getters create and cache the DAO on first use. On SQLException the error is only
		// printed and null is returned, so callers can receive null.
		if (categoryDao == null) {
			try {
				categoryDao = getDao(CategoryInfo.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return categoryDao;
	}

	/**
	 * Returns the Database Access Object (DAO) for ModuleInfo. It will create it or just give the cached value.
	 */
	public Dao<ModuleInfo, Integer> getModuleDao() {
		if (moduleDao == null) {
			try {
				moduleDao = getDao(ModuleInfo.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return moduleDao;
	}

	public Dao<UserInfo, String> getUserDao() {
		if (userDao == null) {
			try {
				userDao = getDao(UserInfo.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return userDao;
	}

	public Dao<ModuleHistoryInfo, Integer> getModuleHistoryDao(){
		if(moduleHistoryDao == null) {
			try {
				moduleHistoryDao = getDao(ModuleHistoryInfo.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return moduleHistoryDao;
		
	}
	
	public Dao<MessageInfo, Integer> getMessageDao(){
		if(messageDao == null){
			try{
				messageDao = getDao(MessageInfo.class);
			}catch (SQLException e) {
			    e.printStackTrace();
			}
		}
		return messageDao;
	}
}
