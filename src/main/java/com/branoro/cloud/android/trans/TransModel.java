/*
 * Represents one upload or download task as a row of the transfer table, through the generic
 * AbsData column store. Static factories build new tasks from a local file path, an SFileInfo or a
 * TransInfo, filling in the type, status, paths, sizes and a CONFLICT_PATH hash; a cursor
 * constructor loads existing rows. Accessors are synchronized on the instance, so one task can be
 * read and updated from several threads. isReadyToStart gates scheduling on the WAITING status,
 * and BUILDER creates the table and accepts any schema upgrade without SQL.
 */
package com.branoro.cloud.android.trans;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.drasalio.android.utils.SQLUtility;

import com.branoro.cloud.android.AbsData;
import com.branoro.cloud.android.DrasalioProvider;
import com.branoro.cloud.android.utils.DatabaseHelper;
import com.branoro.cloud.client.model.SFileInfo;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class TransModel extends AbsData {
    /**
     * Values of the TASK_TYPE column; TASK_UPLOAD_ANALYSE is set for an upload path that is not a
     * regular file.
     */
    public static final int TASK_UPLOAD = 0;
    public static final int TASK_DOWNLOAD = 1;
    public static final int TASK_UPLOAD_ANALYSE = 2;
    public static final int TASK_DOWNLOAD_ANALYSE = 3;

    public static final String TASK_TYPE = "task_type";

    public static final String STATUS = "status";
    public static final String FAIL_REASON = "fail_reason";
    public static final String SPEED = "speed";
    public static final String CONFLICT_PATH = "conflict_path";
    public static final String IDENTIFY_ID = "identify_id";
    public static final String IS_RUNNING = "is_running";
    public static final String GID = "gid";
    public static final String FID = "fid";
    public static final String PARENT = "parent";
    public static final String FILE_NAME = "file_name";
    public static final String LOCAL_PATH = "local_path";
    public static final String SIZE = "size";
    public static final String CURSIZE = "cursize";
    public static final String FINISHED_TIME = "finished_time";

    public static final boolean SHOW = true;
    public static final boolean HIDE = false;

    /**
     * Thread that runs this task, which TransHandler uses to pause or remove it; nothing in this
     * class assigns it.
     */
    TransThread mTransThread;
    /**
     * Values of the STATUS column. Only STATUS_WAITING makes isReadyToStart return true.
     */
    public static final int STATUS_RUNNING = 1400;
    public static final int STATUS_PAUSED = 1401;
    public static final int STATUS_WAITING = 1402;
    public static final int STATUS_FAILED = 1403;
    public static final int STATUS_CAN_NOT_RESUME = 1404;
    public static final int STATUS_SUCCEED = 1405;
    public static final int STATUS_DELETED = 1406;

    public static final String TABLE_NAME = "sc_trans";
    protected static String CONTENT_NAME = "trans";
    public static final String TEMP_PATH = "temp_path";
    public static final String ACCOUNT = "account";
    public static final String DIRECT_TASK = "direct_task";
    public static final String OVER_WRITE = "over_write";
    public static final String IS_SHOW = "is_show";

    /**
     * Values of FAIL_REASON; the constructors here set only FAIL_TOO_LARGE and FAIL_TOO_SMALL.
     */
    public static final int FAIL_TOO_LARGE = 1601;

    public static final int FAIL_TOO_SMALL = 1602;

    public static final int FAIL_NET_TIME_OUT = 1604;
    public static final int FAIL_SPACE_OVER = 1605;

    public static final int FAIL_ERROR = 1600;

    public static final int FAIL_DATA_CORRUPTED = 1606;

    public static final int FAIL_NEED_REQUEST = 1607;
    public static final int FAIL_WRITE_NOT_PERMITED = 1608;
    public static final int FAIL_FILE_LOCKED = 1609;
    public static final int FAIL_FILE_ALREADY_EXSIT = 1610;

    /**
     * Typed column sets passed to AbsData with keepOnlyMyColumns true. _id is in the integer set,
     * and TransHandler reads it through getInt("_id") as the task key.
     */
    private static final Set<String> COLUMNS_INT = new HashSet<String>();
    private static final Set<String> COLUMNS_STR = new HashSet<String>();

    private static final Set<String> COLUMNS_LONG = new HashSet<String>();
    private static final Set<String> COLUMNS_BOOL = new HashSet<String>();
    static {
        COLUMNS_BOOL.add(DIRECT_TASK);
        COLUMNS_BOOL.add(IS_RUNNING);
        COLUMNS_BOOL.add(IS_SHOW);

        COLUMNS_INT.add("_id");
        COLUMNS_STR.add(ACCOUNT);

        COLUMNS_LONG.add(FID);
        COLUMNS_LONG.add(GID);
        COLUMNS_LONG.add(PARENT);
        COLUMNS_STR.add(FILE_NAME);
        COLUMNS_STR.add(LOCAL_PATH);
        COLUMNS_STR.add(TEMP_PATH);
        COLUMNS_BOOL.add(OVER_WRITE);
        COLUMNS_LONG.add(SIZE);
        COLUMNS_LONG.add(CURSIZE);
        COLUMNS_LONG.add(FINISHED_TIME);

        COLUMNS_INT.add(TASK_TYPE);
        COLUMNS_INT.add(STATUS);
        COLUMNS_INT.add(FAIL_REASON);
        COLUMNS_INT.add(SPEED);
        COLUMNS_INT.add(CONFLICT_PATH);
        COLUMNS_INT.add(IDENTIFY_ID);
    }
    private static Uri sContentUri = null;

    /**
     * Upload task. A regular file gets TASK_UPLOAD and its length as SIZE; anything else, such as
     * a directory or a missing path, gets TASK_UPLOAD_ANALYSE and WAITING with no SIZE.
     */
    private TransModel(String account, long gid, long parent, String filePath, long N_MAXSIZE,
                       boolean over_write, boolean is_show) {
        super(true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        File file = new File(filePath);
        if (file.isFile()) {
            this.setInt(TASK_TYPE, TASK_UPLOAD);
            this.setLong(SIZE, file.length());
            // The size check happens once, here. With N_MAXSIZE 5,000, a 6,000-byte file becomes
            // CAN_NOT_RESUME with FAIL_TOO_LARGE, a 0-byte file becomes CAN_NOT_RESUME with
            // FAIL_TOO_SMALL, and a 3,000-byte file becomes WAITING. CAN_NOT_RESUME is not
            // WAITING, so those tasks never start.
            if (file.length() > N_MAXSIZE) {
                this.setInt(STATUS, STATUS_CAN_NOT_RESUME);
                this.setInt(FAIL_REASON, FAIL_TOO_LARGE);
            } else if (file.length() == 0) {
                this.setInt(STATUS, STATUS_CAN_NOT_RESUME);
                this.setInt(FAIL_REASON, FAIL_TOO_SMALL);
            } else {
                this.setInt(STATUS, STATUS_WAITING);
            }
        } else {
            this.setInt(TASK_TYPE, TASK_UPLOAD_ANALYSE);
            this.setInt(STATUS, STATUS_WAITING);
        }
        this.setString(ACCOUNT, account);
        this.setLong(GID, gid);
        this.setLong(PARENT, parent);
        this.setString(FILE_NAME, file.getName());
        this.setString(LOCAL_PATH, file.getAbsolutePath());
        this.setBoolean(OVER_WRITE, over_write);
        this.setBoolean(IS_SHOW, is_show);
        // Conflict key is the hashCode of "upload|" + parent + "|" + name + "|" + path; for
        // example, parent 7 and /sdcard/a.txt give "upload|7|a.txt|/sdcard/a.txt". Equal strings
        // give equal keys, but different strings can share one.
        this.setInt(CONFLICT_PATH, ("upload|" + parent + "|" + file.getName() + "|" + filePath).hashCode());
    }

    /**
     * Download built from an SFileInfo. For a directory the body is skipped, so no fields are set
     * here.
     */
    private TransModel(boolean direct_task, SFileInfo item, String local_path, String account) {
        super(true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        if (!item.isDir()) {
            this.setInt(TASK_TYPE, TASK_DOWNLOAD);
            this.setLong(FID, item.fid);
            this.setLong(GID, item.gid);
            this.setLong(PARENT, item.parent);
            this.setLong(SIZE, item.size);
            this.setString(FILE_NAME, item.name);
            this.setInt(STATUS, STATUS_WAITING);
            this.setString(LOCAL_PATH, local_path);
            // Partial data goes to LOCAL_PATH/fid, for example /sdcard/dl/42 for fid 42;
            // removeTaskByID deletes this file when a queued download is cancelled.
            this.setString(TEMP_PATH, local_path + "/" + item.fid);
            this.setString(ACCOUNT, account);
            this.setBoolean(DIRECT_TASK, direct_task);
            // This key uses only the local path, unlike the TransInfo variant, which adds the fid.
            this.setInt(CONFLICT_PATH, ("download|" + local_path).hashCode());
        }
    }

    /**
     * Download built from a TransInfo. The folder flag is not checked, and PARENT and SIZE are
     * left unset.
     */
    private TransModel(boolean direct_task, TransInfo item, String local_path, String account) {
        super(true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        long gid = item.mFileGid;
        long fid = item.mFileId;
            this.setInt(TASK_TYPE, TASK_DOWNLOAD);
            this.setLong(GID, gid);
            this.setLong(FID, fid);
            this.setString(FILE_NAME, item.mFileName);
            this.setInt(STATUS, STATUS_WAITING);
            this.setString(LOCAL_PATH, local_path);
            this.setString(TEMP_PATH, local_path + "/" + item.mFileId);
            this.setString(ACCOUNT, account);
            this.setBoolean(DIRECT_TASK, direct_task);
            // The key text is "download|" + fid + "|" + local path, for example
            // "download|42|/sdcard/dl".
            this.setInt(CONFLICT_PATH, ("download|" + fid + "|" + local_path).hashCode());
    }
    public static TransModel generateDownloadTransItem(boolean direct_task, TransInfo item,
                                                       String local_path, String account) {
        return new TransModel(direct_task, item, local_path, account);
    }

    public static TransModel generateDownloadTransItemTransItem(boolean direct_task, SFileInfo item,
                                                                String local_path, String account) {
        return new TransModel(direct_task, item, local_path, account);
    }

    public static TransModel generateUploadTransItem(String account, long gid, long parent,
                                                     String file_path, long N_maxsize, boolean over_write, boolean is_shown) {
        return new TransModel(account, gid, parent, file_path, N_maxsize, over_write, is_shown);
    }

    public TransModel(Cursor c) {
        super(c, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    /**
     * These overrides only add synchronized on this instance, which serializes every get, set and
     * commit on one task object between the handler and its transfer thread. setBoolean is public
     * here.
     */
    @Override
    protected synchronized void setString(String key, String value) {
        super.setString(key, value);
    }

    @Override
    public synchronized String getString(String key) {
        return super.getString(key);
    }

    @Override
    protected synchronized void setLong(String key, long value) {
        super.setLong(key, value);
    }

    @Override
    public synchronized long getLong(String key) {
        return super.getLong(key);
    }

    @Override
    protected synchronized void setInt(String key, int value) {
        super.setInt(key, value);

    }

    @Override
    public synchronized int getInt(String key) {
        return super.getInt(key);
    }

    @Override
    public synchronized void setBoolean(String key, Boolean value) {
        super.setBoolean(key, value);
    }

    /**
     * Commit holds the same lock, so no setter runs while the values are written through the
     * ContentResolver.
     */
    @Override
    public synchronized void commitChange(ContentResolver cr) {
        super.commitChange(cr);
    }

    /**
     * Only STATUS_WAITING returns true; every other status, including STATUS_DELETED and unknown
     * values, falls through to default and returns false.
     */
    public boolean isReadyToStart() {
        int status = getInt(TransModel.STATUS);
        switch (status) {
            case TransModel.STATUS_FAILED:
            case TransModel.STATUS_CAN_NOT_RESUME:
            case TransModel.STATUS_PAUSED:
            case TransModel.STATUS_RUNNING:
            case TransModel.STATUS_SUCCEED:
            default:
                return false;
            case TransModel.STATUS_WAITING:
                break;
        }
        return true;
    }

    /**
     * Created on the first call from the provider URI plus CONTENT_NAME, then cached in the static
     * field.
     */
    public static Uri getContentUri() {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(DrasalioProvider.getContentUri(), CONTENT_NAME);
        }
        return sContentUri;
    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }

    static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {
        @Override
        public void createTable(Context context, SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            // Six columns are NOT NULL: LOCAL_PATH, FILE_NAME, TASK_TYPE (default 0), ACCOUNT,
            // CONFLICT_PATH and STATUS. IS_SHOW defaults to 1 and IS_RUNNING to 0.
            sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(LOCAL_PATH).append(" TEXT NOT NULL, ");
            sb.append(FILE_NAME).append(" TEXT NOT NULL, ");
            // LONG and BOOLEAN are not SQLite storage classes; by SQLite's affinity rules both get
            // NUMERIC affinity, which still stores whole numbers as integers.
            sb.append(FID).append(" LONG, ");
            sb.append(GID).append(" LONG, ");
            sb.append(PARENT).append(" LONG, ");
            sb.append(TASK_TYPE).append(" INTEGER NOT NULL DEFAULT 0 , ");
            sb.append(FAIL_REASON).append(" INTEGER, ");
            sb.append(IDENTIFY_ID).append(" INTEGER, ");
            sb.append(SIZE).append(" LONG, ");
            sb.append(CURSIZE).append(" LONG, ");
            sb.append(FINISHED_TIME).append(" LONG, ");
            sb.append(SPEED).append(" INTEGER, ");
            sb.append(TEMP_PATH).append(" TEXT, ");
            sb.append(ACCOUNT).append(" TEXT NOT NULL, ");
            sb.append(DIRECT_TASK).append(" BOOLEAN, ");
            sb.append(OVER_WRITE).append(" BOOLEAN, ");
            sb.append(IS_SHOW).append(" BOOLEAN DEFAULT 1, ");
            sb.append(IS_RUNNING).append(" BOOLEAN DEFAULT 0 , ");
            sb.append(CONFLICT_PATH).append("  INTEGER NOT NULL , ");
            sb.append(STATUS).append(" INTEGER NOT NULL");
            SQLUtility.createTable(db, TABLE_NAME, sb.toString());
        }

        @Override
        public boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Accepts every upgrade without altering the table, and returns false for an equal or
            // lower version.
            if (newVersion <= oldVersion) {
                return false;
            }
            return true;
        }
    };
}
