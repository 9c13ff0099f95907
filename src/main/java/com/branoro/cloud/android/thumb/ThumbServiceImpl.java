/*
 * Caches file thumbnails on disk for the current account and serves them through a binder stub.
 * Size and count limits, default dimensions, the cache path, the sync flag, per-scope network
 * permissions and the sync state all live in one SharedPreferences file. config and configNetwork
 * only write that file; the change listener reloads it into fields through initPref. getThumb
 * checks a cached path against the requested size by parsing the file name. loadThumb and
 * syncThumb post work to a lazily built handler on the service's common thread, and account
 * callbacks recount the cache, pause or reset the stored sync state, and delete an old account's
 * files.
 */
package com.branoro.cloud.android.thumb;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.drasalio.android.log.Log;
import cn.drasalio.android.utils.CacheUtils;
import cn.drasalio.android.utils.FileUtils;
import cn.drasalio.android.utils.NetworkHelpers;

import com.branoro.cloud.android.IDrasalioService;
import com.branoro.cloud.android.DrasalioService;
import com.branoro.cloud.android.filesync.FileProvider;
import com.branoro.cloud.android.user.UserServiceImpl;
import com.branoro.cloud.client.DrasalioLilacAPI;

import java.io.File;
import java.net.ConnectException;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.util.LangUtils;

public class ThumbServiceImpl extends IThumbService.Stub implements IDrasalioService,SharedPreferences.OnSharedPreferenceChangeListener{
	protected static final String LOG_TAG = "IThumbServiceImpl";
	private static final boolean LOGV = false;
	private static final String PREF_NAME = "sc_thumb_serv";
	private static final String PREF_KEY_MAX_THUMB_SIZE = "thumb_max_size";
	private static final String PREF_KEY_MAX_THUMB_COUNT = "thumb_max_count";
	private static final String PREF_KEY_NETWORK_CONFIG = "network_config";
	private static final String PREF_KEY_THUMB_INTER_PATH = "thumb_path";
	private static final String PREF_KEY_THUMB_SYNC = "thumb_sync";
	private static final String PREF_KEY_THUMB_DEF_WIDTH = "thumb_def_width";
	private static final String PREF_KEY_THUMB_DEF_HEIGHT = "thumb_def_height";
	private static final String PREF_KEY_THUMB_SYNC_STATE = "thumb_sync_state";


	private static final String THUMB_SUB_PATH = "thumb_cache";
	protected static final String THUMB_EXT = ".jpg";
	protected static final String TEMP_EXT = ".tmp";
	private static final int SCOP_BIT_NET = 2;
	
	/**
	 * Each scope owns two bits, bit 0 allowing mobile and bit 1 allowing roaming, and a scope
	 * constant is the shift amount, so the normal scope uses bits 0–1 and the sync scope bits 2–3.
	 */
	private static final int NET_MASK_MOBILE = 1;
	private static final int NET_MASK_ROAMING = 2;
	private static final int NET_MASK_ALL = NET_MASK_MOBILE | NET_MASK_ROAMING;
	public static final int NET_SCOP_THUMB_NORMAL = 0;
	public static final int NET_SCOP_THUMB_SYNC = 2;
	
	private static final long DEF_MAX_THUMB_SIZE = 20*1024*1024L;//20M
	private static final int DEF_MAX_THUMB_COUNT = 3000;
	private static final int DEF_THUMB_WIDTH = 96;
	private static final int DEF_THUMB_HEIGHT = 96;
	private static final boolean DEF_THUMB_SYNC = false;
	private static final int DEF_NET_CONFIG = 0x07;
	
	/**
	 * setPrefValue raises stored limits to at least these floors, so a configured limit of 0 still
	 * yields 200 KB and 30 files.
	 */
	private static final long MIN_THUMB_SIZE = 200*1024L;//200k
	private static final int MIN_THUMB_COUNT = 30;
	
	private DrasalioService mContext;
	private ContentResolver mResolver;

	/**
	 * Running totals stay at -1 until initThumbSize scans the account directory; saveToDB then
	 * adjusts them by deltas.
	 */
	private long mThumbSize = -1;
	private int mThumbCount = -1;
	private long mMaxThumbSize;
	private int mMaxThumbCount;
	protected int mDefThumbWidth;
	protected int mDefThumbHeight;
	private String mThumbPath;
	protected String mCurrentAccount;
	private boolean mThumbSync;
	private int mNetConfig;
	private SharedPreferences mPreferences;
	private BroadcastReceiver mFileSyncReceiver;
	private DrasalioLilacAPI mApi;
	private ThumbSyncHandler mSyncHandler;
	protected final ThreadPoolExecutor mThumbExecutor;
	
