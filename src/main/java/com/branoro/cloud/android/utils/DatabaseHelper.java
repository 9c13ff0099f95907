/*
 * Opens an SQLite database whose tables are each defined by a DBBuilder. onCreate has each builder
 * create its table in array order. onUpgrade asks the builders, in order and inside one
 * transaction, to migrate their tables. If one declines or an SQLException is thrown, all tables
 * are dropped and recreated, so old data is lost. AbsDBBuilder drops a table by its name and
 * supplies a migration that always declines.
 */
package com.branoro.cloud.android.utils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	private final static String LOG_TAG = "DatabaseHelper";

	public static interface DBBuilder {
		void createTable(Context context, SQLiteDatabase db);

		void dropTable(SQLiteDatabase db);

		String getTableName();

		boolean updateTable(
		    SQLiteDatabase db,
		    int oldVersion,
		    int newVersion);
	}

	public static abstract class AbsDBBuilder implements DBBuilder {
		private final String TABLE_NAME;

		protected AbsDBBuilder(String tableName) {
			TABLE_NAME = tableName;
		}

		@Override
		public void dropTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}

		@Override
		public boolean updateTable(
		    SQLiteDatabase db,
		    int oldVersion,
		    int newVersion) {
			// Declining makes onUpgrade rebuild every table, not just this one.
			return false;
		}

		@Override
		public String getTableName() {
			return TABLE_NAME;
		}
	}

	private final Context mContext;
	private final int mDbVersion;
	private final DBBuilder[] mBuilders;

	public DatabaseHelper(Context context, String dbname, int dbVersion,
	    DBBuilder... builders) {
		super(context, dbname, null, dbVersion);
		mContext = context;
		mDbVersion = dbVersion;
		mBuilders = builders;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (mBuilders != null) {
			for (DBBuilder b : mBuilders) {
				b.createTable(mContext, db);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < mDbVersion) {
			db.beginTransaction();
			boolean upgraded = true;
			try {
				for (DBBuilder builder : mBuilders) {
					// After one builder declines, the short-circuit skips updateTable on all later
					// builders.
					if (upgraded && builder.updateTable(db, oldVersion, newVersion)) {
						upgraded = true;
					} else {
						upgraded = false;
					}
				}
				if (upgraded) {
					// Setting oldVersion to the target is what skips the rebuild below; a thrown
					// SQLException jumps past this line, so the rebuild runs.
					oldVersion = mDbVersion;
				}

				// The transaction commits even when a builder declined, and those changes are then
				// dropped below.
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Update DB failed.", e);
			} finally {
				db.endTransaction();
			}
		}
		// Any builder that could not migrate its table forces a full rebuild
		if (oldVersion != mDbVersion && mBuilders != null) {
			Log.w(LOG_TAG, "Destroying all old data.");
			for (DBBuilder b : mBuilders) {
				b.dropTable(db);
			}
			onCreate(db);
		}
	}

}
