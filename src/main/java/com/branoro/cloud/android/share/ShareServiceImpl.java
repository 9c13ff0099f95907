/*
 * Runs share operations for callers over a binder interface: create, update, delete, fetch info,
 * list and save. Each request becomes a queued Message that runs later on the service's common
 * looper thread. Each public request method packs its arguments into the message's data Bundle,
 * puts the callback in obj, and hands it to addAction, which gives it a new increasing id, stores
 * it in mActionMap and posts MSG_ID_NEXT. The handler takes the lowest pending id through
 * nextAction, re-sends that message to itself and runs it through doAction against the account's
 * API. doAction reports the Result to the callback, and the handler then posts MSG_ID_NEXT again.
 */
package com.branoro.cloud.android.share;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.drasalio.android.log.Log;

import com.branoro.cloud.android.ICallback;
import com.branoro.cloud.android.IDrasalioService;
import com.branoro.cloud.android.Result;
import com.branoro.cloud.android.DrasalioService;
import com.branoro.cloud.android.user.UserServiceImpl;
import com.branoro.cloud.client.DrasalioLilacAPI;
import com.branoro.cloud.client.exception.DrasalioException;
import com.branoro.cloud.client.model.ShareItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Acts both as the IShareService binder stub and as a sub-service of DrasalioService. Most of the
 * sub-service hooks at the end do nothing.
 */
public class ShareServiceImpl extends IShareService.Stub implements IDrasalioService {
    private final static String TAG = "ShareServiceImpl";

    /**
     * The hosting service supplies the common thread's looper for the handler and the
     * UserServiceImpl used to resolve per-account APIs.
     */
    private final DrasalioService mContext;

    /**
     * MSG_ID_NEXT is an internal trigger to dequeue the next action. The other codes travel in
     * msg.what to select the operation in doAction.
     */
    private static final int MSG_ID_NEXT = 0;
    private static final int MSG_ID_CREATE_SHARE = 1;
    private static final int MSG_ID_UPDATE_SHARE = 2;
    private static final int MSG_ID_DELETE_SHARE = 3;
    private static final int MSG_ID_GET_SHARE_INFO = 4;
    private static final int MSG_ID_GET_SHARE_LIST = 5;
    private static final int MSG_ID_SHARE_SAVE = 6;

    /**
     * Bundle keys written by the request methods and read back by doAction.
     */
    private static final String EXTRA_GID = "gid";
    private static final String EXTRA_FID = "fid";
    private static final String EXTRA_PAGE_INDEX = "pageIndex";
    private static final String EXTRA_PAGE_SIZE = "pageSize";
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_SHARE_DEST_PARENT = "dest_parent";
    private static final String EXTRA_SHARE_AUTH = "share_auth";
    private static final String EXTRA_SHARE_ID = "share_id";
    private static final String EXTRA_SHARE_OVER_WRITE = "over_write";
    /**
     * Created lazily by getHandler on first use.
     */
    private Handler mHandler;
    /**
     * Pending actions keyed by id. An entry leaves the map when nextAction dequeues it or
     * cancelAction drops it.
     */
    private final SparseArray<Message> mActionMap;
    /**
     * Id most recently taken by nextAction. onCreate starts it at -1, and it moves only upward.
     */
    private int mCurrentId;
    /**
     * Last id handed out by addAction. It starts at -1 after onCreate.
     */
    private int mLatestId;

    /**
     * Ids cancelled after they left the queue. doAction clears the entry for mCurrentId once it
     * finishes.
     */
    private HashSet<Integer> mCanceldIDs = new HashSet<Integer>();

    public ShareServiceImpl(DrasalioService context) {
        mContext = context;
        mActionMap = new SparseArray<Message>();
    }

    /**
     * Lets msg.obj carry a wrapped callback. doAction accepts either this holder or a bare
     * ICallback.
     */
    private class CallbackHolder {
        private ICallback mCallback;
    }

    @Override
    public int createShare(String account, long gid, long fid, ShareAuth auth, ICallback callback) throws RemoteException {
        // obtainMessage binds the message to the handler so the queue can later send it as is. The
        // callback rides in obj.
        Message msg = getHandler().obtainMessage(MSG_ID_CREATE_SHARE, callback);
        Bundle bundle = msg.getData();
        bundle.putString(EXTRA_ACCOUNT, account);
        bundle.putLong(EXTRA_GID, gid);
        bundle.putLong(EXTRA_FID, fid);
        bundle.putParcelable(EXTRA_SHARE_AUTH, auth);
        // The returned id is what a caller passes to cancelAction.
        return addAction(msg);
    }

