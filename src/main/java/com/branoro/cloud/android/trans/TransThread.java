/*
 * Carries out one transfer record on a background thread, as an upload when task_type is 0 and a
 * download when it is 1, through the API client of the record's account. The API calls back into
 * onTransData, which writes throttled progress into the record and broadcasts it. pause and remove
 * clear mIsRunning under this object's monitor, and onTransData hands that flag back to the API.
 * Once the call returns or throws, the outcome is turned into a fail code, a cancel or a success,
 * and onEnd then clears is_running and passes the record's _id to the handler. Each state change
 * is persisted through the record's commitChange on the content resolver.
 */
package com.branoro.cloud.android.trans;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import cn.drasalio.android.utils.ContextUtils;

import com.branoro.cloud.android.FileReq;
import com.branoro.cloud.android.DrasalioService;
import com.branoro.cloud.android.filesync.FileServiceImpl;
import com.branoro.cloud.android.user.UserServiceImpl;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.trans.DrasalioDef;

import java.io.File;

public class TransThread extends Thread implements DrasalioDef.OnUpDownload {
    /**
     * onTransFail allows another try while the try count is below 3.
     */
    private static final int MAX_TRY_COUNT = 3;
    /**
     * Progress is written only when at least 10240 bytes have arrived since the last write and
     * more than 400 ms have passed since it.
     */
    private static final long REFRESH_TIME = 400;
    private static final long NOTIFY_SIZE = 10240L;
    private final TransModel mTransItem;
    private final DrasalioService mContext;
    private final TransHandler mTransHandler;
    private final ContentResolver mResolver;
    private DrasalioLilacAPI mAPI;

    /**
     * Both start at 0, so the elapsed-time check passes at once and the first write waits only for
     * 10240 bytes.
     */
    private long mLastRefreshTime = 0;
    private long mLastNotifySize = 0;
    /**
     * Only failure broadcasts depend on this flag; progress, success and cancel broadcasts are
     * sent regardless.
     */
    private boolean mNeedSendBroadcast;

    /**
     * Read and written under this object's monitor by the transfer thread and by callers of pause
     * and remove.
     */
    private boolean mIsRunning;
    private boolean mIsRemoved;

    public TransThread(final TransModel transItem, final DrasalioService context, final TransHandler handler)
    {
        this.mTransItem = transItem;
        // Back-reference from the record to the thread that runs it.
        transItem.mTransThread = this;
        mIsRunning = true;
        mIsRemoved = false;
        mContext = context;
        mResolver = mContext.getContentResolver();
        mTransHandler = handler;
        mAPI = mContext.getSubService(UserServiceImpl.class).getApi(mTransItem.getString("account"));

        mNeedSendBroadcast =  mTransItem.getBoolean("direct_task");
    }

    synchronized boolean isStopped() {
        return ! mIsRunning;
    }

    /**
     * Differs from pause only by mIsRemoved, which makes onCancel delete a download's temp file
     * and broadcast a different status.
     */
    synchronized void remove() {
        mIsRunning = false;
        mIsRemoved = true;
    }

