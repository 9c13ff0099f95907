/*
 * Manages the app's SQLite files: one shared system database plus separate per-user databases, one
 * for each category, named from the encoded jid and category. getUserDatabase builds the file
 * name, then reuses or creates a cached helper that carries that category's create statements,
 * version and drop list, and opens the database readable or writable. deleteUserDatabase closes
 * every cached helper whose file belongs to the jid and deletes that file. getSystemDatabase
 * creates one helper for system.db on first use. User files upgrade step by step, chosen by
 * file-name suffix, while the system file drops and rebuilds its tables.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RySQLiteDatabaseHelper implements RyDatabaseHelper {

    /**
     * Used to build every helper and to delete database files by name.
     */
    private Context context;

    /**
     * Stays null until the first getSystemDatabase call and is reused after that.
     */
    private RySystemSQLiteHelper systemSQLiteHelper;

    /**
     * Keyed by the full file name, for example "alice%40host_message.db", so each file has exactly
     * one helper. Only getUserDatabase adds entries.
     */
    private Map<String, RyUserSQLiteHelper> userHelperMap = new HashMap<String, RyUserSQLiteHelper>();

    /**
     * Opens the fixed file system.db at version 8. Any version change wipes its contents.
     */
    private class RySystemSQLiteHelper extends SQLiteOpenHelper {

        public RySystemSQLiteHelper(Context context) {
            super(context, "system.db", null, 8);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when system.db does not exist yet. The UNIQUE constraints allow one media
            // row per (hash, service), one property or vcard row per jid, and one config row per
            // key.
            db.execSQL("create table media (id integer primary key autoincrement, hash VARCHAR, service VARCHAR, local VARCHAR, state SMALLINT, UNIQUE (hash, service));");
            db.execSQL("create table property (id integer primary key autoincrement, jid VARCHAR, name VARCHAR, type INTEGER, image VARCHAR, phone VARCHAR, mobile VARCHAR, sip VARCHAR, position VARCHAR, jid_group VARCHAR, email VARCHAR, UNIQUE (jid));");
            db.execSQL("create table vcard (id integer primary key autoincrement, jid VARCHAR, normal VARCHAR, org VARCHAR, UNIQUE (jid));");
            db.execSQL("create table config (id integer primary key autoincrement, key VARCHAR, value VARCHAR, UNIQUE (key));");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every version change drops all four tables and recreates them through onCreate, so
            // no cached media, property, vcard or config rows survive an upgrade.
            db.execSQL("DROP TABLE IF EXISTS media");
            db.execSQL("DROP TABLE IF EXISTS property");
            db.execSQL("DROP TABLE IF EXISTS vcard");
            db.execSQL("DROP TABLE IF EXISTS config");
            onCreate(db);
        }

    }

    /**
     * One helper class serves every user category. The create statements, drop statements and
     * version come from the get*(Type) methods below.
     */
    private class RyUserSQLiteHelper extends SQLiteOpenHelper {

        private String databaseName;

        private String[] sqlCreate;

        private String[] sqlDrop;

        public RyUserSQLiteHelper(Context context, String databaseName, int version, String[] sqlCreate,
                String[] sqlDrop) {
            super(context, databaseName, null, version);
            this.sqlCreate = sqlCreate;
            this.sqlDrop = sqlDrop;
            this.databaseName = databaseName;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs the statements in array order. A new file gets the full current schema, so the
            // onUpgrade steps only run for files created at an older version.
            for (String sql : sqlCreate) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // The branch is picked by file-name suffix, and each step tests oldVersion, so the
            // steps add up. For example, an other.db at version 25 skips invite_handle (<=24) and
            // runs servertime, recent_mc_channles, the application rebuild and the session column
            // step. A dictionary.db file matches no suffix, so its upgrade runs no statements.
            if (databaseName.endsWith("other.db")) {//other table
                Log.d("INFO", String.valueOf(oldVersion) + databaseName);
                if (oldVersion <= 24) {
                    db.execSQL("create table invite_handle (id integer primary key autoincrement, jid VARCHAR, handle SMALLINT, state SMALLINT, UNIQUE (jid));");
                }
                if (oldVersion <= 25) {
                    db.execSQL("create table servertime (id integer primary key autoincrement, jid VARCHAR, stamp TIMESTAMP, type VARCHAR, UNIQUE (jid, type));");
                }
                if (oldVersion <= 26) {
                    db.execSQL("create table recent_mc_channles(id integer primary key autoincrement, channelId text, name text, note text, tags text, last timestamp, UNIQUE(channelId));");
                }
                if (oldVersion <= 29) {
                    // Dropping and recreating application discards its rows whenever the old
                    // version is 29 or lower.
                    db.execSQL("DROP TABLE IF EXISTS application");//重新创建application表
                    db.execSQL("create table application (id integer primary key autoincrement, appid VARCHAR, title VARCHAR, image VARCHAR, url VARCHAR, tags VARCHAR, loadtype SMALLINT, type SMALLINT, downloadurl VARCHAR,extra VARCHAR,location_type SMALLINT,badge VARCHAR);");
                }
                if (oldVersion < 31) {
                    Log.d("INFO",(oldVersion) + " Fuck db");
                    // SQLite raises an error if session already has a source column. Catching that
                    // error lets onUpgrade return, so the new version is still recorded.
                    try {
                        db.execSQL("ALTER TABLE session ADD COLUMN source VARCHAR;");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (databaseName.endsWith("organization.db")) {//orgnize table
                Log.d("INFO", String.valueOf(oldVersion) + databaseName);
                // Organization rows are discarded and the table is rebuilt with the full column
                // set. Version 26 is the current organization version, so only files at 25 or
                // lower run this step.
                if (oldVersion <= 25) {
                    db.execSQL("DROP TABLE IF EXISTS organization");
                    db.execSQL("create table organization (id integer primary key autoincrement, parent VARCHAR, jid VARCHAR, groupid VARCHAR, name VARCHAR, type SMALLINT, sex SMALLINT, py VARCHAR, pyinitials VARCHAR, sip VARCHAR, phone VARCHAR, mobile VARCHAR, weight INTEGER, position VARCHAR, email VARCHAR, number VARCHAR);");
                }
            }


            if(databaseName.endsWith("message.db")){//message
                Log.d("INFO", String.valueOf(oldVersion) + databaseName);
                // A message.db at version 28 gets the three dynamic tables and coworker_remind. A
                // file at 29 gets only coworker_remind. A file at 30 runs nothing before moving to
                // 31.
                if (oldVersion < 29) {
                    db.execSQL("create table dynamic (id integer primary key autoincrement, dynamic_id VARCHAR, text VARCHAR, pictures VARCHAR, remind VARCHAR, location VARCHAR, timestamp TIMESTAMP, owner VARCHAR);");
                    db.execSQL("create table dynamic_comment (id integer primary key autoincrement, com_id VARCHAR, from_ VARCHAR, text VARCHAR, target VARCHAR, timestamp TIMESTAMP, dynamic_id VARCHAR);");
                    db.execSQL("create table dynamic_praise (id integer primary key autoincrement, jid VARCHAR, timestamp TIMESTAMP, dynamic_id VARCHAR);");
                }
                if (oldVersion < 30) {
                    db.execSQL("create table coworker_remind (id integer primary key autoincrement, remind_from VARCHAR, remind_dynamic_id VARCHAR, remind_com_id VARCHAR, remind_type VARCHAR, remind_stamp TIMESTAMP, remind_read SMALLINT);");
                }
            }

        }

    }

    public RySQLiteDatabaseHelper(Context context) {
        this.context = context;
    }

    /**
     * The create statements must match the result of the onUpgrade steps, so that new files and
     * upgraded files end up with the same tables. other and any unlisted type share the same
     * schema.
     */
    private String[] getSQLCreate(Type type) {
        switch (type) {
            case message:
                return new String[] {
                        "create table message (id integer primary key autoincrement, packet VARCHAR, jid VARCHAR, resource VARCHAR, send SMALLINT, subject VARCHAR, stamp TIMESTAMP, body VARCHAR, type SMALLINT, read SMALLINT, device VARCHAR, match_resource VARCHAR, extra VARCHAR, text VARCHAR, state SMALLINT);",
                        "create table notice (id integer primary key autoincrement, packet VARCHAR, jid VARCHAR, send SMALLINT, subject VARCHAR, stamp TIMESTAMP, body VARCHAR, read SMALLINT, receipt SMALLINT);",
                        "create table dynamic (id integer primary key autoincrement, dynamic_id VARCHAR, text VARCHAR, pictures VARCHAR, remind VARCHAR, location VARCHAR, timestamp TIMESTAMP, owner VARCHAR);",
                        "create table dynamic_comment (id integer primary key autoincrement, com_id VARCHAR, from_ VARCHAR, text VARCHAR, target VARCHAR, timestamp TIMESTAMP, dynamic_id VARCHAR);",
                        "create table dynamic_praise (id integer primary key autoincrement, jid VARCHAR, timestamp TIMESTAMP, dynamic_id VARCHAR);",
                        "create table coworker_remind (id integer primary key autoincrement, remind_from VARCHAR, remind_dynamic_id VARCHAR, remind_com_id VARCHAR, remind_type VARCHAR, remind_stamp TIMESTAMP, remind_read SMALLINT);"};

            case organization:
                return new String[] {
                        "create table organization (id integer primary key autoincrement, parent VARCHAR, jid VARCHAR, groupid VARCHAR, name VARCHAR, type SMALLINT, sex SMALLINT, py VARCHAR, pyinitials VARCHAR, sip VARCHAR, phone VARCHAR, mobile VARCHAR, weight INTEGER, position VARCHAR, email VARCHAR, number VARCHAR);" };

            case dictionary:
                // The dictionary is an FTS3 full-text virtual table rather than a plain table.
                return new String[] { "CREATE VIRTUAL TABLE dictionary USING fts3(type SMALLINT, sub_type SMALLINT, keyword VARCHAR, tokens VARCHAR, content VARCHAR);" };

            case other:
            default:
                return new String[] {
                        "create table session (id integer primary key autoincrement, jid VARCHAR, source VARCHAR, last TIMESTAMP, type SMALLINT,UNIQUE (jid, type,source));",
                        "create table invite (id integer primary key autoincrement, jid VARCHAR, extra VARCHAR, message VARCHAR, stamp TIMESTAMP, type SMALLINT, state SMALLINT);",
                        "create table invite_handle (id integer primary key autoincrement, jid VARCHAR, handle SMALLINT, state SMALLINT, UNIQUE (jid));",
                        "create table transfer (id integer primary key autoincrement, jid VARCHAR, send SMALLINT, local VARCHAR, service VARCHAR, session VARCHAR, hash VARCHAR, state SMALLINT, size INTEGER, mime VARCHAR, reason SMALLINT, type SMALLINT, UNIQUE (session));",
                        "create table groupchat (id integer primary key autoincrement, jid VARCHAR, name VARCHAR, UNIQUE (jid));",
                        "create table discussion (id integer primary key autoincrement, jid VARCHAR, subject VARCHAR, UNIQUE (jid));",
                        "create table roster (id integer primary key autoincrement, jid VARCHAR, name VARCHAR, subscription SMALLINT, subscription_status SMALLINT, groups VARCHAR, UNIQUE (jid));",
                        "create table application (id integer primary key autoincrement, appid VARCHAR, title VARCHAR, image VARCHAR, url VARCHAR, tags VARCHAR, loadtype SMALLINT, type SMALLINT, downloadurl VARCHAR,extra VARCHAR,location_type SMALLINT,badge VARCHAR);",
                        "create table config (id integer primary key autoincrement, key VARCHAR, value VARCHAR, UNIQUE (key));",
                        "create table servertime (id integer primary key autoincrement, jid VARCHAR, stamp TIMESTAMP, type VARCHAR, UNIQUE (jid, type));",
                        "create table recent_mc_channles(id integer primary key autoincrement, channelId text, name text, note text, tags text, last timestamp, UNIQUE(channelId));"};

        }
    }

    /**
     * Raising a number here makes existing files of that type call onUpgrade with their old
     * version. That only changes the schema if a matching guarded step exists for the file's
     * suffix.
     */
    private int getDatabaseVersion(Type type) {
        switch (type) {
            case organization:
                return 26;
            case dictionary:
                return 22;
            case message:
            case other:
            default:
                return 31;
        }
    }

    /**
     * The drop lists are handed to each user helper along with the create statements.
     */
    private String[] getSQLDrop(Type type) {
        switch (type) {
            case message:
                return new String[] { "DROP TABLE IF EXISTS message", "DROP TABLE IF EXISTS notice" };

            case organization:
                return new String[] { "DROP TABLE IF EXISTS organization" };

            case dictionary:
                return new String[] { "DROP TABLE IF EXISTS dictionary" };
            case other:
            default:
                return new String[] { "DROP TABLE IF EXISTS session", "DROP TABLE IF EXISTS invite",
                            "DROP TABLE IF EXISTS invite_handle",
                        "DROP TABLE IF EXISTS transfer", "DROP TABLE IF EXISTS groupchat",
                        "DROP TABLE IF EXISTS discussion", "DROP TABLE IF EXISTS roster",
                        "DROP TABLE IF EXISTS application", "DROP TABLE IF EXISTS config", "DROP TABLE IF EXISTS servertime",
                        "drop table if exists recent_mc_channles" };

        }
    }

    /**
     * Returns null for a null or empty jid without touching the cache. The method is synchronized
     * so that concurrent callers share one helper per file instead of creating two.
     */
    @Override
    public synchronized SQLiteDatabase getUserDatabase(String jid, RyDatabaseHelper.Type type, boolean writeable) {
        if (TextUtils.isEmpty(jid)) {
            return null;
        }

        // For example, jid "alice@host" with type message gives "alice%40host_message.db", which
        // is both the cache key and the file name.
        String database = getDatabaseName(jid, type);
        RyUserSQLiteHelper helper = userHelperMap.get(database);
        if (helper == null) {
            helper = new RyUserSQLiteHelper(context, database, getDatabaseVersion(type), getSQLCreate(type),
                    getSQLDrop(type));
            userHelperMap.put(database, helper);
        }
        // Opening the database can create or upgrade the file at this point, through onCreate or
        // onUpgrade.
        return writeable ? helper.getWritableDatabase() : helper.getReadableDatabase();
    }

    @Override
    public synchronized void deleteUserDatabase(String jid) {
        // The loop only reads the map, so walking the live key set is fine here.
        Set<String> databases = userHelperMap.keySet();
        // Uri.encode leaves '_' unencoded, so a jid may itself contain underscores.
        String base = Uri.encode(jid) + "_";
        for (String database : databases) {
            // The check requires no further '_' after the prefix. For jid "a", the prefix is "a_":
            // "a_message.db" matches, but "a_b_message.db" (jid "a_b") does not. Only files
            // already cached in this object are considered.
            if (database.startsWith(base) && database.indexOf('_', base.length()) < 0) {
                RyUserSQLiteHelper helper = userHelperMap.get(database);
                if (helper != null) {
                    // The helper is closed first so that no open connection still holds the file
                    // being deleted.
                    helper.close();
                }
                // the map key is already the full database file name
                context.deleteDatabase(database);
            }
        }
    }

    /**
     * The helper is created on the first call and reused after that.
     */
    @Override
    public SQLiteDatabase getSystemDatabase(boolean writeable) {
        if (systemSQLiteHelper == null) {
            systemSQLiteHelper = new RySystemSQLiteHelper(context);
        }
        return writeable ? systemSQLiteHelper.getWritableDatabase() : systemSQLiteHelper.getReadableDatabase();
    }

    /**
     * The type string is inserted as given after "_", and ".db" is appended.
     */
    public static String getDatabaseName(String jid, String type) {
        return String.format("%s_%s.db", Uri.encode(jid), type);
    }

    /**
     * Produces the suffixes that onUpgrade checks with endsWith. Any unlisted type falls back to
     * "other".
     */
    public String getDatabaseName(String jid, RyDatabaseHelper.Type type) {
        switch (type) {
            case message:
                return getDatabaseName(jid, "message");

            case organization:
                return getDatabaseName(jid, "organization");

            case dictionary:
                return getDatabaseName(jid, "dictionary");

            case other:
                return getDatabaseName(jid, "other");
            default:
                return getDatabaseName(jid, "other");

        }

    }

}
