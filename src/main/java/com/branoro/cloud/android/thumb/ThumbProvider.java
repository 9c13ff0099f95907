/*
 * Extends the generic table provider for thumbnail rows so that replacing or removing a row also
 * deletes the image file it pointed to. Both overrides read the old paths before changing the
 * database and delete files only once the change has taken effect.
 */
package com.branoro.cloud.android.thumb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.branoro.cloud.android.SimpleProvider;
import com.branoro.cloud.android.DrasalioProvider;

import java.io.File;
import java.util.LinkedList;

public class ThumbProvider extends SimpleProvider<DrasalioProvider> {

	public ThumbProvider(DrasalioProvider provider, String tag) {
		super(provider, tag, ThumbModel.class);
	}

	@Override
	public int update(SQLiteDatabase db, int match, Uri uri, ContentValues values, String where, String[] whereArgs) {
			String path = values.getAsString(ThumbModel.PATH);
			String old = null;
			// The old path is looked up only for single-item URIs whose values set a path.
			if(values.containsKey(ThumbModel.PATH) && match == MATCH_ITEM) {
				Cursor cursor = query(db, match, uri, null, where, whereArgs, null);
				if(cursor.moveToFirst()) {
					old = cursor.getString(cursor.getColumnIndexOrThrow(ThumbModel.PATH));
				}
				cursor.close();
			}
			int count = super.update(db, match, uri, values, where, whereArgs);
			if(count == 1) {
				// The old file is deleted only when exactly one row changed and the old path is
				// non-empty and differs from the new one; for example, replacing "/a.jpg" with
				// "/b.jpg" deletes /a.jpg.
				if(!TextUtils.equals(old, path) && !TextUtils.isEmpty(old)) {
					new File(old).delete();
				}
			}
			return count;
	}
	
	@Override
	public int delete(SQLiteDatabase db, int match, Uri uri, String where, String[] whereArgs) {
		// Paths are collected first because the rows, and the paths in them, are gone after the
		// delete.
		LinkedList<String> paths = new LinkedList<String>();
		Cursor cursor = query(db, match, uri, null, where, whereArgs, null);
		int index = cursor.getColumnIndexOrThrow(ThumbModel.PATH);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			String path = cursor.getString(index);
			paths.add(path);
			cursor.moveToNext();
		}
		cursor.close();
		int count = super.delete(db, match, uri, where, whereArgs);
		// Files are removed only if at least one row was deleted, and empty paths are skipped.
		if(count > 0) {
			for(String path : paths) {
				if(!TextUtils.isEmpty(path)) {
					new File(path).delete();
				}
			}
		}
		return count;
	}

}
