/*
 * Queues thumbnail load requests on a looper thread and hands them to the thumb service's executor
 * as ThumbSyncTask runnables, a few at a time. MSG_GET_THUMB and MSG_ADD_REQS messages pass
 * through addRequest, which keeps one request per key in mRequestMap and orders mThumbWaitRequest
 * so that highlighted requests run first. Each task reports back with a success or failure
 * message. On success the request is saved and broadcast; on failure it may be requeued for a
 * retry. Both outcomes then post MSG_GET_THUMB so the next batch goes out. When nothing is
 * waiting, or the API cannot work, the owning service is asked to stop.
 */
package com.branoro.cloud.android.thumb;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.drasalio.android.log.Log;
import cn.drasalio.android.utils.NetworkHelpers;

import com.branoro.cloud.android.DrasalioService;
import com.branoro.cloud.android.user.UserServiceImpl;
import com.branoro.cloud.client.exception.DrasalioException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.http.util.LangUtils;

public class ThumbSyncHandler extends Handler {
    private static final boolean LOGV = false;
    private static final String LOG_TAG = "ThumbSyncHandler";
    private static final int THUMB_THREAD_COUNT = 5;

    private ThumbServiceImpl mThumbService;
    private DrasalioService mContext;

    public static final int MSG_SYNC_THUMB = 1;
    public static final int MSG_GET_THUMB = 2;
    public static final int MSG_THUMB_GOT_SUCCESS = 3;
    public static final int MSG_THUMB_GOT_FAILED = 4;
    public static final int MSG_ADD_REQS = 5;

    /**
     * Requests waiting to be submitted, in dispatch order. Index 0 runs next, and a request leaves
     * this list when it is submitted, not when it finishes.
     */
    private ArrayList<ThumbLoadRequest> mThumbWaitRequest;
    /**
     * Holds one request per key until it succeeds or fails for good, so a request with the same
     * key merges into it as a sub-request instead of queueing twice.
     */
    private HashMap<String, ThumbLoadRequest> mRequestMap;

