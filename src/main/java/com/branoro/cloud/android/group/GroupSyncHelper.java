/*
 * Writes group lists from the server into GroupProvider. handleSingleGroup upserts one group: it
 * updates the first row its query returns, or builds a new model, and commits only if something
 * changed. handleGroupInfo compares a full server list with all stored rows by gid: matching
 * groups become update operations, unknown ones are bulk-inserted, and stored groups missing from
 * the list become delete operations run through applyBatch. Both query with
 * FileReq.ActionRule.NOT_DO so their reads do not start another refresh. Both log any exception,
 * return false and close the cursor.
 */
package com.branoro.cloud.android.group;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import cn.drasalio.android.log.Log;

import com.branoro.cloud.android.FileReq;
import com.branoro.cloud.android.DrasalioProvider;
import com.branoro.cloud.client.model.SGroupInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class GroupSyncHelper {
    private static final String LOG_TAG = GroupSyncHelper.class.getSimpleName();
    
    private final ContentResolver mResolver;
    
    public GroupSyncHelper(Context context) {
        super();
        mResolver = context.getContentResolver();
    }

    /**
     * Returns true once the row is written or found unchanged.
     */
    public boolean handleSingleGroup(SGroupInfo sGroup) {
        boolean success = false;

        // Query the database
        Cursor c = null;
        try {
            // Query group
            c = mResolver.query(
                    FileReq.generateUri(0L, sGroup.gid, 0L, 0, 0, 2, FileReq.ActionRule.NOT_DO),
                    null, null, null, null);
            
            // Create one.
            GroupModel mGroupModle;
            // Only the first returned row is used and updated.
            if (c.moveToFirst()) {
                mGroupModle = new GroupModel(c);
                mGroupModle.update(sGroup);
            } else {
                mGroupModle = new GroupModel(mResolver, sGroup);
            }
            
            // Insert it to database immediately.
            if (mGroupModle.needCommitChange()) {
                mGroupModle.commitChange(mResolver);
            }
            success = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unscheduled exception when handle Single Group to DB.", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return success;
    }

    public boolean handleGroupInfo(List<SGroupInfo> groups) {
        // A null list is refused before any query runs; an empty list reaches the loops below and
        // marks every stored group for deletion.
        if (groups == null) {
            Log.w(LOG_TAG, "Meet null path when handler DrasalioFile.");
            return false;
        }
        
        boolean success = false;
        
        // Query the database
        Cursor c = null;
        try {
            // Query groups
            c = mResolver.query(
                    FileReq.generateUri(0L, 0L, 0L, 1, 1, 2, FileReq.ActionRule.NOT_DO),
                    null, null, null, null);
            
            // Throws if the cursor lacks the gid column; the catch below turns that into false.
            final int INDEX_GID = c.getColumnIndexOrThrow(GroupModel.GID);
            
            // Create gids map
            HashMap<Long, GroupModel> mGroupMap = new HashMap<Long, GroupModel>();
            
            // Build gid map.
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                final long mGroupId = c.getLong(INDEX_GID);
                mGroupMap.put(mGroupId, new GroupModel(c));
            }
            
            // Find insert and modify ones. Put rest groups in map for deletes.
            final ArrayList<ContentValues> newGroups = new ArrayList<ContentValues>();
            final ArrayList<ContentProviderOperation> changeOperas = new ArrayList<ContentProviderOperation>();
            
            // Handle new groups
            for (SGroupInfo groupInfo : groups) {
                final long gid = groupInfo.gid;
                
                // Matched entries are removed, so what remains after the loop are stored groups
                // the server no longer lists. Stored {1,2,3} with server {2,4}: 2 is updated if it
                // changed, 4 is inserted, 1 and 3 are deleted.
                if (mGroupMap.containsKey(gid)) {
                    // Already exist.
                    final GroupModel mGroupInfo = mGroupMap.remove(gid);
                    
                    // Update group info
                    mGroupInfo.update(groupInfo);
                    
                    if (mGroupInfo.needCommitChange()) {
                        changeOperas.add(ContentProviderOperation.newUpdate(mGroupInfo.getUri()).
                                withValues(mGroupInfo.getUncommitedValues(false)).build());
                    }
                } else {
                    // 新对象
                    GroupModel mGroupInfo = new GroupModel(mResolver, groupInfo);
                    // New groups are collected as plain values so they can be inserted in one
                    // bulkInsert call.
                    newGroups.add(mGroupInfo.getUncommitedValues(false));
                }
            }
            
            // Find the delete ones.
            final HashSet<Long> deleteGroups = new HashSet<Long>();
            // Each group left in the map gets a delete operation on its model URI.
            for (GroupModel mGroupInfo : mGroupMap.values()) {
                changeOperas.add(ContentProviderOperation.newDelete(mGroupInfo.getUri()).build());
            }
            
            if (deleteGroups.size() > 0) {
                // 删除分组
                final Bundle bundle = new Bundle();
                final long[] gids = new long[deleteGroups.size()];
                
                int index = 0;
                for (long gid : deleteGroups) {
                    gids[index ++] = gid;
                }
                
                bundle.putLongArray(GroupProvider.EXTRA_CALL_FILES, gids);
                
                DrasalioProvider.call(mResolver, DrasalioProvider.getCallUri(), GroupProvider.CALL_GROUP_DELETES, null, bundle);
            }
            
            // Inserts run before the batch of updates and deletes.
            if (newGroups.size() > 0) {
                // Bulk insert
                final ContentValues[] inserts = new ContentValues[newGroups.size()];
                newGroups.toArray(inserts);
                mResolver.bulkInsert(GroupModel.getContentUri(), inserts);
            }
            
            if (changeOperas.size() > 0) {
                // Batch operation
                mResolver.applyBatch(DrasalioProvider.getAuthority(), changeOperas);
            }
            // Set only when every step above finished without an exception.
            success = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unscheduled exception when handle DrasalioFile to DB.", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return success;
    }

}