    synchronized void pause() {
        mIsRunning = false;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("transthread");

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Stays Error when an exception is not recognised below or task_type is neither 0 nor 1,
        // which ends in onFail(1600).
        DrasalioDef.DrasalioAPIResult mTransResult = DrasalioDef.DrasalioAPIResult.Error;
        if(mTransItem == null)
            return ;

        try
        {
            switch(mTransItem.getInt("task_type"))
            {
            case 0: // upload
                if(onStart())
                {
                    long gid = mTransItem.getLong("gid");
                    long parent = mTransItem.getLong("parent");
                    String localPath = mTransItem.getString("local_path");
                    boolean overWrite = mTransItem.getBoolean("over_write");
                    mTransResult = mAPI.uploadSSS(gid, parent, 0, localPath, overWrite, this);
                }
                else
                    mTransResult = DrasalioDef.DrasalioAPIResult.Cancel;
                break;

            case 1: // download
                if(onStart()) {
                    String localRoot = mTransItem.getString("local_path");
                    long gid = mTransItem.getLong("gid");
                    long fid = mTransItem.getLong("fid");
                    long parent = mTransItem.getLong("parent");
                    String name = mTransItem.getString("file_name");
                    // Creates the destination folder; the file is written to local_path/file_name.
                    new File(localRoot).mkdirs();

                    File file = new File(localRoot, name);
                    mTransResult = mAPI.downloadSSS(file, gid, fid, parent, true, this);
                }
                else
                    mTransResult = DrasalioDef.DrasalioAPIResult.Cancel;
                break;
            }
        } catch (Exception e)
        {
            // Error code 5 marks the account's authorisation as expired; for code 1 the message
            // selects a specific result, and any other message leaves Error.
            if(e instanceof DrasalioException)
            {
                DrasalioException excetion = (DrasalioException) e;
                if(excetion.getErrorCode() == 5)
                    mContext.getSubService(UserServiceImpl.class).authExpired(mTransItem.getString("account"));
                if(excetion.getErrorCode() == 1)
                {
                    String error = excetion.getMessage();
                    if("ERR_NOT_ENOUGH_QUOTA".equalsIgnoreCase(error))
                        mTransResult = DrasalioDef.DrasalioAPIResult.SpaceOver;
                    if("ERR_FILE_ALREADY_EXIST".equalsIgnoreCase(error))
                        mTransResult=DrasalioDef.DrasalioAPIResult.FileAlreadyExsit;
                    if("ERR_FORBIDDEN".equalsIgnoreCase(error))
                        mTransResult=DrasalioDef.DrasalioAPIResult.WriteNotPermited;
                    if("ERR_NOT_ENOUGH_QUOTA".equalsIgnoreCase(error))
                        mTransResult=DrasalioDef.DrasalioAPIResult.SpaceOver;
                    if("ERR_FILE_ALREADY_LOCKED".equalsIgnoreCase(error))
                        mTransResult=DrasalioDef.DrasalioAPIResult.FileBeenlocked;
                }
            }
        }

        // Any result not listed here is treated as success.
        if(mTransResult == DrasalioDef.DrasalioAPIResult.Error)
            onFail(1600); //未知错误
        else if(mTransResult==DrasalioDef.DrasalioAPIResult.NeedRequest)
            onFail(1607);//服务器需要的权限；
        else if(mTransResult==DrasalioDef.DrasalioAPIResult.NetTimeout)
            onFail(1604);//连接上级网络超时
        else if(mTransResult==DrasalioDef.DrasalioAPIResult.DataCorrupted)
            onFail(1606);//数据校验错误
        else if(mTransResult==DrasalioDef.DrasalioAPIResult.SpaceOver)
            onFail(1605);//超出空间
        else if(mTransResult==DrasalioDef.DrasalioAPIResult.WriteNotPermited)
            onFail(1608);//指定保存文件夹无写入权限，请检查服务器权限设置
        else if(mTransResult==DrasalioDef.DrasalioAPIResult.FileBeenlocked)
            onFail(1609);//文件被锁定
        else if(mTransResult==DrasalioDef.DrasalioAPIResult.FileAlreadyExsit)
            onFail(1610);//该文名称已经存在
        else if(mTransResult==DrasalioDef.DrasalioAPIResult.Cancel)
            onCancel();
        else
            onSuccess();

        onEnd();
    }

    @Override
    public boolean onTransData(long transLen, long totalLen) {
        synchronized(this) {
            if(mIsRunning) {
                // Downloads store the total length reported by the API as the record's size.
                if(mTransItem.getInt("task_type") == 1)
                    mTransItem.setLong("size", totalLen);

                onProgress(transLen, totalLen);
            }
        }
        // Returning false tells the API the task was paused or removed.
        synchronized(this) {
            return mIsRunning;
        }
    }

    @Override
    public boolean onTransFail(int tryTransCount) {
        return tryTransCount < MAX_TRY_COUNT;
    }

    private synchronized boolean onStart()
    {
        // When this returns false the transfer call is skipped and the result is set to Cancel.
        if(mIsRunning) {
            mTransItem.setBoolean("is_running", true);
            updateDB();
        }
        return mIsRunning;
    }

    protected void onProgress(long curSize, long totalSize)
    {
        // Speed is bytes per millisecond: with 20480 bytes since the last write over 1000 ms,
        // speed is 20. The division is safe because expendTime must exceed 400 to get here.
        long transSize = curSize - mLastNotifySize;
        boolean shouldNotify = transSize >= NOTIFY_SIZE;
        long expendTime = System.currentTimeMillis() - mLastRefreshTime;

        if(shouldNotify && expendTime > REFRESH_TIME)
        {
            mLastRefreshTime = System.currentTimeMillis();
            mLastNotifySize = curSize;

            mTransItem.setLong("cursize", curSize);
            mTransItem.setInt("speed", (int) (transSize / expendTime));
            updateDB();

            sendBroadCast(1400, curSize, totalSize);
        }
    }

