package com.branoro.cloud.trans.impl;

import com.branoro.cloud.trans.DrasalioDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Where downloaded bytes go: a local file (appended to when resuming) or a caller's stream. It
 * also knows the position the download goes on from and how it ended.
 */
public class ScDownloadTransControl implements DrasalioDownload.DownloadTransControl {

    private OutputStream mOut;
    private boolean mOwnStream;
    private int mStartPos;
    private EndState mEndState = EndState.Transing;

    /**
     * Writes to the file; with append the download goes on after the bytes already there.
     */
    public void init(File file, boolean append) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        boolean resume = append && file.exists() && file.length() <= Integer.MAX_VALUE;
        mStartPos = resume ? (int) file.length() : 0;
        mOut = new FileOutputStream(file, resume);
        mOwnStream = true;
    }

    /**
     * Writes to the caller's stream, which the caller closes.
     */
    public void init(OutputStream out) {
        mOut = out;
        mOwnStream = false;
        mStartPos = 0;
    }

    public void setStartPos(int startPos) {
        mStartPos = startPos;
    }

    @Override
    public int getStartPos() {
        return mStartPos;
    }

    @Override
    public int addData(byte[] dataBytes, int bytesLen) throws IOException {
        if (bytesLen > 0) {
            mOut.write(dataBytes, 0, bytesLen);
        }
        return bytesLen;
    }

    @Override
    public void setEndState(EndState state) {
        mEndState = state;
    }

    /**
     * Ends the transfer: flushes, and closes the file it opened.
     */
    public void terminal() {
        if (mOut == null) {
            return;
        }
        try {
            mOut.flush();
            if (mOwnStream) {
                mOut.close();
            }
        } catch (IOException e) {
            // the bytes written so far stay in the file
        }
        mOut = null;
    }
}
