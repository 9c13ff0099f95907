/*
 * Routes every content-provider request to one of several sub-providers that are created together.
 * onCreate numbers their URI patterns in one UriMatcher and records, per match code, the owning
 * sub-provider, the SQLiteOpenHelper serving it and whether it batches operations itself; it also
 * records which call method names each sub-provider answers. query, insert, update, delete, bulk
 * insert and getType each resolve the URI to a match code, look up the owner and pass it that
 * helper's database, or null when no helper is registered. applyBatch splits operations between
 * the base class and sub-providers and puts the results back in input order.
 */
package com.branoro.cloud.android;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import com.branoro.cloud.android.filesync.FileProvider;
import com.branoro.cloud.android.group.GroupProvider;
import com.branoro.cloud.android.share.ShareProvider;
import com.branoro.cloud.android.task.SyncTaskProvider;
import com.branoro.cloud.android.thumb.ThumbProvider;
import com.branoro.cloud.android.trans.TransProvider;
import com.branoro.cloud.android.user.UserModel;

import java.util.ArrayList;
import java.util.HashMap;

public class DrasalioProvider extends AbsContentProvider {
	private static final int BASE_MATCH = 0x0000;
	private static final String URI_PATH_CALL = "call";
	/**
	 * Match code 0 is reserved for the call URI, and sub-provider codes start at 1, so they never
	 * collide with it.
	 */
	private static final int CALL_MATCH = BASE_MATCH + 0;
	
	/**
	 * Both URIs are built on first use and kept in static fields, so later calls from any instance
	 * reuse them.
	 */
	private static Uri sContentUri = null;
	private static Uri sCallUri = null;
	
	public static Uri getContentUri() {
		if (sContentUri == null) {
			final String authority = getAuthority();
			sContentUri = Uri.parse("content://" + authority);
		}
		return sContentUri;
	}
	
	public static Uri getCallUri() {
		if (sCallUri == null) {
			sCallUri = Uri.withAppendedPath(getContentUri(), URI_PATH_CALL);
		}
		return sCallUri;
	}
	
	/**
	 * Maps each match code to its owning sub-provider; a code with no entry is treated as an
	 * unknown URI and throws.
	 */
	private SparseArray<AbsSubProvider<DrasalioProvider>> mMatchProviders;
	/**
	 * Match codes whose operations a sub-provider applies itself in applyBatch; when this is
	 * empty, the whole batch goes to the base class.
	 */
	private SparseArray<AbsSubProvider<DrasalioProvider>> mBatchProviders;
	/**
	 * Helpers keyed by match code, filled by the sub-providers; operations on a code with no entry
	 * receive a null database.
	 */
	private SparseArray<SQLiteOpenHelper> mOpenHelpers;
	/**
	 * Maps a call method name to its sub-provider; if two sub-providers declare the same name, the
	 * later one in the array wins.
	 */
	private HashMap<String, AbsSubProvider<DrasalioProvider>> mCallProviders;
	
	public UriMatcher mURIMatcher;
	
	private AbsSubProvider<DrasalioProvider>[] mProviders;
	
	@SuppressWarnings("unchecked")
	private AbsSubProvider<DrasalioProvider>[] getProviders(String authority) {
		// Built only once, and each sub-provider's onCreate runs right after construction, before
		// matches, helpers or methods are registered. Array order decides how match codes are
		// numbered and which provider wins a duplicate call name.
		if (mProviders == null) {
			mProviders = new AbsSubProvider[] {
					new FileProvider(this, authority),
					new SimpleProvider<DrasalioProvider>(this, authority, UserModel.class),
					new TransProvider(this, authority),
					new ShareProvider(this, authority),
					new SyncTaskProvider(this, authority),
					new GroupProvider(this, authority),
					new ThumbProvider(this, authority),
			};
			for (AbsSubProvider<DrasalioProvider> provider : mProviders) {
				provider.onCreate();
			}
		}
		return mProviders;
	}
	
