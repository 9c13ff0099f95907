/*
 * Maps one row of the sc_user table, reached through the app's content provider, to an object that
 * buffers edits. Column values loaded from a cursor sit in values. Setters record only values that
 * differ from them in changedValues, and getters read changedValues first and then fall back to
 * values. commitChange inserts the row when no id is known yet, or updates it by id, then folds
 * the pending edits into values. Static helpers look up a row by account or list every row with
 * the most recent login first, and BUILDER supplies the table schema to the database helper.
 */
package com.branoro.cloud.android.user;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import cn.drasalio.android.utils.SQLUtility;

import com.branoro.cloud.android.DrasalioProvider;
import com.branoro.cloud.android.utils.DatabaseHelper;
import com.branoro.cloud.client.model.SUserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.LangUtils;

public class UserModel implements BaseColumns {

	/**
	 * ACCOUNT is the lookup key for getUser and is declared NOT NULL UNIQUE in createTable, so
	 * each account has at most one row.
	 */
	static final String ACCOUNT = "account";

	static final String CSECRET = "cus_secret";
	/**
	 * getCToken reads an empty CTOKEN as no token, so clean and setToken clear it by writing ""
	 * rather than null.
	 */
	static final String CTOKEN = "cus_token";

	static final String SECRET = "secret";
	static final String TOKEN = "token";

	static final String USER_ID = "user_id";
	static final String NICK_NAME = "nick_name";

	static final String QUOTA_TOTAL = "quota_total";
	static final String QUOTA_USED = "quota_used";

	static final String LAST_LOGIN_DATE = "last_login_date";

	public static final String DATABASE = "scuser.db";
	public static final String TABLE_NAME = "sc_user";
	public static final String CONTENT_NAME = "user";

	public static final int DATABASE_VERSION = 11;
	/**
	 * Builds the column list for the table: an autoincrement _id, the account as text, token and
	 * secret text columns, and user id, quotas and last login stored as LONG. The list is handed
	 * to SQLUtility.createTable with the table name.
	 */
	public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {

		@Override
		public void createTable(Context c, SQLiteDatabase db) {
			StringBuilder builder = new StringBuilder();

			builder.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

			builder.append(ACCOUNT).append(" TEXT NOT NULL UNIQUE, ");

			builder.append(CTOKEN).append(" TEXT, ");
			builder.append(CSECRET).append(" TEXT, ");

			builder.append(SECRET).append(" TEXT, ");
			builder.append(TOKEN).append(" TEXT, ");

			builder.append(USER_ID).append(" LONG, ");
			builder.append(NICK_NAME).append(" TEXT, ");
			builder.append(QUOTA_TOTAL).append(" LONG, ");
			builder.append(QUOTA_USED).append(" LONG, ");

			builder.append(LAST_LOGIN_DATE).append(" LONG ");

			SQLUtility.createTable(db, TABLE_NAME, builder.toString());
		}

	};

	/**
	 * Built on first use by getContentUri and reused afterwards; it is the provider's base uri
	 * with CONTENT_NAME appended as one more path segment.
	 */
	private static Uri mContentUri;

	public static Uri getContentUri() {
		if (mContentUri == null) {
			mContentUri = Uri.withAppendedPath(DrasalioProvider.getContentUri(), CONTENT_NAME);
		}
		return mContentUri;
	}

	/**
	 * -1 marks a model with no stored row, so commitChange inserts instead of updating, and sync
	 * and delete do nothing.
	 */
	private long id = -1;
	/**
	 * Last known stored state; setters compare against it to decide whether a write is pending.
	 */
	private final ContentValues values = new ContentValues();
	/**
	 * Edits not yet written; commitChange sends exactly these columns and then empties the map.
	 */
	private final ContentValues changedValues = new ContentValues();

	/**
	 * Reused by getInfo, so repeated calls hand out the same instance, updated in place.
	 */
	private UserInfo mUserInfo;