    @Override
    public int updateShare(String account, String shareId, ShareAuth auth, ICallback callback) throws RemoteException {
        Message msg = getHandler().obtainMessage(MSG_ID_UPDATE_SHARE, callback);
        Bundle bundle = msg.getData();
        bundle.putString(EXTRA_ACCOUNT, account);
        bundle.putString(EXTRA_SHARE_ID, shareId);
        bundle.putParcelable(EXTRA_SHARE_AUTH, auth);
        return addAction(msg);
    }

    @Override
    public int deleteShare(String account, String shareId, ICallback callback) throws RemoteException {
        Message msg = getHandler().obtainMessage(MSG_ID_DELETE_SHARE, callback);
        Bundle bundle = msg.getData();
        bundle.putString(EXTRA_ACCOUNT, account);
        bundle.putString(EXTRA_SHARE_ID, shareId);
        return addAction(msg);
    }

    @Override
    public int getShareInfo(String account, String shareId, ICallback callback) throws RemoteException {
        Message msg = getHandler().obtainMessage(MSG_ID_GET_SHARE_INFO, callback);
        Bundle bundle = msg.getData();
        bundle.putString(EXTRA_ACCOUNT, account);
        bundle.putString(EXTRA_SHARE_ID, shareId);
        return addAction(msg);
    }

    @Override
    public int shareSave(String account, String shareId, long destParent, boolean overWrite, ICallback callback) throws RemoteException {
        Message msg = getHandler().obtainMessage(MSG_ID_SHARE_SAVE, callback);
        Bundle bundle = msg.getData();
        bundle.putString(EXTRA_ACCOUNT, account);
        bundle.putString(EXTRA_SHARE_ID, shareId);
        bundle.putLong(EXTRA_SHARE_DEST_PARENT, destParent);
        // Stored explicitly, so doAction's fallback of true applies only if the key is absent.
        bundle.putBoolean(EXTRA_SHARE_OVER_WRITE, overWrite);
        return addAction(msg);
    }

    @Override
    public int getShareList(String account, long gid, long fid, int pageIndex, int pageSize, ICallback callback) throws
            RemoteException {
        Message msg = getHandler().obtainMessage(MSG_ID_GET_SHARE_LIST, callback);
        Bundle bundle = msg.getData();
        bundle.putString(EXTRA_ACCOUNT, account);
        bundle.putLong(EXTRA_GID, gid);
        bundle.putLong(EXTRA_FID, fid);
        bundle.putInt(EXTRA_PAGE_INDEX, pageIndex);
        // Paging values are read back with getInt and passed unchanged to the API.
        bundle.putInt(EXTRA_PAGE_SIZE, pageSize);
        return addAction(msg);
    }