	@Override
	public boolean onCreate() {
		mMatchProviders = new SparseArray<AbsSubProvider<DrasalioProvider>>();
		mBatchProviders = new SparseArray<AbsSubProvider<DrasalioProvider>>();
		mOpenHelpers = new SparseArray<SQLiteOpenHelper>();
		mCallProviders = new HashMap<String, AbsSubProvider<DrasalioProvider>>();
		
		String authority = getAuthority();
		AbsSubProvider<DrasalioProvider>[] providers = getProviders(authority);
		
		// Built once; later calls keep the existing matcher and its codes.
		if (mURIMatcher == null) {
			mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			
			mURIMatcher.addURI(authority, URI_PATH_CALL, CALL_MATCH);
			
			// match from 1
			int matchBase = BASE_MATCH + 1;
			for (AbsSubProvider<DrasalioProvider> provider : providers) {
				// registerMatch adds the sub-provider's patterns starting at matchBase and returns
				// how many codes it used. Example: if the first provider returns 3, it owns codes
				// 1 to 3 and the next one starts at 4. A provider that returns 0 owns no codes and
				// leaves matchBase unchanged.
				int count = provider.registerMatch(mURIMatcher, matchBase);
				if (count > 0) {
					int maxMatch = matchBase + count;
					for (int i = matchBase; i < maxMatch; i++) {
						mMatchProviders.put(i, provider);
					}
					matchBase = maxMatch;
				}
			}
		}

		for (AbsSubProvider<DrasalioProvider> provider : providers) {
			// Runs for every sub-provider on each onCreate, outside the matcher branch.
			provider.registerSQLiteOpenHelper(mOpenHelpers);
			
			String[] methods = provider.getCallMathed();
			if (methods != null) {
				for (String method : methods) {
					mCallProviders.put(method, provider);
				}
			}
			
			// batch apply
			int[] matchs = provider.getMatchForApplyBatch();
			// A null array means the sub-provider batches nothing.
			if (matchs != null) {
				for (int match : matchs) {
					mBatchProviders.put(match, provider);
				}
			}
		}
		return true;
	}
	
	@Override
	public void shutdown() {
		// Sub-providers are shut down first and the array is cleared, so a later getProviders call
		// builds a fresh set.
		if (mProviders != null) {
			for (AbsSubProvider<DrasalioProvider> provider : mProviders) {
				provider.shutdown();
			}
			mProviders = null;
		}
		if (mOpenHelpers != null) {
			final int count = mOpenHelpers.size();
			// Closes each registered entry; if one helper is stored under several codes, close is
			// called once per code.
			for (int i = 0; i < count; i++) {
				SQLiteOpenHelper helper = mOpenHelpers.valueAt(i);
				helper.close();
			}
			mOpenHelpers.clear();
			mOpenHelpers = null;
		}
		if (mCallProviders != null) {
			mCallProviders.clear();
			mCallProviders = null;
		}
	}
	
