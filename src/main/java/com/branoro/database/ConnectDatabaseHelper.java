/*
 * Opens and migrates the SQLite file connect.db through ORMLite, and hands out cached DAOs for its
 * nine entity tables. Callers get the one shared instance from getHelper, which counts its users;
 * close really closes the database only when that count falls back to zero, so each getHelper
 * needs exactly one matching close. onCreate builds the tables on a fresh install. onUpgrade
 * applies cumulative steps keyed on the old schema version, then writes that old version into a
 * shared preference. Each DAO getter creates its Dao on first use and returns null if creation
 * fails.
 */
package com.branoro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.branoro.ConnectApplication_;
import com.branoro.bean.RyConfigBean_;
import com.branoro.common.log.FxLog;
import com.branoro.model.ConferenceInfo;
import com.branoro.model.ServiceMenuLocalInfo;
import com.branoro.model.ServiceMessageInfo;
import com.branoro.model.ServiceNoInfo;
import com.branoro.model.ServiceRichTextInfo;
import com.branoro.model.ServiceSubscribeInfo;
import com.branoro.model.SessionInfo;
import com.branoro.model.SupplierOrgInfo;
import com.branoro.model.SupplierUserInfo;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectDatabaseHelper extends OrmLiteSqliteOpenHelper {

  // name of the database file for your application -- change to something
  // appropriate for your app
  private static final String DATABASE_NAME = "connect.db";
  // any time you make changes to your database objects, you may have to
  // increase the database version
  private static final int DATABASE_VERSION = 10;

  /**
   * Per-table DAO caches. Each stays null until its getter first succeeds.
   */
  private Dao<ServiceNoInfo, Integer> serviceNoDao = null;
  private Dao<SessionInfo, Integer> sessionDao = null;
  private Dao<ServiceSubscribeInfo, Integer> serviceSubscribeDao = null;
  private Dao<ServiceMessageInfo, Integer> serviceMessageDao = null;
  private Dao<ServiceRichTextInfo, Integer> serviceRichTextDao = null;
  private Dao<ServiceMenuLocalInfo, String> serviceMenuLocalDao = null;
  private Dao<SupplierOrgInfo, Integer> supplierOrgDao = null;
  private Dao<SupplierUserInfo, Integer> supplierUserDao = null;
  private Dao<ConferenceInfo, Integer> conferenceDao = null;

  /**
   * Static count of getHelper calls not yet balanced by close. For example, two getHelper calls
   * followed by one close leave it at 1, so the database stays open.
   */
  private static final AtomicInteger usageCounter = new AtomicInteger(0);
  /**
   * The shared instance returned by getHelper. Setting it back to null in close lets the next
   * getHelper build a new one.
   */
  private static ConnectDatabaseHelper helper = null;

  public ConnectDatabaseHelper(Context context) {
    // A null cursor factory makes SQLite use its default cursors.
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Get the helper, possibly constructing it if necessary. For each call to this method, there should be 1 and only 1 call to {@link
   * #close()}.
   */
  public static synchronized ConnectDatabaseHelper getHelper(Context context) {
    // Synchronized on the class so two threads cannot each build a helper. Only the context from
    // the constructing call is kept; contexts passed on later calls are ignored.
    if (helper == null) {
      helper = new ConnectDatabaseHelper(context);
    }
    // Incremented on every call, the first one included, so the count always equals calls minus
    // closes.
    usageCounter.incrementAndGet();
    return helper;
  }

  /**
   * This is called when the database is first created. Usually you should call createTable statements here to create the tables that will
   * store your data.
   */
  @Override
  public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
    try {
      FxLog.d(getClass(), "onCreate");
      // createTableIfNotExists leaves an existing table alone instead of failing on it.
      TableUtils.createTableIfNotExists(connectionSource, ServiceNoInfo.class);
      TableUtils.createTableIfNotExists(connectionSource, SessionInfo.class);
      TableUtils.createTableIfNotExists(connectionSource, ServiceSubscribeInfo.class);
      TableUtils.createTableIfNotExists(connectionSource, ServiceMessageInfo.class);
      TableUtils.createTableIfNotExists(connectionSource, ServiceRichTextInfo.class);
      TableUtils.createTableIfNotExists(connectionSource, ServiceMenuLocalInfo.class);
      TableUtils.createTableIfNotExists(connectionSource, SupplierOrgInfo.class);
      TableUtils.createTableIfNotExists(connectionSource, SupplierUserInfo.class);
      TableUtils.createTableIfNotExists(connectionSource, ConferenceInfo.class);
    } catch (Exception e) {
      FxLog.e("Can't create database:" + e.getMessage());
      // Throwing makes the open fail. SQLiteOpenHelper runs onCreate inside a transaction, so
      // tables created before the failure are rolled back and no version is stamped.
      throw new RuntimeException(e);
    }
  }

  /**
   * This is called when your application is upgraded and it has a higher version number. This allows you to adjust the various data to match
   * the new version number.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    try {
      FxLog.i(getClass(), "onUpgrade");
      // The steps are cumulative: each block runs when oldVersion is at or below its threshold.
      // Upgrading from 3, for example, runs the 3, 4, 6, 7 and 8 blocks in that order and skips
      // the first and last.
      if (newVersion > oldVersion) {
        if (oldVersion <= 2) {
          // 会话表增加这个字段用于记录消息id
          String sql = String.format("ALTER TABLE '%s' ADD COLUMN %s INTEGER;", "SessionTable", "messageId");
          getSessionDao().executeRawNoArgs(sql);
        }

        if (oldVersion <= 3) {
          // 会话表增加这个字段用于记录额外属性
          String sql = String.format("ALTER TABLE '%s' ADD COLUMN %s TEXT;", "SessionTable", "extra");
          getSessionDao().executeRawNoArgs(sql);
        }

        if (oldVersion <= 4) {
          // 富文本表增加这个字段用于记录分享范围
          String sql = String.format("ALTER TABLE '%s' ADD COLUMN %s INTEGER DEFAULT 0;", "ServiceRichTextTable", "shareRange");
          // The session DAO serves here only to run raw SQL; the target table is
          // ServiceRichTextTable, named in the SQL string.
          getSessionDao().executeRawNoArgs(sql);
        }

        if (oldVersion <= 6) {
          // The true flag ignores errors if a table is absent. Both supplier tables are rebuilt
          // from the current entity classes, so any rows they held are lost.
          TableUtils.dropTable(connectionSource, SupplierOrgInfo.class, true);
          TableUtils.dropTable(connectionSource, SupplierUserInfo.class, true);

          TableUtils.createTableIfNotExists(connectionSource, SupplierOrgInfo.class);
          TableUtils.createTableIfNotExists(connectionSource, SupplierUserInfo.class);
        }

        if (oldVersion <= 7) {
          // Installs at version 7 or below have no conference table. createTableIfNotExists keeps
          // this step harmless if the table exists anyway.
          TableUtils.createTableIfNotExists(connectionSource, ConferenceInfo.class);
        }
        if (oldVersion <= 8) {
          // Every new column gets DEFAULT 0, so existing subscription rows read 0 rather than
          // NULL.
          String sql = String.format("ALTER TABLE '%s' ADD COLUMN %s INTEGER DEFAULT 0;", "ServiceSubscribeTable", "result_Size");
          getServiceSubscribeDao().executeRawNoArgs(sql);

          sql = String.format("ALTER TABLE '%s' ADD COLUMN %s SMALLINT DEFAULT 0;", "ServiceSubscribeTable", "is_New_Phone");
          getServiceSubscribeDao().executeRawNoArgs(sql);

          sql = String.format("ALTER TABLE '%s' ADD COLUMN %s INTEGER DEFAULT 0;", "ServiceSubscribeTable", "old_Last_Id");
          getServiceSubscribeDao().executeRawNoArgs(sql);
        }

        // This is an equality test, unlike the blocks above, so it runs only when upgrading from
        // exactly 9. SQLite matches column names without regard to case, so is_new_phone in the
        // UPDATE hits the is_New_Phone column added in the previous block.
        if (oldVersion == 9) {
          // 清除服务号消息数据并重置订阅记录
          TableUtils.clearTable(connectionSource, ServiceMessageInfo.class);
          TableUtils.clearTable(connectionSource, ServiceRichTextInfo.class);

          String sql = "UPDATE ServiceSubscribeTable SET is_new_phone = 0,old_last_id = 0,result_size = 0;";
          getServiceSubscribeDao().executeRawNoArgs(sql);

          // Putting a null set removes that preference key entirely.
          RyConfigBean_.getInstance_(ConnectApplication_.getInstance()).getConfiguration().edit().putStringSet("sys_problem_service_has_loaded_set", null).apply();
        }

        // 记录数据库版本
        RyConfigBean_.getInstance_(ConnectApplication_.getInstance()).getConfiguration().edit().putInt("sys_connect_db_version", oldVersion).apply();
      }
    } catch (Exception e) {
      // Throwing rolls back the upgrade transaction, so the stored schema version stays at
      // oldVersion and the next open retries the whole upgrade.
      FxLog.e("Can't drop databases:" + e.getMessage());
      throw new RuntimeException(e);
    }
  }

  /**
   * Close the database connections and clear any cached DAOs. If your app has multithreading, then this database helper object will be a
   * singleton and you should therefore probably just never call this. For each call to {@link #getHelper(Context)} there should 1 and only
   * 1 related call to this method
   */
  @Override
  public void close() {
    // Only the close that brings the count to zero closes the connection. After three getHelper
    // calls, the first two closes just return.
    if (usageCounter.decrementAndGet() == 0) {
      super.close();

      // These cached DAOs were built on the connection source being closed, so they are cleared;
      // the getters rebuild them on a new helper.
      serviceNoDao = null;
      sessionDao = null;
      serviceSubscribeDao = null;
      serviceMessageDao = null;
      serviceRichTextDao = null;
      serviceMenuLocalDao = null;
      supplierOrgDao = null;
      supplierUserDao = null;

      // With helper back to null and the counter at 0, the next getHelper starts a fresh instance
      // at a count of 1.
      helper = null;
    }
  }

  /**
   * All the DAO getters follow one pattern: build the Dao lazily with getDao and cache it in its
   * field. On SQLException they only print the stack trace and return null, and the next call
   * tries again. onUpgrade also uses this one to run raw ALTER statements.
   */
  public Dao<SessionInfo, Integer> getSessionDao() {
    if (sessionDao == null) {
      try {
        sessionDao = getDao(SessionInfo.class);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    return sessionDao;
  }

  /**
   * onUpgrade uses this to run raw ALTER and UPDATE statements on ServiceSubscribeTable.
   */
  public Dao<ServiceSubscribeInfo, Integer> getServiceSubscribeDao() {
    if (serviceSubscribeDao == null) {
      try {
        serviceSubscribeDao = getDao(ServiceSubscribeInfo.class);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    return serviceSubscribeDao;
  }

  public Dao<ServiceMessageInfo, Integer> getServiceMessageDao() {
    if (serviceMessageDao == null) {
      try {
        serviceMessageDao = getDao(ServiceMessageInfo.class);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    return serviceMessageDao;
  }

  public Dao<ServiceRichTextInfo, Integer> getServiceRichTextDao() {
    if (serviceRichTextDao == null) {
      try {
        serviceRichTextDao = getDao(ServiceRichTextInfo.class);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    return serviceRichTextDao;
  }

  public Dao<ServiceMenuLocalInfo, String> getServiceMenuLocalDao() {
    if (serviceMenuLocalDao == null) {
      try {
        serviceMenuLocalDao = getDao(ServiceMenuLocalInfo.class);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    return serviceMenuLocalDao;
  }

  public Dao<ServiceNoInfo, Integer> getServiceNoDao() {
    if (serviceNoDao == null) {
      try {
        serviceNoDao = getDao(ServiceNoInfo.class);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    return serviceNoDao;
  }

  public Dao<SupplierOrgInfo, Integer> getSupplierOrgDao() {
    if (supplierOrgDao == null) {
      try {
        supplierOrgDao = getDao(SupplierOrgInfo.class);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    return supplierOrgDao;
  }

  public Dao<SupplierUserInfo, Integer> getSupplierUserDao() {
    if (supplierUserDao == null) {
      try {
        supplierUserDao = getDao(SupplierUserInfo.class);
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
    return supplierUserDao;
  }

  /**
   * ConferenceDao.getDao reaches the conference table through this getter.
   */
  public Dao<ConferenceInfo, Integer> getConferenceDao(){
    if (conferenceDao==null){
      try {
        conferenceDao=getDao(ConferenceInfo.class);
      }catch(SQLException e){
        e.printStackTrace();
      }

    }
    return conferenceDao;
  }
}
