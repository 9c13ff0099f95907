/*
 * Owns the connect_out.db SQLite file through ORMLite: getHelper hands out one shared helper, the
 * get*Dao methods cache one Dao per entity class, and close releases everything once the usage
 * count drops to zero. Fresh installs get only the CourseInfo and CourseEntityInfo tables;
 * onUpgrade drops the lesson tables and rebuilds the course tables when moving from older schema
 * versions.
 */
package com.veldevia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.branoro.common.log.FxLog;
import com.veldevia.model.CourseEntityInfo;
import com.veldevia.model.CourseInfo;
import com.veldevia.model.LessonInfo;
import com.veldevia.model.LessonItem;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class OutDatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "connect_out.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions.
	 */
	private static final int DATABASE_VERSION = 6;

	private static OutDatabaseHelper helper = null;

	/**
	 * Counts getHelper calls minus close calls; each getDao call in the DAO classes adds one.
	 */
	private static final AtomicInteger usageCounter = new AtomicInteger(0);

	private Dao<LessonInfo, Integer> lessonDao;
	private Dao<LessonItem, Integer> lessonItemDao;

	private Dao<CourseInfo, Integer> courseDao;
	private Dao<CourseEntityInfo, Integer> courseEntityDao;

	public OutDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized OutDatabaseHelper getHelper(Context context) {
		if (helper == null) {
			// Only the first caller's context is kept; later calls reuse this instance whatever
			// context they pass.
			helper = new OutDatabaseHelper(context);
		}
		usageCounter.incrementAndGet();
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		try {
			FxLog.d(getClass(),"onCreate");
			TableUtils.createTableIfNotExists(connectionSource,
					CourseInfo.class);
			TableUtils.createTableIfNotExists(connectionSource,
					CourseEntityInfo.class);
		} catch (Exception e) {
			FxLog.e("Can't create database:" + e.getMessage());
			// Rethrowing unchecked makes the open fail instead of leaving a database without its
			// tables.
			throw new RuntimeException(e);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			FxLog.i(getClass(), "onUpgrade");
			if (newVersion > oldVersion) {
				// Example: upgrading from version 3 runs both blocks, dropping all four tables and
				// recreating the two course tables; from version 5 only the course tables are
				// rebuilt, and their stored rows are lost.
				if (oldVersion <= 4) {
					// true ignores errors, so a missing table does not abort the upgrade.
					TableUtils.dropTable(connectionSource, LessonItem.class,
							true);
					TableUtils.dropTable(connectionSource, LessonInfo.class,
							true);
				}
				if (oldVersion <= 5) {
					TableUtils.dropTable(connectionSource, CourseInfo.class,
							true);
					TableUtils.dropTable(connectionSource,
							CourseEntityInfo.class, true);
					TableUtils.createTableIfNotExists(connectionSource,
							CourseInfo.class);
					TableUtils.createTableIfNotExists(connectionSource,
							CourseEntityInfo.class);
				}
			}
		} catch (Exception e) {
			FxLog.e("Can't drop databases:" + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	public Dao<LessonInfo, Integer> getLessonDao() {
		if (lessonDao == null) {
			try {
				// On SQLException the field stays null and null is returned; the next call tries
				// again.
				lessonDao = getDao(LessonInfo.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return lessonDao;
	}

	public Dao<LessonItem, Integer> getLessonItemDao() {
		if (lessonItemDao == null) {
			try {
				lessonItemDao = getDao(LessonItem.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return lessonItemDao;
	}

	public Dao<CourseInfo, Integer> getCourseDao() {
		if (courseDao == null) {
			try {
				courseDao = getDao(CourseInfo.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return courseDao;
	}

	public Dao<CourseEntityInfo, Integer> getCourseEntityDao() {
		if (courseEntityDao == null) {
			try {
				courseEntityDao = getDao(CourseEntityInfo.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return courseEntityDao;
	}

	/**
	 * Close the database connections and clear the cached course DAOs. For use with
	 * singleton
	 */
	@Override
	public void close() {
		if (usageCounter.decrementAndGet() == 0) {
			super.close();
			// Nulling the static lets the next getHelper open a new helper.
			helper = null;
			courseDao = null;
			courseEntityDao = null;
		}
	}

}