	/**
	 * The cursor must already sit on a row that has every column, or getColumnIndexOrThrow throws
	 * IllegalArgumentException. Nothing is pending afterwards, so a commit right after loading
	 * writes nothing.
	 */
	public UserModel(Cursor c) {
		id = c.getInt(c.getColumnIndexOrThrow(_ID));

		values.put(ACCOUNT, c.getString(c.getColumnIndexOrThrow(ACCOUNT)));

		values.put(CSECRET, c.getString(c.getColumnIndexOrThrow(CSECRET)));
		values.put(CTOKEN, c.getString(c.getColumnIndexOrThrow(CTOKEN)));

		values.put(SECRET, c.getString(c.getColumnIndexOrThrow(SECRET)));
		values.put(TOKEN, c.getString(c.getColumnIndexOrThrow(TOKEN)));

		values.put(USER_ID, c.getLong(c.getColumnIndexOrThrow(USER_ID)));
		values.put(NICK_NAME, c.getString(c.getColumnIndexOrThrow(NICK_NAME)));
		values.put(QUOTA_TOTAL, c.getLong(c.getColumnIndexOrThrow(QUOTA_TOTAL)));
		values.put(QUOTA_USED, c.getLong(c.getColumnIndexOrThrow(QUOTA_USED)));

		values.put(LAST_LOGIN_DATE, c.getLong(c.getColumnIndexOrThrow(LAST_LOGIN_DATE)));
	}

	/**
	 * Unsaved model holding only the account as a pending edit; with id at -1, the first
	 * commitChange inserts a new row with the account plus any other edits made before it.
	 */
	private UserModel(String account) {
		changedValues.put(ACCOUNT, account);
	}

	/**
	 * Re-reads the row by id. If the row is gone, it drops the stored state and resets id to -1,
	 * so the next commitChange inserts again. Pending edits are kept either way.
	 */
	protected void sync(ContentResolver cr) {
		if (id >= 0) {
			Cursor c = cr.query(ContentUris.withAppendedId(getContentUri(), id), null, null, null, null);
			if (c.moveToFirst()) {
				values.put(ACCOUNT, c.getString(c.getColumnIndexOrThrow(ACCOUNT)));

				values.put(CTOKEN, c.getString(c.getColumnIndexOrThrow(CTOKEN)));
				values.put(CSECRET, c.getString(c.getColumnIndexOrThrow(CSECRET)));

				values.put(TOKEN, c.getString(c.getColumnIndexOrThrow(TOKEN)));
				values.put(SECRET, c.getString(c.getColumnIndexOrThrow(SECRET)));

				values.put(USER_ID, c.getLong(c.getColumnIndexOrThrow(USER_ID)));
				values.put(NICK_NAME, c.getString(c.getColumnIndexOrThrow(NICK_NAME)));
				values.put(QUOTA_TOTAL, c.getLong(c.getColumnIndexOrThrow(QUOTA_TOTAL)));
				values.put(QUOTA_USED, c.getLong(c.getColumnIndexOrThrow(QUOTA_USED)));

				values.put(LAST_LOGIN_DATE, c.getLong(c.getColumnIndexOrThrow(LAST_LOGIN_DATE)));
			} else {
				values.clear();
				id = -1;
			}
			c.close();
		}
	}

	/**
	 * Does nothing when no edit is pending. Example: a new model for "a" after setCToken("t")
	 * holds {account: a, cus_token: t}; insert returns a uri whose last segment parseId turns into
	 * id, then both columns move into values and changedValues empties.
	 */
	public void commitChange(ContentResolver cr) {
		if (changedValues.size() > 0) {
			if (id < 0) {
				Uri uri = cr.insert(getContentUri(), changedValues);
				id = ContentUris.parseId(uri);
			} else {
				cr.update(ContentUris.withAppendedId(getContentUri(), id), changedValues, null, null);
			}

			// Merging after the write lets later setters compare against what is now stored.
			values.putAll(changedValues);
			changedValues.clear();
		}
	}

	/**
	 * Setting a column back to its stored value drops the pending edit instead of queueing a write
	 * of the same value; LangUtils.equals counts two nulls as equal.
	 */
	private void setString(String column, String value) {
		if (LangUtils.equals(values.getAsString(column), value)) {
			changedValues.remove(column);
		} else {
			changedValues.put(column, value);
		}
	}

	/**
	 * A pending non-null edit wins over the stored value. A pending null reads as null here, so
	 * the stored value is returned instead.
	 */
	private String getString(String column) {
		String ret = changedValues.getAsString(column);
		if (ret == null) {
			ret = values.getAsString(column);
		}
		return ret;
	}

	/**
	 * The primitive is boxed for the comparison, so a column missing from values (null) always
	 * counts as changed.
	 */
	private void setLong(String column, long value) {
		if (LangUtils.equals(values.getAsLong(column), value)) {
			changedValues.remove(column);
		} else {
			changedValues.put(column, value);
		}
	}

	/**
	 * Returns -1 when neither map holds a value, the same sentinel that clean writes.
	 */
	private long getLong(String column) {
		Long ret = changedValues.getAsLong(column);
		if (ret == null) {
			ret = values.getAsLong(column);
		}
		return ret == null ? -1 : ret;
	}