	@Override
	@SuppressLint("NewApi")
	protected void finalize() throws Throwable {
		// shutdown checks each field for null, so running it again here after an explicit shutdown
		// does nothing.
		shutdown();
		super.finalize();
	}
	
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// A method name that no sub-provider declared throws IllegalArgumentException instead of
		// returning null.
		AbsSubProvider<DrasalioProvider> provider = mCallProviders.get(method);
		if (provider == null) {
			throw new IllegalArgumentException("Unknown method: " + method);
		}
		return provider.call(method, arg, extras);
	}
	
	@Override
	protected boolean isCall(Uri uri) {
		return mURIMatcher.match(uri) == CALL_MATCH;
	}
	
	@Override
	public String getType(Uri uri) {
		final int match = mURIMatcher.match(uri);
		// An unmatched URI gives NO_MATCH, which has no entry here, so it throws just like any
		// other unknown code.
		AbsSubProvider<DrasalioProvider> provider = mMatchProviders.get(match);
		if (provider == null) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return provider.getType(uri, match);
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		final int match = mURIMatcher.match(uri);
		AbsSubProvider<DrasalioProvider> provider = mMatchProviders.get(match);
		if (provider == null) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		SQLiteOpenHelper helper = mOpenHelpers.get(match);
		
		// Queries only need read access; a code with no helper passes null, and the sub-provider
		// must answer without a database.
		return provider.query(helper == null ? null : helper.getReadableDatabase(), match, uri, projection, selection, selectionArgs, sortOrder);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final int match = mURIMatcher.match(uri);
		AbsSubProvider<DrasalioProvider> provider = mMatchProviders.get(match);
		if (provider == null) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		SQLiteOpenHelper helper = mOpenHelpers.get(match);
		return provider.delete(helper == null ? null : helper.getWritableDatabase(), match, uri, selection, selectionArgs);
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		final int match = mURIMatcher.match(uri);
		AbsSubProvider<DrasalioProvider> provider = mMatchProviders.get(match);
		if (provider == null) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		SQLiteOpenHelper helper = mOpenHelpers.get(match);
		return provider.update(helper == null ? null : helper.getWritableDatabase(), match, uri, values, selection, selectionArgs);
	}
	
	@Override
	public Uri insertRow(Uri uri, ContentValues values) {
		final int match = mURIMatcher.match(uri);
		AbsSubProvider<DrasalioProvider> provider = mMatchProviders.get(match);
		if (provider == null) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		SQLiteOpenHelper helper = mOpenHelpers.get(match);
		return provider.insert(helper == null ? null : helper.getWritableDatabase(), match, uri, values);
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		final int match = mURIMatcher.match(uri);
		AbsSubProvider<DrasalioProvider> provider = mMatchProviders.get(match);
		if (provider == null) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// When the owner does not bulk-insert this code, the base class implementation handles the
		// whole array.
		if (!provider.isSupportBulkInsert(match)) {
			return super.bulkInsert(uri, values);
		}
		SQLiteOpenHelper helper = mOpenHelpers.get(match);
		return provider.bulkInsert(helper == null ? null : helper.getWritableDatabase(), match, uri, values);
	}
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		if (mBatchProviders.size() <= 0) {
			// With no batching sub-providers, the whole list goes to the base class unchanged.
			return super.applyBatch(operations);
		}
		final int size = operations.size();

		// Maps each operation object back to its input position, so results from separate
		// sub-batches land at the right index.
		HashMap<ContentProviderOperation, Integer> operToIndex = new HashMap<ContentProviderOperation, Integer>();
		ArrayList<ContentProviderOperation> unbatch = new ArrayList<ContentProviderOperation>();
		SparseArray<ArrayList<ContentProviderOperation>> batchMap = new SparseArray<ArrayList<ContentProviderOperation>>();
		// In this pass, operations whose code has a batching owner are grouped per code in their
		// relative order; all the others keep their order in unbatch.
		for (int i = 0; i < size; i++) {
			ContentProviderOperation oper = operations.get(i);
			operToIndex.put(oper, i);
			Uri uri = oper.getUri();
			int match = mURIMatcher.match(uri);
			
			AbsSubProvider<DrasalioProvider> provider = mBatchProviders.get(match);
			if (provider == null) {
				unbatch.add(oper);
			} else {
				ArrayList<ContentProviderOperation> opers = batchMap.get(match);
				if (opers == null) {
					opers = new ArrayList<ContentProviderOperation>();
					batchMap.put(match, opers);
				}
				opers.add(oper);
			}
		}
		ContentProviderResult[] result = new ContentProviderResult[size];
		int unbatchSize = unbatch.size();
		// Unbatched operations run first, all together, before any per-code group, so execution
		// order can differ from input order. Example: for input [A code 5 batched, B unbatched, C
		// code 5], B runs first and its result goes to index 1; then A and C run and their results
		// go to 0 and 2.
		if (unbatchSize > 0) {
			ContentProviderResult[] unbatchResult = super.applyBatch(unbatch);
			for (int i = 0; i < unbatchSize; i++) {
				ContentProviderOperation oper = unbatch.get(i);
				int resultIndex = operToIndex.get(oper);
				result[resultIndex] = unbatchResult[i];
			}
		}
		
		final int batchSize = batchMap.size();
		for (int i = 0; i < batchSize; i++) {
			int match = batchMap.keyAt(i);
			ArrayList<ContentProviderOperation> opers = batchMap.valueAt(i);
			AbsSubProvider<DrasalioProvider> provider = mBatchProviders.get(match);
			SQLiteOpenHelper helper = mOpenHelpers.get(match);
			// Each group goes to its owner in one call with the code's writable database, and
			// batchResult must line up with opers one to one.
			ContentProviderResult[] batchResult = provider.applyBatch(helper == null ? null : helper.getWritableDatabase(), match, opers);
			final int opersSize = opers.size();
			for (int j = 0; j < opersSize; j++) {
				ContentProviderOperation oper = opers.get(j);
				int resultIndex = operToIndex.get(oper);
				result[resultIndex] = batchResult[j];
			}
		}
		
		return result;
	}
}