    /**
     * Synchronized because request methods arrive on binder threads concurrently. The common
     * thread must already have a looper when the first request comes in.
     */
    private synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new ActionHandler(mContext.getCommonThread().getLooper());
        }
        return mHandler;
    }

    private class ActionHandler extends Handler {
        public ActionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_NEXT:
                    // Nothing pending means the chain stops here until the next addAction posts
                    // MSG_ID_NEXT again.
                    Message msgNext = nextAction();
                    if (msgNext != null) {
                        sendMessage(msgNext);
                    }
                    break;
                case MSG_ID_CREATE_SHARE:
                case MSG_ID_UPDATE_SHARE:
                case MSG_ID_DELETE_SHARE:
                case MSG_ID_GET_SHARE_INFO:
                case MSG_ID_GET_SHARE_LIST:
                case MSG_ID_SHARE_SAVE:
                    try {
                        // An empty account or a missing Bundle throws before the callback is
                        // reached, so such a request is only logged here and its caller gets no
                        // reply.
                        doAction(msg, false);
                    } catch (Exception e) {
                        Log.e(TAG, "Meet excrption", e);
                    }
                    // Removing before sending collapses pending triggers into one, so finishing an
                    // action schedules a single dequeue.
                    removeMessages(MSG_ID_NEXT);
                    sendEmptyMessage(MSG_ID_NEXT);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    private int addAction(Message msg) {
        final int id;
        synchronized (this) {
            // Example: after onCreate mLatestId is -1, so the first request gets id 0 and the next
            // gets 1.
            id = ++mLatestId;
            mActionMap.put(id, msg);
        }
        Handler handler = getHandler();
        // Same collapsing of triggers as in the handler, so a burst of requests leaves one pending
        // MSG_ID_NEXT.
        handler.removeMessages(MSG_ID_NEXT);
        handler.sendEmptyMessage(MSG_ID_NEXT);
        return id;
    }

    /**
     * Walks ids upward from mCurrentId, removing each slot it visits, so actions leave in id
     * order. Cancelled ids are simply missing and get skipped. Example: with pending ids {3, 5}
     * and mCurrentId 2, the first call returns 3; the next tries 4, finds nothing, and returns 5.
     * When the map is empty, mCurrentId catches up to mLatestId so isEmpty can report idle.
     */
    private synchronized Message nextAction() {
        Message result = null;
        while (result == null && mActionMap.size() > 0) {
            result = mActionMap.get(++mCurrentId);
            mActionMap.remove(mCurrentId);
        }
        if (result == null) {
            mCurrentId = mLatestId;
        }
        return result;
    }

    @Override
    public synchronized boolean cancelAction(int id) {
        Message msg = mActionMap.get(id);
        boolean result = msg != null;
        if (result) {
            mActionMap.remove(id);
            msg.recycle();
        } else if (id >= mCurrentId) {
            mCanceldIDs.add(id);
        }
        return result;
    }

    private Result doAction(Message msg, boolean inRetry) {
        Result result = new Result();
        // peekData returns null when no Bundle was attached, unlike getData, which would create an
        // empty one.
        Bundle datas = msg == null ? null : msg.peekData();
        if (null == datas) {
            throw new IllegalArgumentException("Invalid params.");
        }
        // Keys a request did not set read as 0 or null. For example, gid and fid are 0 for update,
        // delete and info requests, where they go unused.
        long gid = datas.getLong(EXTRA_GID);
        long fid = datas.getLong(EXTRA_FID);
        String account = datas.getString(EXTRA_ACCOUNT);
        String shareId = datas.getString(EXTRA_SHARE_ID);
        ShareAuth share_auth = datas.getParcelable(EXTRA_SHARE_AUTH);

        if (TextUtils.isEmpty(account)) {
            throw new IllegalArgumentException("account should not be empty.");
        }

        ICallback callback = null;
        if (msg.obj instanceof CallbackHolder) {
            CallbackHolder holder = (CallbackHolder) msg.obj;
            callback = holder.mCallback;
        } else if (msg.obj instanceof ICallback) {
            callback = (ICallback) msg.obj;
        }


        // A null API for the account is reported as the expired-token error, so it takes the same
        // path as a server-side code 5.
        DrasalioLilacAPI api = getApi(account);
        try {
            if (null == api) {
                // error code 5: token expired
                throw new DrasalioException(5, "Token expired, please login again!");
            }
            // Each branch validates its own arguments first. An IllegalArgumentException from
            // assertParams is caught below and delivered as an error Result rather than dropped.
            switch (msg.what) {
                case MSG_ID_CREATE_SHARE:
                    assertParams(gid, fid);
                    _doCreateShare(api, gid, fid, share_auth, result);
                    break;
                case MSG_ID_UPDATE_SHARE:
                    assertParams(shareId);
                    _doUpdateShare(api, shareId, share_auth, result);
                    break;
                case MSG_ID_DELETE_SHARE:
                    assertParams(shareId);
                    _doDeleteShare(api, shareId, result);
                    break;
                case MSG_ID_GET_SHARE_INFO:
                    assertParams(shareId);
                    _doGetShareInfo(api, shareId, result);
                    break;
                case MSG_ID_GET_SHARE_LIST:
                    assertParams(gid, fid);
                    _doGetShareList(api, gid, fid, datas.getInt(EXTRA_PAGE_INDEX), datas.getInt(EXTRA_PAGE_SIZE), result);
                    break;
                case MSG_ID_SHARE_SAVE:
                    assertParams(shareId);
                    _doSaveShare(api, shareId, datas.getLong(EXTRA_SHARE_DEST_PARENT),
                            datas.getBoolean(EXTRA_SHARE_OVER_WRITE, true), result);
            }
        } catch (Throwable t) {
            // Any Throwable becomes the Result's error. Code 5 additionally tells the user service
            // that the account's authorization expired.
            Log.e(TAG, "Meet exception when handle action.", t);
            t.printStackTrace();
            result.setError(t);
            if (t instanceof DrasalioException) {
                if (((DrasalioException) t).getErrorCode() == 5) {
                    accountExpired(account);
                }
            }
        }

        synchronized (ShareServiceImpl.this) {
            // Clears a late cancel mark for the id most recently dequeued.
            mCanceldIDs.remove(mCurrentId);
        }

        if (null != callback) {
            try {
                // Runs on the handler thread and fires for both success and error results.
                callback.done(result);
            } catch (RemoteException e) {
                //Should no this case.
                Log.e(TAG, "Unscheduled exception.", e);
            }
        }
        return result;
    }

    private void _doCreateShare(DrasalioLilacAPI api, long gid, long fid, ShareAuth auth, Result result) throws
            DrasalioException {
        // auth must be non-null here, because handleAuth calls toMap on it and the next lines
        // dereference it.
        Map<String, Object> map = handleAuth(auth);
        ShareInfo info = api.createShare(gid, fid, map);
        info.mShareAuth = auth;
        // For a non-zero auth type, the password the server returned is copied into the auth
        // handed back, so the caller can show it.
        if (info.mShareAuth.type != 0) {
            info.mShareAuth.password = info.mSharePass;
        }
        result.setResult(info);
    }

    /**
     * Copies the auth's entries and adds a computed "type". Example: {password: x} becomes
     * {password: x, type: 1}, and an empty map becomes {type: 0}. Because "type" is put last, it
     * replaces any "type" entry from toMap.
     */
    private Map<String, Object> handleAuth(ShareAuth auth) {
        Map<String, Object> map = new HashMap<String, Object>();
        // type 0 when the auth carries no entries, otherwise 1
        int type = 0;
        Map<String, Object> originMap = auth.toMap();
        Set<String> originKeySet = originMap.keySet();
        if (originKeySet.size() > 0) {
            type = 1;
            Iterator<String> iterator = originKeySet.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                map.put(key, originMap.get(key));
            }
        }
        map.put("type", type);
        return map;
    }

    private void _doUpdateShare(DrasalioLilacAPI api, String shareId, ShareAuth auth, Result result) throws
            DrasalioException {
        Map<String, Object> map = handleAuth(auth);
        // Leaves the Result without a value. Update, delete and save report success only through
        // the absence of an error.
        api.updateShare(shareId, map);
    }

    private void _doDeleteShare(DrasalioLilacAPI api, String shareId, Result result) throws DrasalioException {
        api.deleteShare(shareId);
    }

    private void _doGetShareInfo(DrasalioLilacAPI api, String shareId, Result result) throws DrasalioException {
        ShareItem info = api.getShareInfo(shareId);
        result.setResult(info);
    }

    private void _doSaveShare(DrasalioLilacAPI api, String shareId, long destParent, boolean overWrite, Result result) throws
            DrasalioException {
        api.shareSave(shareId, destParent, overWrite);
    }

    private void _doGetShareList(DrasalioLilacAPI api, long gid, long fid, int pageIndex, int pageSize, Result result) throws DrasalioException {
        // The list is wrapped in a Bundle under the key "files" rather than set directly as the
        // result.
        ArrayList<ShareItem> mShareInfoList = api.getShareList(gid, fid, pageIndex, pageSize);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("files", mShareInfoList);
        result.setResult(bundle);
    }


    /**
     * Marks the account's authorization as expired in the user sub-service after a code 5 failure.
     */
    private void accountExpired(String account) {
        UserServiceImpl serv = mContext.getSubService(UserServiceImpl.class);
        serv.authExpired(account);
    }

    private DrasalioLilacAPI getApi(String account) {
        // Resolves the API per call, so each action uses whatever the user service holds for that
        // account at run time.
        UserServiceImpl serv = mContext.getSubService(UserServiceImpl.class);
        return serv.getApi(account);
    }

    /**
     * Rejects null or empty strings. A call with no arguments passes.
     */
    private static void assertParams(String... params) {
        if (params != null && params.length > 0) {
            for (String p : params) {
                if (TextUtils.isEmpty(p)) {
                    throw new IllegalArgumentException("Invalid params.");
                }
            }
        }
    }

    /**
     * Arguments arrive boxed from long values. Negatives are rejected, while zero passes.
     */
    private static void assertParams(Long... params) {
        if (params != null && params.length > 0) {
            for (Long p : params) {
                if (p < 0) {
                    throw new IllegalArgumentException("Invalid params.");
                }
            }
        }
    }


    @Override
    public void getNeedHandleAction(Set<String> actions) {
    }

    @Override
    public void onReceiveAction(Intent intent) {
    }

    @Override
    public void onLogined(String account) {
    }

    @Override
    public void onLogout(String account) {
    }

    @Override
    public void onCurrentAccountChanged(String old, String current) {
    }

    @Override
    public void onDataCleared(String account) {
    }

    @Override
    public void onClearUserData(String account, boolean cacheOnly) {
    }

    @Override
    public long computeUserDataSize(String account) {
        return 0;
    }

    @Override
    public void onNetChanged() {
    }

    private synchronized boolean isEmpty() {
        // Idle means every issued id has been consumed and nothing is waiting in the map.
        return mCurrentId == mLatestId && mActionMap.size() <= 0;
    }

    @Override
    public long needKeepService() {
        // Returns 0 when idle and -1 while actions remain.
        return isEmpty() ? 0 : -1L;
    }

    @Override
    public void onCreate() {
        // Both counters start at -1, so the first id is 0 and nextAction's first increment lands
        // on it.
        mCurrentId = -1;
        mLatestId = -1;
    }

    @Override
    public void onDestroy() {
    }
}
