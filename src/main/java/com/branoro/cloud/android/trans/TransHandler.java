/*
 * Schedules transfer tasks. Queued items wait in insertion order in mTransQueue; startTransThread
 * moves ready ones into mTransingMap and starts a TransThread for each, while the running count is
 * under MAX_ALLOWED_TRANS_COUNT and the network is up. Direct tasks skip the queue, start at once
 * and raise the cap while they run; pause, dequeue and remove lower it again. Both collections are
 * guarded by this handler's monitor.
 */
package com.branoro.cloud.android.trans;

import android.util.SparseArray;

import cn.drasalio.android.utils.NetworkHelpers;

import com.branoro.cloud.android.DrasalioService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class TransHandler {
    private final DrasalioService mContext;
    /**
     * Starts at 2; each running direct task adds one, so direct work leaves the queued slots free.
     */
    private int MAX_ALLOWED_TRANS_COUNT = 2;

    private final SparseArray<TransModel> mTransingMap = new SparseArray<TransModel>();
    /**
     * LinkedHashMap keeps insertion order, so queued tasks start first come, first served;
     * re-enqueuing an id replaces the item but keeps its place.
     */
    private final LinkedHashMap<Integer, TransModel> mTransQueue = new LinkedHashMap<Integer, TransModel>();

    public TransHandler(DrasalioService drasalioService) {
        mContext = drasalioService;
    }

    public synchronized void clearWaitingTasks() {
        mTransQueue.clear();
    }
    public synchronized int getTransingTaskCount() {
        return mTransingMap.size();
    }
    public synchronized int getWaitingTaskCount() {
        return mTransQueue.size();
    }

    public void enqueueTrans(TransModel item) {
        if (item == null)
            return;

        int tid = item.getInt("_id");
        synchronized (this) {
            TransModel _item = mTransingMap.get(tid);
            if (_item == null) {
                // A task that is no longer WAITING is dropped from the queue instead of being
                // held.
                if (!item.isReadyToStart()) {
                    mTransQueue.remove(tid);
                    return;
                }
                // Starts now, ignoring both the cap and the network check, then raises the cap to
                // match.
                if (item.getBoolean(TransModel.DIRECT_TASK) == true) {
                    mTransingMap.put(tid, item);
                    (new TransThread(item, mContext, this)).start();
                    MAX_ALLOWED_TRANS_COUNT++;
                } else {
                    mTransQueue.put(tid, item);
                }
            } else {
                // Already running: only an incoming PAUSED status acts, pausing the live thread
                // and freeing its slot.
                int status = item.getInt(TransModel.STATUS);
                switch (status) {
                    case TransModel.STATUS_PAUSED:
                        if (_item.mTransThread != null) {
                            _item.mTransThread.pause();
                            if (item.getBoolean(TransModel.DIRECT_TASK) == true) {
                                MAX_ALLOWED_TRANS_COUNT = MAX_ALLOWED_TRANS_COUNT - 1;
                            }
                            mTransingMap.remove(tid);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    void dequeueTrans(int id) {
        synchronized (this) {
            TransModel _item = mTransingMap.get(id);
            if (_item == null) {
                return;
            }
            mTransingMap.remove(id);
            if (_item.getBoolean(TransModel.DIRECT_TASK) == true) {
                MAX_ALLOWED_TRANS_COUNT = MAX_ALLOWED_TRANS_COUNT - 1;
            }
            if (_item.mTransThread != null) {
                _item.mTransThread.pause();
            }
        }
    }

    public void removeTaskByID(int id) {
        TransModel _item = null;
        synchronized (this) {
            _item = mTransQueue.remove(id);
        }
        // A queued task has no thread yet; for a download, only its partial file at TEMP_PATH is
        // deleted.
        if (_item != null) {

            if (_item.getInt(TransModel.TASK_TYPE) == TransModel.TASK_DOWNLOAD) {
                File file = new File(_item.getString(TransModel.TEMP_PATH));
                if (file.exists())
                    file.delete();
            }
        } else {
            // Not queued: release the running slot under the lock, then ask the thread to remove
            // the task outside it.
            synchronized (this) {
                _item = mTransingMap.get(id);
                if (_item != null) {
                    mTransingMap.remove(id);
                    if (_item.getBoolean(TransModel.DIRECT_TASK) == true) {
                        MAX_ALLOWED_TRANS_COUNT = MAX_ALLOWED_TRANS_COUNT - 1;
                    }
                }
            }
            if (_item != null) {
                _item.mTransThread.remove();
            }
        }

    }

    public synchronized void startTransThread() {
        Iterator<Integer> iterator = mTransQueue.keySet().iterator();
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // Stops at the cap, at the end of the queue, or on a failed network check, leaving the
        // rest for a later call.
        while (mTransingMap.size() < MAX_ALLOWED_TRANS_COUNT
                && iterator.hasNext() && NetworkHelpers.isNetworkAvailable(mContext, true, true)) {
            Integer key = iterator.next();
            TransModel _item = mTransQueue.get(key);
            if (_item.isReadyToStart()) {
                if (mTransingMap.get(key) == null) {
                    mTransingMap.put(key, _item);
                    (new TransThread(_item, mContext, this)).start();
                    ids.add(key);
                }
            }
        }
        // Removal waits until the loop ends, because changing mTransQueue during key iteration
        // would throw ConcurrentModificationException.
        for (Integer id : ids) {
            mTransQueue.remove(id);
        }
    }
}
