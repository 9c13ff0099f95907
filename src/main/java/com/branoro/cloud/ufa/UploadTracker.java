/*
 * Turns the progress of one transfer into progress for the whole job by adding the byte count
 * already transferred before it, and reports against the job's total size rather than the
 * transfer's own total.
 */
package com.branoro.cloud.ufa;

import cn.drasalio.android.http.ISscTransListener;

import com.branoro.cloud.trans.DrasalioDef;

public class UploadTracker implements ISscTransListener {
    private DrasalioDef.OnUpDownload mListener;
    private long mTotalSzie;
    private long mTransLen;
    public UploadTracker(DrasalioDef.OnUpDownload listener,long size,long translen){
        mListener=listener;
        mTotalSzie=size;
        mTransLen=translen;
    }
    @Override
    public boolean onTransData(long len, long total) {
        // With mTransLen 1000 and len 200, the listener is told 1200 of mTotalSzie; the total
        // argument is ignored, and the listener's answer is returned negated.
        long totalTrans=mTransLen+len;
        return !mListener.onTransData(totalTrans, mTotalSzie);
    }

    public long getTotalSzie() {
        return mTotalSzie;
    }

    public long getTransLen() {
        return mTransLen;
    }

    public void setTotalSzie(long mTotalSzie) {
        this.mTotalSzie = mTotalSzie;
    }
    public void setTransLen(long mTransLen) {
        this.mTransLen = mTransLen;
    }

}