    public ThumbSyncHandler(Looper looper, ThumbServiceImpl thumbService, DrasalioService context) {
        super(looper);
        mThumbService = thumbService;
        mContext = context;
        mThumbWaitRequest = new ArrayList<ThumbLoadRequest>();
        mRequestMap = new HashMap<String, ThumbLoadRequest>();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SYNC_THUMB:
                break;
            case MSG_GET_THUMB:
                // A request carried by the message is queued at the front. An empty MSG_GET_THUMB,
                // such as the one posted after each result, only dispatches what is already
                // waiting.
                if (msg.obj != null && msg.obj instanceof ThumbLoadRequest) {
                    ThumbLoadRequest req = (ThumbLoadRequest) msg.obj;
                    addRequest(req, true);
                }
                if (mThumbWaitRequest.size() > 0) {
                    // When the API cannot work, waiting requests stay queued and the service is
                    // only asked to stop.
                    if (!mThumbService.apiCanWork()) {
                        mContext.tryStop();
                        break;
                    }
                    // Without a network nothing is submitted and nothing is stopped, so the queue
                    // waits for the next MSG_GET_THUMB.
                    if (NetworkHelpers.isNetworkAvailable(mContext)) {
                        int active = mThumbService.mThumbExecutor.getActiveCount();
                        // The count starts from the executor's active threads. With 3 active, a
                        // request is submitted at active 3, 4 and 5, so three in all, and the loop
                        // ends when active reaches 6 or the list empties.
                        while (mThumbWaitRequest.size() > 0
                                && active <= THUMB_THREAD_COUNT) {
                            ThumbLoadRequest req = mThumbWaitRequest.remove(0);
                            active++;
                            try {
                                // The core pool size is raised to 6 around each submit and put
                                // back to 0 once the batch has been handed over.
                                mThumbService.mThumbExecutor.setCorePoolSize(THUMB_THREAD_COUNT + 1);
                                mThumbService.mThumbExecutor.execute(new ThumbSyncTask(req, mThumbService));
                            } catch (Throwable throwable) {
                                Log.e(LOG_TAG, "oom", throwable);
                            }
                        }
                        mThumbService.mThumbExecutor.setCorePoolSize(0);
                    }
                } else {
                    // Nothing left to load
                    mContext.tryStop();
                }
                break;
            case MSG_THUMB_GOT_SUCCESS:
                if (msg.obj != null && msg.obj instanceof ThumbLoadRequest) {
                    ThumbLoadRequest req = (ThumbLoadRequest)msg.obj;
                    // The broadcast happens only when the save succeeds, but the map entry is
                    // cleared either way, so a later request for the same key starts a fresh load.
                    if(mThumbService.saveToDB(req)) {
                        mThumbService.sendBroadcast(req, true);
                    }
                    mRequestMap.remove(req.getKey());
                }
                mThumbService.trimThumb();
                sendEmptyMessage(MSG_GET_THUMB);
                break;
            case MSG_THUMB_GOT_FAILED:
                if (msg.obj != null && msg.obj instanceof ThumbLoadRequest) {
                    ThumbLoadRequest req = (ThumbLoadRequest) msg.obj;

                    Throwable error = req.getError();
                    // Only failures for the current account can be retried; a request from any
                    // other account is dropped.
                    if (LangUtils.equals(mThumbService.mCurrentAccount, req.mAccount)) {
                        // A DrasalioException with error code 5 reports authExpired for the
                        // request's account and drops the request without a retry.
                        if (error != null && error instanceof DrasalioException &&
                                ((DrasalioException)error).getErrorCode() == 5) {
                            mContext.getSubService(UserServiceImpl.class).authExpired(req.mAccount);
                            mRequestMap.remove(req.getKey());
                        } else if (req.hasSyncReq() && req.canRetry()) {
                            // A retried request keeps its map entry, so duplicates that arrive
                            // meanwhile still merge into it. It rejoins at the tail and does not
                            // go back through addRequest.
                            mThumbWaitRequest.add(req);
                        } else {
                            mRequestMap.remove(req.getKey());
                        }
                    } else {
                        mRequestMap.remove(req.getKey());
                    }

                    // Every failed request is broadcast, including one just queued for a retry.
                    mThumbService.sendBroadcast(req, false);
                }
                sendEmptyMessage(MSG_GET_THUMB);
                break;
            case MSG_ADD_REQS:
                // Elements that are not ThumbLoadRequest are skipped. The rest go to the tail, and
                // no MSG_GET_THUMB is posted here, so they wait for the next one.
                if(msg.obj != null && msg.obj instanceof Collection) {
                    Collection<?> reqs = (Collection<?>)msg.obj;
                    for (Object req : reqs) {
                        if (req instanceof ThumbLoadRequest) {
                            addRequest((ThumbLoadRequest)req, false);
                        }
                    }
                }
                break;
            default:
                super.handleMessage(msg);
        }
    }

    /**
     * Merges a request into the one already held for its key, or else stores it and queues it.
     * hightlight puts a new request at index 0. For a duplicate it moves the held request to the
     * front only while that request is still waiting: [A, B] with a highlighted duplicate of B
     * becomes [B, A]. A duplicate of a request already submitted is only attached as a
     * sub-request.
     */
    private synchronized void addRequest(ThumbLoadRequest request, boolean hightlight) {
        String key = request.getKey();
        ThumbLoadRequest req = mRequestMap.get(key);
        if (req != null) {
            req.addSubRquest(request);
            if(hightlight && mThumbWaitRequest.remove(req)) {
                mThumbWaitRequest.add(0, req);
            }
        } else {
            mRequestMap.put(key, request);
            if (hightlight) {
                mThumbWaitRequest.add(0, request);
            } else {
                mThumbWaitRequest.add(request);
            }
        }
    }

}
