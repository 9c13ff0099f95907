package com.branoro.cloud.trans.impl;

import com.branoro.cloud.trans.DrasalioDef;
import com.branoro.cloud.trans.DrasalioDownload;

/**
 * Counts the bytes of a download (from where it resumed) against the file size, reports them to
 * the listener and remembers when the listener asked to stop.
 */
class _DownloadProgress {

    private DrasalioDef.OnUpDownload mListener;
    private long mTotal;
    private long mTransferred;
    private boolean mCanceled;

    public void init(DrasalioDownload.RequestDownloadInfo info, DrasalioDef.OnUpDownload listener) {
        mListener = listener;
        mTotal = info != null ? info.getFileSize() : 0;
        mTransferred = 0;
        mCanceled = false;
    }

    public void startTrans(DrasalioDownload.DownloadTransControl control) {
        mTransferred = control.getStartPos();
        mCanceled = false;
    }

    public void TransBytes(int length) {
        if (length <= 0) {
            return;
        }
        mTransferred += length;
        if (mListener != null && !mListener.onTransData(mTransferred, mTotal)) {
            mCanceled = true;
        }
    }

    public boolean getIsCanceled() {
        return mCanceled;
    }
}
