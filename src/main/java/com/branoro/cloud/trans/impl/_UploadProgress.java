package com.branoro.cloud.trans.impl;

import com.branoro.cloud.trans.DrasalioDef;
import com.branoro.cloud.trans.DrasalioUpload;

/**
 * Counts the bytes of an upload against the file size and reports them to the listener.
 */
class _UploadProgress {

    private DrasalioDef.OnUpDownload mListener;
    private long mTotal;
    private long mTransferred;

    public void init(DrasalioUpload.RequestUploadInfo info, DrasalioDef.OnUpDownload listener) {
        mListener = listener;
        mTotal = info.getFileSize();
        mTransferred = 0;
    }

    /**
     * @return false when the listener asks to stop
     */
    public boolean TransBytes(long length) {
        mTransferred = Math.min(mTotal, mTransferred + length);
        return mListener == null || mListener.onTransData(mTransferred, mTotal);
    }
}
