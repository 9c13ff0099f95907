/*
 * Reconciles one remote folder listing with the local file table. handleDrasalioFile first loads
 * the matching local rows into a map keyed by fid, then walks the remote children. A known fid
 * becomes an update operation when its values changed, and an unknown fid becomes an insert. Local
 * rows left in the map afterwards are deleted: folders through a provider call, plain files
 * through the batch. Observers of the v_file URI are then notified, and any exception turns into a
 * false result.
 */
package com.branoro.cloud.android.filesync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import cn.drasalio.android.log.Log;

import com.branoro.cloud.android.FileReq;
import com.branoro.cloud.android.DrasalioProvider;
import com.branoro.cloud.client.model.SFileInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class FileSyncHelper {

    private final static String LOG_TAG = FileSyncHelper.class.getSimpleName();

    private final ContentResolver mResolver;

    public FileSyncHelper(Context ctxt) {
        mResolver = ctxt.getContentResolver();
    }

    /**
     * Removes, in place, each entry whose fid was already seen, keeping the first one; for
     * example, fids [3,5,3,7] become [3,5,7]. The index and the size step back together after each
     * removal, so the next element is not skipped.
     */
    private static void removeDuplicate(List<SFileInfo> files) {
        if (files == null || files.size() <= 1) {
            return;
        }
        HashSet<Long> fids = new HashSet<Long>();
        int size = files.size();
        for (int i = 0; i < size; i++) {
            SFileInfo file = files.get(i);
            if (!fids.add(file.fid)) {
                files.remove(i--);
                size--;
            }
        }
    }

    public boolean handleDrasalioFile(SFileInfo sFile) {
        // A fid of -1 is treated as an invalid request, and nothing is written.
        if (sFile == null || sFile.fid == -1) {
            Log.w(LOG_TAG, "Meet null path when handler DrasalioFile.");
            return false;
        }
        removeDuplicate(sFile.files);
        boolean success = false;
        Cursor oldFileCr = null;
        HashMap<Long, FileModel> files = new HashMap<Long, FileModel>();
        try {
            //查询需要更新的本地文件表的数据
            oldFileCr = mResolver.query(FileReq.generateUri(sFile.gid,
                    sFile.fid, sFile.parent, 1, 1,
                    3,
                    FileReq.ActionRule.NOT_DO), null, null, null, null);
            /*文件ID的position*/
            int fidPosition = oldFileCr
                    .getColumnIndexOrThrow(FileModel.FID);
            // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop does nothing
            // and every remote child becomes an insert.
            oldFileCr.moveToFirst();
            //遍历生成一个以文件ID为KEY的HashMap
            while (!oldFileCr.isAfterLast()) {
                long fid = oldFileCr.getLong(fidPosition);
                // If the cursor holds the same fid twice, only the last row is kept in the map.
                files.put(fid, new FileModel(oldFileCr));
                oldFileCr.moveToNext();
            }

            //需要添加的数据
            ArrayList<ContentValues> add = new ArrayList<ContentValues>();
            //需要修改或删除的数据
            ArrayList<ContentProviderOperation> change = new ArrayList<ContentProviderOperation>();
            List<SFileInfo> sFiles = sFile.files;
            /*1_1>....将查询出的远程数据与本地数据库中文件数据做对比*/
            if (sFiles != null) {
                for (SFileInfo file : sFiles) {
                    long fid = file.fid;
                    //如果本地已存在
                    if (files.containsKey(fid)) {
                        // Removing each matched fid means that, after this loop, the map holds
                        // only local rows that are absent from the remote list.
                        FileModel path = files.remove(fid);
                        //将远程数据赋值给本地对象
                        path.update(file);

                        if (path.needCommitChange()) {
                            //把本地对象添加到需要修改的队列中
                            change.add(ContentProviderOperation.newUpdate(path.getUri())
                                    .withValues(path.getUncommitedValues(false)).build());
                        }
                    } else {
                        //否则，把远程数据赋值给本地对象
                        FileModel path = new FileModel(mResolver, file);
                        //并添加到需要添加到队列中
                        add.add(path.getUncommitedValues(false));
                    }
                }
            }
            // 要删除的文件夹
            final HashSet<Long> deletedFolder = new HashSet<Long>();

            /**2_2>>>不在远程数据中的剩余的本地文件，可能要删除*/
            for (FileModel  file : files.values()) {
                Uri uri = file.getUri();
                int attr = file.getInt(FileModel.ATTR);
                // Leftover folders are not deleted row by row; their fids are collected and
                // removed together in one provider call.
                if (SFileInfo.isDir(attr)) {
                    deletedFolder.add(file.getFid());// 文件夹本身
                } else if (uri != null) { // 文件项
                    //确定删除
                    change.add(ContentProviderOperation.newDelete(uri).build());
                }
            }
            // 删除文件夹数据
            if (deletedFolder.size() > 0) {
                Bundle extra = new Bundle();
                long[] array = new long[deletedFolder.size()];
                int i = 0;
                for (long fid : deletedFolder) {
                    array[i++] = fid;
                }
                // The provider call receives the folder fids under the key "files" and the
                // listing's gid under "gid".
                extra.putLongArray("files", array);
                extra.putLong("gid", sFile.gid);
                DrasalioProvider.call(mResolver, DrasalioProvider.getCallUri(), "deletes",
                        null, extra);
            }
            /**3_2>>>插入新列表*/
            if (add.size() > 0) {
                // Folder deletes, the bulk insert and the update/delete batch are three separate
                // calls. If one fails part-way, the earlier writes stay in place and the method
                // returns false.
                ContentValues[] o = new ContentValues[add.size()];
                ContentValues[] cv = add.toArray(o);


                mResolver.bulkInsert(FileModel.getContentUri(), cv);
            }
            //3_3>>>提交本地变化
            if (change.size() > 0) {
                mResolver.applyBatch(DrasalioProvider.getAuthority(), change);
            }

            /**4>>>通知主界面刷新文件UI*/
            Uri uriNotify = FileModel.generateNotifyUri(null, null);
            if (uriNotify != null) {
                mResolver.notifyChange(uriNotify, null);
            }
            //成功
            success = true;

        } catch (Exception e) {
            // Any exception, including a provider or batch failure, is logged and leaves success
            // false. The cursor is closed in finally either way.
            Log.e(LOG_TAG, "Unscheduled exception when handle DrasalioFile to DB.",
                    e);
        } finally {
            if (oldFileCr != null) {
                oldFileCr.close();
            }
        }
        return success;
    }
}