	public ThumbServiceImpl(DrasalioService context){
		mContext = context;
		mResolver = mContext.getContentResolver();
		// With zero core threads and an unbounded queue, ThreadPoolExecutor queues every task and
		// runs at most one worker, which exits after one idle second.
		mThumbExecutor = new ThreadPoolExecutor(0,Integer.MAX_VALUE,1000,TimeUnit.MILLISECONDS,new LinkedBlockingQueue<Runnable>());
		mPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
		IntentFilter filter = FileProvider.getSyncBroadcastFilter();
		mFileSyncReceiver = new BroadcastReceiver() {
				
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					intent.getData();
					intent.getIntExtra("state", -1);
				} catch (Throwable t) {
					Log.w(LOG_TAG, "Meet unscheduled exception", t);
				}
			}
		};
		mContext.registerReceiver(mFileSyncReceiver, filter);
		// The listener is registered before initPref, so every later write to this preferences
		// file reloads the fields.
		mPreferences.registerOnSharedPreferenceChangeListener(this);
		initPref();
	}
	
	/**
	 * Reads every setting with its default and applies it through setPrefValue, then posts message
	 * 2 without a request when sync is enabled but not yet done.
	 */
	private void initPref(){
		long maxThumbSize = mPreferences.getLong(PREF_KEY_MAX_THUMB_SIZE, DEF_MAX_THUMB_SIZE);
		int maxThumbCount = mPreferences.getInt(PREF_KEY_MAX_THUMB_COUNT, DEF_MAX_THUMB_COUNT);
		String thumbPath = mPreferences.getString(PREF_KEY_THUMB_INTER_PATH, null);
		boolean thumbSync = mPreferences.getBoolean(PREF_KEY_THUMB_SYNC, DEF_THUMB_SYNC);
		int defThumbWidth = mPreferences.getInt(PREF_KEY_THUMB_DEF_WIDTH,DEF_THUMB_WIDTH);
		int defThumbHeight = mPreferences.getInt(PREF_KEY_THUMB_DEF_HEIGHT, DEF_THUMB_HEIGHT);
		int netConfig = mPreferences.getInt(PREF_KEY_NETWORK_CONFIG, DEF_NET_CONFIG);
		setPrefValue(maxThumbSize, maxThumbCount, thumbPath, thumbSync, defThumbWidth, defThumbHeight, netConfig);
		if(mThumbSync && getThumbSyncState() != SYNC_STATE_DONE)
			getHandler().obtainMessage(2).sendToTarget();
	}
	
	/**
	 * Clamps before storing: a width of 0 becomes 96 and a 100 KB size limit becomes 200 KB, while
	 * mNetConfig is taken as stored.
	 */
	private void setPrefValue(long maxThumbSize,int maxThumbCount,String thumbPath,boolean thumbSync,int defThumbWidth,int defThumbHeight,int netConfig){
		mMaxThumbSize = Math.max(maxThumbSize, MIN_THUMB_SIZE);
		mMaxThumbCount = Math.max(maxThumbCount, MIN_THUMB_COUNT);
		mThumbPath = thumbPath;
		mThumbSync = thumbSync;
		mDefThumbWidth = defThumbWidth>0?defThumbWidth:DEF_THUMB_WIDTH;
		mDefThumbHeight = defThumbHeight>0?defThumbHeight:DEF_THUMB_HEIGHT;
		mNetConfig = netConfig;
	}

	@Override
	public void config(long maxThumbSize, int maxThumbCount, String thumbPath,boolean thumbSync, int defWidth, int defHeight) throws RemoteException {
		SharedPreferences.Editor editor = mPreferences.edit();
		// The raw arguments are compared with the clamped fields, so with a 100 KB request and a
		// stored 200 KB limit this counts as changed on every call.
		boolean thumbSizeChanged = (maxThumbSize != mMaxThumbSize || maxThumbCount != mMaxThumbCount);
		editor.putLong(PREF_KEY_MAX_THUMB_SIZE, maxThumbSize);		
		editor.putInt(PREF_KEY_MAX_THUMB_COUNT, maxThumbCount);
		editor.putString(PREF_KEY_THUMB_INTER_PATH, thumbPath);
		editor.putBoolean(PREF_KEY_THUMB_SYNC, thumbSync);
		editor.putInt(PREF_KEY_THUMB_DEF_WIDTH, defWidth);
		editor.putInt(PREF_KEY_THUMB_DEF_HEIGHT, defHeight);
		editor.commit();		
		// syncThumb reads mThumbSync and the other fields, not the values just written, so it acts
		// only once the listener has reloaded them.
		if(thumbSync){
			if(thumbSizeChanged)
				resetSyncState(false);
			syncThumb();
		}
	}

	@Override
	public void configNetwork(int netScope, boolean enableMobile, boolean enableRoaming) throws RemoteException {
		int oldCfg = mPreferences.getInt(PREF_KEY_NETWORK_CONFIG, DEF_NET_CONFIG);
		int newCfg = 0;
		if (enableMobile)
			newCfg |= NET_MASK_MOBILE;
		if (enableRoaming)
			newCfg |= NET_MASK_ROAMING;
		// Example: an old value of 1 (normal mobile) with scope 2 and both flags gives newCfg 3<<2
		// = 12 and mask 12, so the result is (1 & ~12) | 12 = 13, which leaves the other scope's
		// bits intact.
		newCfg = newCfg<<netScope;
		int mask = (NET_MASK_ALL<<netScope);
		newCfg = (oldCfg & (~mask)) | newCfg;
		// Writing only on change avoids a needless listener reload through initPref.
		if (oldCfg != newCfg) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt(PREF_KEY_NETWORK_CONFIG, newCfg);
			editor.commit();
		}
	}

	@Override
	public void syncThumb() {
		// Posts message 1 only when sync is enabled, not finished, and apiCanWork allows network
		// use in the sync scope.
		if(mThumbSync && getThumbSyncState() != SYNC_STATE_DONE && apiCanWork())
			getHandler().obtainMessage(1).sendToTarget();
	}

	
	/**
	 * Requires a current account, an API object and unexpired auth, then asks isNetAvailable in
	 * sync mode for a result of at least 1.
	 */
	public boolean apiCanWork() {
		if (TextUtils.isEmpty(mCurrentAccount)
				|| getCurrentApi() == null
				|| mContext.getSubService(UserServiceImpl.class).isAuthExpired(mCurrentAccount))
			return false;
		else
			return (isNetAvailable(true) >= 1);
	}
	
	protected DrasalioLilacAPI getCurrentApi() {
		if (mApi == null)
			mApi = mContext.getCurrentApi();
		return mApi;
	}

	/**
	 * Returns -1 when no network is up at all, 0 when one is up but this scope's mobile or roaming
	 * flags rule it out, and 1 when it may be used.
	 */
	protected int isNetAvailable(boolean syncMode) {
		if (!NetworkHelpers.isNetworkAvailable(mContext))
			return -1;
		boolean available = NetworkHelpers.isNetworkAvailable(mContext,
				getNetConfig(syncMode ? NET_SCOP_THUMB_SYNC : NET_SCOP_THUMB_NORMAL,
						NET_MASK_MOBILE), getNetConfig(
						syncMode ? NET_SCOP_THUMB_SYNC
								: NET_SCOP_THUMB_NORMAL, NET_MASK_ROAMING));
		return available ? 1 : 0;
	}
	
	/**
	 * Example: with mNetConfig 13, scope 2 and the roaming mask, 13>>2 = 3, 3&3 = 3, and 3&2 != 0
	 * gives true.
	 */
	private boolean getNetConfig(int netScope, int netMask) {
		int value = mNetConfig >> netScope;
		value = value & NET_MASK_ALL;
		return (value & netMask) != 0;
	}
	
	@Override
	public String getThumb(long fid, int def_width, int def_height) {
		return getThumb(fid, def_width, def_height, false, null);
	}

	/**
	 * In direct mode a missing database path is searched for on disk and recorded; otherwise a hit
	 * marks the access time. inOutSize receives the cached image's real size.
	 */
	protected String getThumb(long fid, int def_width, int def_height,boolean direct,Rect inOutSize){
		if (fid < 0)
			return null;
		// Zero or negative sizes fall back to the configured defaults.
		int width = def_width > 0 ? def_width : mDefThumbWidth;
		int height = def_height > 0 ? def_height : mDefThumbHeight;
		ThumbModel model = ThumbModel.getThumb(mResolver, fid);
		if (model == null) 
			return null;
		String path = model.getString("path");
		if (direct && TextUtils.isEmpty(path)) {
			File thumbPath = getThumbPath(mCurrentAccount);
			// A prefix match on the fid string can pick "123-96-96.jpg" for fid 12;
			// isThumbAvailable then rejects it because the first field differs.
			path = findByPrefex(thumbPath, fid + "");
			model.updatePath(mCurrentAccount,path);
		}
		if (!isThumbAvailable(path, fid, width, height, inOutSize))
			return null;
		if (!direct) {
			model.updateAccess();
		}
		model.commitChange(mResolver);
		return path;
	}

	/**
	 * Tries the configured path, then the external cache, then the internal cache, taking the
	 * first writable or creatable directory and appending the account as a subdirectory. It
	 * returns null when none works.
	 */
	protected File getThumbPath(String account) {
		File thumbPath = null;
		if (!TextUtils.isEmpty(mThumbPath))
			thumbPath = getDir(new File(mThumbPath));
		if (thumbPath == null)
			thumbPath = getDir(new File(CacheUtils.getExternalCacheDir(mContext, true), THUMB_SUB_PATH));
		if (thumbPath == null)
			thumbPath = getDir(new File(mContext.getCacheDir(), THUMB_SUB_PATH));
		if (thumbPath != null) {
			// 0775 leaves the cache directory group-writable.
			FileUtils.setPermissions(thumbPath.getAbsolutePath(),
					0775, -1, -1);
		}
		if (thumbPath != null && !TextUtils.isEmpty(account)) {
			thumbPath = getDir(new File(thumbPath, account));
			if(thumbPath != null)
				FileUtils.setPermissions(thumbPath.getAbsolutePath(), 0775,
					-1, -1);
		}
		return thumbPath;
	}
	
	/**
	 * Returns the file only if it is a writable existing directory or one mkdirs just created;
	 * otherwise, or on any exception, it returns null.
	 */
	private static File getDir(File file) {
		if (file == null)
			return null;
		try{ 
			// an existing plain file cannot be used as a directory
			if (file.exists() && !file.isDirectory())
				return null;
			if (file.isDirectory()) {
				if (!file.canWrite())
					file = null;
			} else {
				boolean result = file.mkdirs();
				if(!result)
					file = null;
			}
		}catch(Exception e){
			file = null;
		}
		return file;
	}
	
	private static String findByPrefex(File dir, String prefix) {
		if (dir == null)
			return null;
		String find = null;
		// Returns the first matching ".jpg" in listing order, which File.listFiles does not
		// define.
		for (File file : dir.listFiles()) {
			String name = file.getName();
			if (name.startsWith(prefix) && name.endsWith(THUMB_EXT)) {
				find = file.getAbsolutePath();
				break;
			}
		}
		return find;
	}
	
	/**
	 * Example: "42-128-96.jpg" for fid 42 at 96x96 passes and sets inOutSize to 128x96. A 160-wide
	 * request fails, yet inOutSize is still set to the real size.
	 */
	private static boolean isThumbAvailable(String path, long fid, int width, int height,Rect inOutSize) {
		if (TextUtils.isEmpty(path))
			return false;
		File file = new File(path);
		if (!file.exists() || !file.isFile())
			return false;
		String name = file.getName();
		name = name.substring(0, name.length() - THUMB_EXT.length());
		boolean result = false;
		try {
			// file name is "<fid>-<width>-<height>.jpg"
			String[] values = name.split("-");
			if (values.length != 3)
				return false;
			boolean compare = LangUtils.equals(values[0], String.valueOf(fid));
			int real_width = Integer.parseInt(values[1]);
			int real_height = Integer.parseInt(values[2]);
			compare &= (real_width >= width);
			compare &= (real_height >= height);
			result = compare;
			if(inOutSize!=null)
				inOutSize.set(0, 0, real_width, real_height);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Repoints the database row at the new file and adjusts the totals by the difference:
	 * replacing a 10 KB file with a 12 KB one adds 2 KB and no count. A missing old file adds 0
	 * bytes to the subtraction and one to the count. Synchronized with initThumbSize and
	 * cleanThumb.
	 */
	protected synchronized boolean saveToDB(ThumbLoadRequest param) {
		if (param == null || param.mDestFile == null)
			return true;
		ThumbModel model = ThumbModel.getThumb(mResolver, param.mFid);
		String oldPath = model.getString("path");
		long thumbSize = 0;
		int thumbCount = 0;
		if (!TextUtils.isEmpty(oldPath)){
			File oldFile = new File(oldPath);
			thumbSize = oldFile.length();
			thumbCount = oldFile.exists()?1:0;
		}
		model.updatePath(param.mAccount,param.mDestFile.getAbsolutePath());
		model.commitChange(mResolver);
		mThumbSize = mThumbSize + param.mDestFile.length() - thumbSize;
		mThumbCount = mThumbCount + 1 - thumbCount;
		return true;
	}

	protected void trimThumb(){
		// Returns at once while both running totals are within the clamped limits.
		if (mThumbSize <= mMaxThumbSize && mThumbCount <= mMaxThumbCount)
			return;
		if (mThumbSize <= mMaxThumbSize) {
			// only the count limit is exceeded; nothing is trimmed
		}
	}
	
	@Override
	public void loadThumb(long taskId, long fid, String path, int width,
			int height, Bundle extraData,boolean needBroadcast) throws RemoteException {
		// The request captures the current account at call time; fid 0 is refused here although
		// getThumb accepts it.
		ThumbLoadRequest param = new ThumbLoadRequest(mCurrentAccount, path, taskId, fid,width,height,extraData,needBroadcast,false);
		if (!NetworkHelpers.isNetworkAvailable(mContext) || fid <= 0) {
			// Without a network, or with a non-positive fid, the caller gets a failure broadcast
			// only if it asked for broadcasts.
			if(needBroadcast){
				sendBroadcast(param,false);
			}
		} else {
			getHandler().obtainMessage(2, param).sendToTarget();
		}
	}
	
	/**
	 * Synchronized so concurrent binder calls build a single handler on the common thread's
	 * looper.
	 */
	protected synchronized Handler getHandler() {
		if (mSyncHandler == null)
			mSyncHandler = new ThumbSyncHandler(mContext.getCommonThread().getLooper(),this,mContext);
		return mSyncHandler;
	}
	
	protected void sendBroadcast(ThumbLoadRequest param,boolean success) {
		Log.d(LOG_TAG,"sendBroadcast:"+System.currentTimeMillis()+" "+param.mPath);
		// Sub-requests are broadcast first and each checks its own flag, so they are notified even
		// when the parent needs no broadcast.
		if(param.mSubs != null){
			for(ThumbLoadRequest subParam:param.mSubs){
				sendBroadcast(subParam,success);
			}
		}
		if(!param.mNeedBroadcast)
			return;
		Intent intent = new Intent(DrasalioService.ACTION_THUMB_LOADED);
		intent.putExtra("extra_path", param.mPath);
		intent.putExtra("extra_key", param.mFid+"");
		intent.putExtra("extra_account", param.mAccount);
		intent.putExtra("extra_width", param.mWidth);
		intent.putExtra("extra_height", param.mHeight);
		intent.putExtra("extra_extra", param.mExtraData);
		// Success needs both the flag and a destination file; otherwise the request's own error is
		// sent, or a ConnectException when none was recorded.
		if(success && param.mDestFile!=null)
			intent.putExtra("extra_dest", param.mDestFile.getAbsolutePath());
		else
			intent.putExtra("error",param.mError!=null?param.mError:new ConnectException("Network is not available"));
		mContext.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
	}

	@Override
	public long needKeepService() {
		// Reports 0 when there is no account, or when sync is off or done and no executor task is
		// active; otherwise -1.
		if(TextUtils.isEmpty(mCurrentAccount))
			return 0;
		if ((!mThumbSync || getThumbSyncState() == SYNC_STATE_DONE)
				&& mThumbExecutor.getActiveCount() <= 0)
			return 0;
		return -1;
	}

	@Override
	public void getNeedHandleAction(Set<String> actions) {
		// nothing
	}

	@Override
	public void onReceiveAction(Intent intent) {
		// nothing
	}

	@Override
	public void onLogined(String account) {
		// Acts only when the login is for the current account: the cache is recounted before sync
		// restarts.
		if(LangUtils.equals(mCurrentAccount,account)){
			initThumbSize(account);
			syncThumb();
		}
	}

	/**
	 * Counts every plain file in the account directory, whatever its extension, and replaces both
	 * running totals.
	 */
	private synchronized long initThumbSize(String account){
		File path = getThumbPath(account);
		long result = 0;
		int count = 0;
		for(File file:path.listFiles()){
			if(file!=null && file.isFile()){
				result +=file.length();
				count++;
			}
		}
		mThumbSize = result;
		mThumbCount = count;
		return result;
	}

	@Override
	public void onCurrentAccountChanged(String account, String currentAccount) {
		Log.d(LOG_TAG,"Current account is:"+currentAccount);
		mCurrentAccount = currentAccount;
		// The first argument is the previous account; on a real switch its sync is paused, its
		// cache deleted and the cached API dropped before the new account is counted.
		if(!TextUtils.isEmpty(account) && !LangUtils.equals(account, currentAccount)){
			syncPause();
			cleanThumb(account);
			mApi = null;
		}
		initThumbSize(currentAccount);
		syncThumb();		
	}

	@Override
	public void onDataCleared(String account) {
		// An empty account means all data was cleared, so it is handled like the current account.
		if(TextUtils.isEmpty(account) || LangUtils.equals(account, mCurrentAccount)){
			resetSyncState(true);
			initThumbSize(mCurrentAccount);
			syncThumb();
		}
	}
	
	@Override
	public void onClearUserData(String account,boolean isCache) {
		cleanThumb(account);
	}

	/**
	 * Deletes the account's files, its directory and its database rows, then zeroes the totals and
	 * resets the sync state to unstarted.
	 */
	private synchronized void cleanThumb(String account){
		File path = getThumbPath(account);
		for(File file:path.listFiles())
			file.delete();
		path.delete();
		ThumbModel.cleanByAccount(mResolver, account);
		mThumbSize = 0;
		mThumbCount = 0;
		resetSyncState(true);
	}

	@Override
	public long computeUserDataSize(String account) {
		return initThumbSize(account);
	}

	@Override
	public void onNetChanged() {
		syncThumb();
	}

	@Override
	public void onLogout(String account) {
		if(LangUtils.equals(mCurrentAccount,account)){
			syncPause();
			mApi = null;
		}
	}

	@Override
	public void onDestroy() {
		if (mPreferences != null) {
			// syncPause reads preferences, so it must run before mPreferences is set to null.
			syncPause();
			mPreferences.unregisterOnSharedPreferenceChangeListener(this);
			mPreferences = null;
		}
		if(mThumbExecutor != null){
			try {
				mThumbExecutor.shutdown();
				// Waits up to five seconds for queued thumbnail work; an interrupt just ends the
				// wait.
				mThumbExecutor.awaitTermination(5000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
		}
		mContext.unregisterReceiver(mFileSyncReceiver);
	}

	/**
	 * With all=true the state becomes UNSTART, which the switch does not match, so it stays there.
	 * With all=false any state from preparing onward becomes DATA_READY, while UNSTART and the two
	 * wait states are kept.
	 */
	private synchronized void resetSyncState(boolean all){
		if(all)
			setThumbSyncState(SYNC_STATE_UNSTART);
		int state = getThumbSyncState();
		switch(state){
			case SYNC_STATE_PERPARING:
			case SYNC_STATE_PAUSE:
			case SYNC_STATE_RUNNING:
			case SYNC_STATE_DONE:
			case SYNC_STATE_DATA_READY:
				setThumbSyncState(SYNC_STATE_DATA_READY);
		}
	}

	/**
	 * Only a running sync or a wait for data has a paused form; other states are left as they are.
	 */
	private synchronized void syncPause(){
		int state = getThumbSyncState();
		switch(state){
			case SYNC_STATE_RUNNING:
				setThumbSyncState(SYNC_STATE_PAUSE);
				break;
			case SYNC_STATE_WAIT_DATA:
				setThumbSyncState(SYNC_STATE_WAIT_DATA_PAUSE);
				break;
		}
	}
	
	private void setThumbSyncState(int state){
		// The state is persisted, so it survives restarts. Because the listener watches every key,
		// each state write also reruns initPref.
		mPreferences.edit().putInt(PREF_KEY_THUMB_SYNC_STATE, state).commit();
	}
	
	private int getThumbSyncState(){
		return mPreferences.getInt(PREF_KEY_THUMB_SYNC_STATE, SYNC_STATE_UNSTART);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Reloads every setting whatever key changed.
		initPref();		
	}
	
	/**
	 * Codes are compared only for equality, so their numeric order does not follow the sync
	 * lifecycle.
	 */
	private static final int SYNC_STATE_UNSTART = -1;
	private static final int SYNC_STATE_WAIT_DATA = 0;
	private static final int SYNC_STATE_DATA_READY = 2;
	private static final int SYNC_STATE_WAIT_DATA_PAUSE = 1;
	private static final int SYNC_STATE_PERPARING = 3;
	private static final int SYNC_STATE_RUNNING = 4;
	private static final int SYNC_STATE_PAUSE = 5;
	private static final int SYNC_STATE_DONE = 6;
}
