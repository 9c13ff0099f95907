/*
 * Describes one thumbnail download for an account, file and size. Its key lets requests for the
 * same account, file and dimensions be merged, with the merged ones attached as subrequests. It
 * records failures to decide on retries and reports whether any, or all, of the merged requests
 * came from sync.
 */
package com.branoro.cloud.android.thumb;

import android.os.Bundle;

import com.branoro.cloud.client.exception.ConfigForbiddenException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class ThumbLoadRequest {
	
	public final long mGid;
	
	public final long mFid;
	
	public final String mPath;
	
	public final String mAccount;
	
	public int mWidth;
	
	public int mHeight;
	
	public final boolean mNeedBroadcast;
	
	public final boolean mFromSync;
	
	public final Bundle mExtraData;
	
	public File mDestFile;
	
	private int mRetryCount = 0;
	
	protected Throwable mError;
	
	protected ArrayList<ThumbLoadRequest> mSubs;
	
	public ThumbLoadRequest(String account, String path,  long gid, long fileId, int width, int height, Bundle extraData, boolean notify, boolean fromSync) {
		mAccount = account;
		mPath = path;
		mGid = gid;
		mFid = fileId;
		mWidth = width;
		mHeight = height;
		mExtraData = extraData;
		mNeedBroadcast = notify;
		mFromSync = fromSync;
		mSubs = new ArrayList<ThumbLoadRequest>();
	}
	
	/**
	 * For example, account "a", fid 7 and 96x96 give "a@7-96-96"; a null account is formatted as
	 * "null".
	 */
	public String getKey() {
		return String.format("%s@%d-%d-%d", mAccount, mFid, mWidth, mHeight);
	}
	
	public void addSubRquest(ThumbLoadRequest request) {
		mSubs.add(request);
	}
	
	private final static int MAX_TRY_COUNT = 3;
	
	/**
	 * Keeps the latest error and counts one more attempt toward MAX_TRY_COUNT.
	 */
	public void markFailed(Throwable e) {
		mError = e;
		mRetryCount ++;
	}
	
	public Throwable getError() {
		return mError;
	}
	
	/**
	 * True if this request or any subrequest came from sync; the loop stops at the first match.
	 */
	public boolean hasSyncReq() {
		boolean rev = mFromSync;
		if(mFromSync == false && mSubs != null) {
			Iterator<ThumbLoadRequest> i = mSubs.iterator();
			while(i.hasNext()) {
				ThumbLoadRequest item = i.next();
				rev |= item.mFromSync;
				if(rev) {
					break;
				}
			}
		}
		return rev;
	}
	
	/**
	 * After two failures the count is 2 and a retry is allowed; a third failure makes it 3 and
	 * stops retries. A ConfigForbiddenException as the last error stops retries at any count.
	 */
	public boolean canRetry() {
		return mRetryCount < MAX_TRY_COUNT && (mError == null || !(mError instanceof ConfigForbiddenException));
	}
	
	/**
	 * True only if this request and every subrequest came from sync; a request that is not from
	 * sync returns false without checking its subrequests.
	 */
	public boolean isOnlyFromSync() {
		boolean rev = mFromSync;
		if(mFromSync == true && mSubs != null) {
			Iterator<ThumbLoadRequest> i = mSubs.iterator();
			while(i.hasNext()) {
				ThumbLoadRequest item = i.next();
				rev &= item.mFromSync;
				if(!rev) {
					break;
				}
			}
		}
		return rev;
	}
}