	/**
	 * Stores wall-clock milliseconds; getUserList orders rows by this column, newest first.
	 */
	public void updateLoginDate() {
		setLong(LAST_LOGIN_DATE, System.currentTimeMillis());
	}

	public void setCToken(String token, String secret) {
		setString(CTOKEN, token);
		setString(CSECRET, secret);
	}

	/**
	 * 设置中心token
	 *
	 * @param token
	 */
	public void setCToken(String token) {
		setString(CTOKEN, token);
	}

	public String getCToken() {
		String ret = getString(CTOKEN);
		// Empty and null are both returned as null, so callers test only for null.
		if (TextUtils.isEmpty(ret)) ret = null;
		return ret;
	}

	/**
	 * Blanking CTOKEN with "" makes getCToken return null afterwards.
	 */
	public void setToken(String token) {
		setString(TOKEN, token);
		setString(CTOKEN, "");
	}

	public void setInfo(SUserInfo info) {
		// info must be non-null; its four fields go to the long and string setters below.
		setInfo(info.uid, info.nick_name, info.quota_limit, info.quota_used);
	}

	public void setInfo(long userId, String nickName, long quotaLimit, long quotaUsed) {
		setLong(USER_ID, userId);
		setString(NICK_NAME, nickName);
		setLong(QUOTA_TOTAL, quotaLimit);
		setLong(QUOTA_USED, quotaUsed);
	}

	/**
	 * Resets tokens and profile to "" or -1 but keeps the account and the row. Only columns that
	 * differ from the stored values become pending.
	 */
	public void clean() {
		setString(CTOKEN, "");
		setString(CSECRET, "");

		setString(SECRET, "");
		setString(TOKEN, "");

		setLong(USER_ID, -1);
		setString(NICK_NAME, "");
		setLong(QUOTA_TOTAL, -1);
		setLong(QUOTA_USED, -1);

		setLong(LAST_LOGIN_DATE, -1);
	}

	public String getAccount() {
		return getString(ACCOUNT);
	}

	/**
	 * Returns null unless the nick name is non-empty or the total quota is at least 0. Example:
	 * nick "" and quota -1, as after clean, gives null; nick "" and quota 0 gives an info object.
	 */
	public UserInfo getInfo() {
		String nick_name = getString(NICK_NAME);
		long quota_limit = getLong(QUOTA_TOTAL);

		UserInfo ret = null;
		if (!TextUtils.isEmpty(nick_name) || quota_limit >= 0) {
			if (mUserInfo == null) {
				mUserInfo = new UserInfo();
			}
			mUserInfo.update(getLong(USER_ID), nick_name, getLong(QUOTA_TOTAL), getLong(QUOTA_USED));
			ret = mUserInfo;
		}
		return ret;
	}

	/**
	 * Acts only for id above 0. The stored values move into changedValues, so a later commitChange
	 * would insert the same data as a new row.
	 */
	public void delete(ContentResolver cr) {
		if (id > 0) {
			cr.delete(ContentUris.withAppendedId(getContentUri(), id), null, null);
			changedValues.putAll(values);
			values.clear();
			id = -1;
		}
	}

	/**
	 * Matches on the account through WHERE. A found row yields a loaded model; otherwise an
	 * unsaved model that carries only the account. If the query throws, the exception is swallowed
	 * and null is returned.
	 */
	public static UserModel getUser(ContentResolver cr, String account) {
		UserModel ret = null;
		Cursor cur = null;
		try {
			cur = cr.query(getContentUri(), null, WHERE, new String[]{account}, null);
			if (cur.moveToFirst()) {
				ret = new UserModel(cur);
			} else {
				ret = new UserModel(account);
			}
		} catch (Exception e) {
			if (cur != null) {
				cur.close();
				// Nulling the cursor after closing it stops the finally block from closing it a
				// second time.
				cur = null;
			}
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		return ret;
	}

	/**
	 * Returns every row, with the most recent last_login_date first. If reading throws, the list
	 * holds the rows added before the failure.
	 */
	public static List<UserModel> getUserList(ContentResolver cr) {
		List<UserModel> ret = new ArrayList<UserModel>();
		Cursor cur = null;
		try {
			cur = cr.query(getContentUri(), null, null, null, "last_login_date DESC");
			// Positions the cursor before the first row so that the first moveToNext lands on row
			// 0.
			cur.moveToPrevious();
			while (cur.moveToNext()) {
				ret.add(new UserModel(cur));
			}
		} catch (Exception e) {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		return ret;
	}

	/**
	 * Selection on the account column; getUser binds the account as its single argument.
	 */
	private static final String WHERE = SQLUtility.getSelection(ACCOUNT);

}
