/*
 * Describes one row of the local sc_file table, which mirrors a remote file or folder entry, and
 * builds the content URIs used to query that table and to notify observers. Values are kept
 * through the AbsData base class, which is handed the four column-type sets declared below.
 * Instances come either from a database cursor or from a remote SFileInfo, and update refreshes an
 * existing one from a newer remote entry. The static BUILDER supplies the CREATE statement, in
 * which fid is unique, so each remote item maps to at most one row.
 */
package com.branoro.cloud.android.filesync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.drasalio.android.utils.SQLUtility;

import com.branoro.cloud.android.AbsData;
import com.branoro.cloud.android.DrasalioProvider;
import com.branoro.cloud.android.utils.DatabaseHelper;
import com.branoro.cloud.client.model.SFileInfo;

import java.util.HashSet;

/**
 * 存文件相关的数据库内容
 * <p/>
 */
public class FileModel extends AbsData {

    //表名
    static final String TABLE_NAME = "sc_file";
    //字段名
    public final static String NAME = "name";
    public static final String GID = "gid";
    public static final String FID = "fid";
    public static final String ATTR = "attr";
    public static final String SIZE = "size";
    public static final String MTIME = "mtime";
    public static final String RIGHT = "right";
    public static final String CTIME = "ctime";
    public static final String CREATOR = "creator";
    public static final String VERSION = "version";

    public static final String PARENT = "parent";
    public static final int MAX_DEPTH = 127;

    // Don't change this!
    protected final static HashSet<String> COLUMNS_INT = new HashSet<String>();
    protected final static HashSet<String> COLUMNS_LONG = new HashSet<String>();
    protected final static HashSet<String> COLUMNS_STR = new HashSet<String>();
    protected final static HashSet<String> COLUMNS_BOOL = new HashSet<String>();

    static {
        COLUMNS_INT.add(_ID);

        COLUMNS_LONG.add(GID);
        COLUMNS_LONG.add(FID);
        COLUMNS_LONG.add(PARENT);

        COLUMNS_INT.add(ATTR);

        COLUMNS_STR.add(NAME);

        COLUMNS_LONG.add(SIZE);
        COLUMNS_LONG.add(CTIME);
        COLUMNS_LONG.add(MTIME);

        COLUMNS_INT.add(RIGHT);
        COLUMNS_LONG.add(CREATOR);
        COLUMNS_LONG.add(VERSION);

    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }

    /**
     * 本地文件管理器的Uri
     */
    private static Uri sContentUri = null;
    /**
     * parent文件夹下的 文件管理器UI
     */
    public static final String CONTENT_PARENT = "parent";
    private static Uri sFidUri = null;

    /**
     * 计算出来的 结果 文件管理器的UI
     */
    public static final String CONTENT_VFILE = "v_file";
    private static Uri sVFileUri = null;

    /**
     * Built on the first call by appending CONTENT_NAME to the provider's base URI, then reused on
     * later calls.
     */
    public static Uri getContentUri() {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(DrasalioProvider.getContentUri(), CONTENT_NAME);
        }
        return sContentUri;
    }

    public static final String CONTENT_NAME = "file";
    /**
     * FileSyncHelper calls this once per row while walking its cursor, so the model reflects
     * whatever row the cursor is on at that moment.
     */
    public FileModel(Cursor cr) {
        super(cr, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    /**
     * Builds a new model from a remote entry by setting each mirrored column. _ID is left unset,
     * so the row only gets an id when the AUTOINCREMENT key is assigned on insert.
     */
    public FileModel(ContentResolver cr, SFileInfo file) {
        super(COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        setLong(GID, file.gid);
        setLong(FID, file.fid);
        setLong(PARENT, file.parent);
        setString(NAME, file.name);
        setInt(ATTR, file.attr);
        setLong(SIZE, file.size);
        setLong(CTIME, file.ctime);
        setLong(MTIME, file.mtime);
        setInt(RIGHT, file.right);
        setLong(CREATOR, file.creator);
        setLong(VERSION, file.version);
    }

    public long getGid() {
        return getLong(GID);
    }

    public long getFid() {
        return getLong(FID);
    }

    public long getParent() {
        return getLong(PARENT);
    }

    public int getRight() {
        return getInt(RIGHT);
    }

    public long getSize() {
        return getLong(SIZE);
    }

    public long getMTime() {
        return getLong(MTIME);
    }

    public String getName() {
        return getString(NAME);
    }

    public int getAttr() {
        return getInt(ATTR);
    }

    /**
     * Overwrites every mirrored column with the remote values. FileSyncHelper then checks
     * needCommitChange and queues an update only when it reports true.
     */
    public void update(SFileInfo file) {
        setLong(FID, file.fid);
        setLong(GID, file.gid);
        setLong(PARENT, file.parent);
        setString(NAME, file.name);
        setInt(ATTR, file.attr);
        setLong(SIZE, file.size);
        setLong(CTIME, file.ctime);
        setLong(MTIME, file.mtime);
        setInt(RIGHT, file.right);
        setLong(CREATOR, file.creator);
        setLong(VERSION, file.version);
    }

    /**
     * Built on the first call from CONTENT_PARENT under the provider's base URI, then reused on
     * later calls.
     */
    public static Uri getFidUri() {
        if (sFidUri == null) {
            sFidUri = Uri.withAppendedPath(DrasalioProvider.getContentUri(),
                    CONTENT_PARENT);
        }
        return sFidUri;
    }

    public static Uri getVFileUri() {
        if (sVFileUri == null) {
            sVFileUri = Uri.withAppendedPath(DrasalioProvider.getContentUri(),
                    CONTENT_VFILE);
        }
        return sVFileUri;
    }

    /**
     * Builds v_file, v_file/folderId or v_file/folderId/fileId. A null or negative folder id
     * returns the bare URI and ignores fileId. For example, (5, 9) gives v_file/5/9, (5, -1) gives
     * v_file/5, and (null, 9) gives v_file.
     */
    static Uri generateNotifyUri(Long folderId, Long fileId) {
        Uri.Builder result = FileModel.getVFileUri().buildUpon();
        if (folderId != null && folderId >= 0)
            result = ContentUris.appendId(result, folderId);
        else
            return result.build();
        if (fileId != null && fileId >= 0)
            result = ContentUris.appendId(result, fileId);

        return result.build();
    }

    static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(
            TABLE_NAME) {

        @Override
        public void createTable(Context context, SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            // Fid为后端标志，唯一
            sb.append(FID).append(" LONG NOT NULL DEFAULT 0 UNIQUE, ");
            sb.append(GID).append(" LONG NOT NULL DEFAULT 0, ");
            sb.append(PARENT).append(" LONG NOT NULL, ");
            sb.append(NAME).append(" TEXT NOT NULL, ");
            sb.append(ATTR).append(" INTEGER NOT NULL DEFAULT 0, ");
            sb.append(SIZE).append(" LONG, ");

            sb.append(CTIME).append(" LONG, ");
            sb.append(MTIME).append(" LONG, ");
            sb.append(CREATOR).append(" LONG, ");
            sb.append(VERSION).append(" LONG, ");
            sb.append(RIGHT).append(" INTEGER ");
            SQLUtility.createTable(db, TABLE_NAME, sb.toString());
        }
    };

}
