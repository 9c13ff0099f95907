/*
 * Maps one row of the sc_group table to an object with typed access to its gid, name, fsid and
 * right columns. The column names are sorted into string, int, long and bool sets, and both
 * constructors hand these sets to AbsData: one fills the model from a Cursor row, the other from
 * an SGroupInfo sent by the server. update() overwrites all four fields from a newer SGroupInfo.
 * getContentUri() gives the group path under DrasalioProvider's URI, and BUILDER creates the table
 * that holds these rows.
 */
package com.branoro.cloud.android.group;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.drasalio.android.utils.SQLUtility;

import com.branoro.cloud.android.AbsData;
import com.branoro.cloud.android.DrasalioProvider;
import com.branoro.cloud.android.utils.DatabaseHelper;
import com.branoro.cloud.client.model.SGroupInfo;

import java.util.HashSet;

public class GroupModel extends AbsData {

    // Basics 
    public static final String TABLE_NAME = "sc_group";
    public static final String CONTENT_NAME = "group";
    
    /** 部门ID*/
    public static final String GID = "gid";
    /**
     * gid is the only long column; the table declares it UNIQUE, so each group id can have at most
     * one row.
     */
    protected static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
    static {
        COLUMNS_LONG.add(GID);
    }
    
    /** 部门名称*/
    public static final String NAME = "name";
    
    /** fsid*/
    public static final String FSID = "fsid";
    
    protected static final HashSet<String> COLUMNS_STR = new HashSet<String>();
    static {
        COLUMNS_STR.add(FSID);
        COLUMNS_STR.add(NAME);
    }
    
    /** 权限*/
    public static final String RIGHT = "right";
    
    /**
     * "_id" is the AUTOINCREMENT primary key from createTable; the provider's item URIs and its
     * "_id=" selections refer to this value, not to gid.
     */
    protected static final HashSet<String> COLUMNS_INT = new HashSet<String>();
    static {
        COLUMNS_INT.add("_id");
        COLUMNS_INT.add(RIGHT);
    }
    
    /**
     * There are no boolean columns; the empty set is still passed so AbsData receives all four
     * sets.
     */
    protected static final HashSet<String> COLUMNS_BOOL = new HashSet<String>(); // Empty
    
    // Base Uri
    private static Uri sContentUri = null;
    
    /**
     * Built on first use and cached afterwards; two threads racing the first call each build an
     * equal Uri, so either result can be kept.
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
    
    public GroupModel(Cursor c) {
        super(c, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }
    
    /**
     * Sets all four fields from the server object without reading any stored row; GroupSyncHelper
     * uses it for groups that are not in the table yet.
     */
    public GroupModel(ContentResolver resolver, SGroupInfo group) {
        super(COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        setLong(GID, group.gid);
        setString(NAME, group.name);
        setString(FSID, group.fsid);
        setInt(RIGHT, group.right);
    }
    
    /**
     * Re-sets every field from the newer info; callers then check needCommitChange() to decide
     * whether anything must be written.
     */
    public void update(SGroupInfo group) {
        setString(FSID, group.fsid);
        setLong(GID, group.gid);
        setString(NAME, group.name);
        setInt(RIGHT, group.right);
    }
    
    public long getGid() {
        return getLong(GID);
    }
    
    public int getRight() {
        return getInt(RIGHT);
    }
    
    public String getName() {
        return getString(NAME);
    }
    
    public String getFsid() {
        return getString(FSID);
    }
    
    /*********************************************************************************************/
    /*                                         DataBase                                          */
    /*********************************************************************************************/
    public final static DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {
        
        @Override
        public void createTable(Context context, SQLiteDatabase db) {
            StringBuilder builder = new StringBuilder();
            
            builder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            // The UNIQUE constraint makes a second insert with the same gid fail, so new groups
            // must go through the "not stored yet" branch only.
            builder.append(GID).append(" LONG NOT NULL DEFAULT 0 UNIQUE, ");
            builder.append(FSID).append(" TEXT, ");
            builder.append(NAME).append(" TEXT, ");
            builder.append(RIGHT).append(" INTEGER ");
            
            SQLUtility.createTable(db, TABLE_NAME, builder.toString());
        }
    };

}