    /**
     * Adds "-1", "-2", and so on before the extension until the name is free: with a.txt and
     * a-1.txt present, a-2.txt is returned. A path that does not exist is returned unchanged, and
     * a name without a dot gets the suffix at its end.
     */
    private File solveConflictFile(File conflictFile) {
        String name = conflictFile.getName();
        int extIndex = name.lastIndexOf(".");
        String ext = "";
        if(extIndex >= 0)
            ext = name.substring(extIndex);
        String fileName = name;
        if(extIndex >= 0)
            fileName = name.substring(0, extIndex);
        String parent = conflictFile.getParent();
        int rename = 1;

        while(conflictFile.exists()) {
            conflictFile = new File(parent, fileName+"-"+(rename++)+ext);
        }
        return conflictFile;
    }

    private void onSuccess()
    {
        StringBuilder builder = new StringBuilder();
        switch(mTransItem.getInt("task_type"))
        {
        case 0: {
            final long fid = mTransItem.getLong("fid");
            final long gid = mTransItem.getLong("gid");
            final long parent = mTransItem.getLong("parent");

            // refresh parent
            final Uri uri = FileReq.generateUri(gid, fid, parent, 0, 0, 1, FileReq.ActionRule.FORCE);
            final Intent intent = new Intent(mContext, DrasalioService.class);
            intent.setAction(FileServiceImpl.ACTION_REFRESH);
            intent.putExtra("account", mTransItem.getString("account"));
            intent.setData(uri);
            mContext.startService(intent);
            intent.setPackage(ContextUtils.getPackageName());
            break;
        }

        case 1: {
            File tmpFile = new File(mTransItem.getString("temp_path"));
            if(tmpFile.exists()) {
                File realDestFile = new File(mTransItem.getString("local_path")+'/'+
                    mTransItem.getString("file_name"));
                // An existing regular file is deleted first, so the temp file normally takes that
                // same path and a suffix is added only when the path is still taken, for example
                // by a directory.
                if(realDestFile.isFile() && realDestFile.exists())
                    realDestFile.delete();

                tmpFile.renameTo(solveConflictFile(realDestFile));
            }
            break;
        }
        }

        long fid = mTransItem.getLong("fid");
        String localPath = mTransItem.getString("local_path");

        // The id is the hash of "task_type|fid|local_path|now", for instance
        // "1|42|/sdcard/x|<millis>", stored in conflict_path.
        int conflictID = builder.append(mTransItem.getInt("task_type"))
                    .append("|").append(fid)
                    .append("|").append(localPath)
                    .append("|").append(System.currentTimeMillis())
                    .toString().hashCode();

        mTransItem.setLong("finished_time", System.currentTimeMillis());
        mTransItem.setInt("status", 1405);
        mTransItem.setInt("conflict_path",conflictID);
        updateDB();
        sendBroadCast(1405);
    }
    private void sendBroadCast(int state, long cursize, long totalSize) {
        Intent intent = new Intent();
        intent.setAction(TransServiceImpl.ACTION_TRANS);
        intent.setPackage(ContextUtils.getPackageName());
        intent.putExtra("_id", mTransItem.getInt("_id"));
        intent.putExtra("fid", mTransItem.getLong("fid"));
        intent.putExtra("gid", mTransItem.getLong("gid"));
        intent.putExtra("parent", mTransItem.getLong("parent"));
        intent.putExtra("local_path", mTransItem.getString("local_path"));
        intent.putExtra("task_type", mTransItem.getInt("task_type"));
        intent.putExtra("file_name", mTransItem.getString("file_name"));
        intent.putExtra("status", state);
        // The one-argument overload passes -1, so status-only broadcasts carry no size extras.
        if(cursize > 0) {
            intent.putExtra("cursize", cursize);
            intent.putExtra("size", totalSize);
        }
        mContext.sendBroadcast(intent);
    }
    private void sendBroadCast(int state) {
        sendBroadCast(state, -1, -1);
    }

    private void onFail(int failReason) {
        mTransItem.setInt("status", 1403);
        mTransItem.setInt("fail_reason", failReason);
        updateDB();

        if(mNeedSendBroadcast)
            sendBroadCast(1403);
    }

    private void onCancel() {
        synchronized(this)
        {
            // A removed download deletes its temp file and broadcasts 1406, a removed upload
            // broadcasts nothing, and a paused task broadcasts 1401.
            if(mIsRemoved)
            {
                if(mTransItem.getInt("task_type") == 1) {
                    (new File(mTransItem.getString("temp_path"))).delete();
                    sendBroadCast(1406);
                }
            }
            else
                sendBroadCast(1401);
        }
    }

    private void onEnd() {
        // Runs after every outcome, so is_running is cleared before the handler is told.
        mTransItem.setBoolean("is_running", false);
        updateDB();

        mTransHandler.dequeueTrans(mTransItem.getInt("_id"));
    }

    private void updateDB() {
        mTransItem.commitChange(mResolver);
    }
}
