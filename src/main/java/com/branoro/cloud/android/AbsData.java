/*
 * Keeps one record as two ContentValues: the values last read from a cursor or committed, and
 * pending changes layered on top. Getters read the pending value first and fall back to the
 * original. Typed setters check the key against that type's column set, where a null set allows
 * any non-empty key, and store a change only while it differs from the original. commitChange
 * writes pending values through a ContentResolver, inserting when no positive _ID is known and
 * updating the row URI otherwise, then folds them into the originals, and reload re-reads the row
 * and settles pending changes against it.
 */
package com.branoro.cloud.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.util.LangUtils;

/**
 * 该类实现数据值化操作，保留原始值和修改值。
 */
public abstract class AbsData implements BaseColumns {
    private final String LOG_TAG = AbsData.class.getSimpleName();
    private final ContentValues mValues;
    private final ContentValues mChangedValues;

    private final Set<String> COLUMNS_STR;
    private final Set<String> COLUMNS_INT;
    private final Set<String> COLUMNS_LONG;
    private final Set<String> COLUMNS_BOOL;

    /**
     * Also used by reload(Cursor): when true, columns absent from the cursor are skipped rather
     * than read.
     */
    private final boolean mIgnoreNotExist;

    protected AbsData(boolean ignoreNotExist, Set<String> str, Set<String> iSet, Set<String> lSet,
            Set<String> bSet) {
        mIgnoreNotExist = ignoreNotExist;
        COLUMNS_INT = iSet;
        COLUMNS_LONG = lSet;

        COLUMNS_STR = str;
        COLUMNS_BOOL = bSet;

        mValues = new ContentValues();
        mChangedValues = new ContentValues();
    }

    protected AbsData(Set<String> str, Set<String> iSet, Set<String> lSet, Set<String> bSet) {
        this(true, str, iSet, lSet, bSet);
    }

    /**
     * The cursor must already sit on the row to read, because init reads only the current row.
     */
    protected AbsData(Cursor c, boolean ignoreNotExist, Set<String> str, Set<String> iSet,
            Set<String> lSet, Set<String> bSet) {
        this(ignoreNotExist, str, iSet, lSet, bSet);
        init(c, ignoreNotExist);
    }

    /**
     * A column skipped here keeps whatever value mValues already holds, so after a reload it
     * retains its earlier value.
     */
    private void init(final Cursor c, final boolean ignoreNotExist) {
        final Set<String> SET_STR_TEMP = COLUMNS_STR, SET_INT_TEMP = COLUMNS_INT, SET_LONG_TEMP = COLUMNS_LONG, SET_BOOL_TEMP = COLUMNS_BOOL;
        final ContentValues vTemp = mValues;

        if (SET_STR_TEMP != null) {
            int id;
            for (final String key : SET_STR_TEMP) {
                id = c.getColumnIndex(key);
                if (id < 0 && ignoreNotExist) {
                    continue;
                }

                vTemp.put(key, c.getString(id));
            }
        }

        if (SET_LONG_TEMP != null) {
            int id;
            for (final String key : SET_LONG_TEMP) {
                id = c.getColumnIndex(key);
                if (id < 0 && ignoreNotExist) {
                    continue;
                }

                vTemp.put(key, c.getLong(id));
            }
        }

        if (SET_INT_TEMP != null) {
            int id;
            for (final String key : SET_INT_TEMP) {
                id = c.getColumnIndex(key);
                if (id < 0 && ignoreNotExist) {
                    continue;
                }

                vTemp.put(key, c.getInt(id));
            }
        }

        if (SET_BOOL_TEMP != null) {
            int id;
            for (final String key : SET_BOOL_TEMP) {
                id = c.getColumnIndex(key);
                if (id < 0 && ignoreNotExist) {
                    continue;
                }

                // Booleans are stored as ints normalized to 1 or 0; for example, a stored 7
                // becomes 1.
                vTemp.put(key, c.getInt(id) != 0 ? 1 : 0);
            }
        }
    }

    /**
     * 获取有效值，如果有变更值则获取变更值。
     * 
     * @param key
     * @return 返回null需要强制转换成合适的类型
     */
    public <T> T get(String key) {
        // The cast is unchecked, so a wrong T surfaces as ClassCastException at the caller; a
        // pending null still shadows the original because containsKey, not the value, decides.
        return (T) (mChangedValues.containsKey(key) ? mChangedValues.get(key) : mValues.get(key));
    }

    protected void setString(String key, String value) {
        if (TextUtils.isEmpty(key) || COLUMNS_STR != null && !COLUMNS_STR.contains(key)) {
            throw new IllegalArgumentException(key + " is not a String column.");
        }

        // Example: with original "a", setting "b" records a change, and setting "a" again removes
        // it, so needCommitChange turns false.
        if (LangUtils.equals(mValues.getAsString(key), value)) {
            mChangedValues.remove(key);
        } else {
            mChangedValues.put(key, value);
        }
    }

    public String getString(String key) {
        return mChangedValues.containsKey(key) ? mChangedValues.getAsString(key) : mValues
                .getAsString(key);
    }

    protected void setLong(String key, long value) {
        if (TextUtils.isEmpty(key) || COLUMNS_LONG != null && !COLUMNS_LONG.contains(key)) {
            throw new IllegalArgumentException(key + " is not a long column.");
        }

        if (LangUtils.equals(mValues.getAsLong(key), value)) {
            mChangedValues.remove(key);
        } else {
            mChangedValues.put(key, value);
        }
    }

    public long getLong(String key) {
        final Long rst = mChangedValues.containsKey(key) ? mChangedValues.getAsLong(key)
                : mValues.getAsLong(key);
        // Absent or null values read as -1, which cannot be told apart from a stored -1.
        return rst == null ? -1 : (long) rst;
    }

    protected void setInt(String key, int value) {
        if (TextUtils.isEmpty(key) || COLUMNS_INT != null && !COLUMNS_INT.contains(key)) {
            throw new IllegalArgumentException(key + " is not a int column.");
        }

        _setInt(key, value);
    }

    private final void _setInt(String key, int value) {
        if (LangUtils.equals(mValues.getAsInteger(key), value)) {
            mChangedValues.remove(key);
        } else {
            mChangedValues.put(key, value);
        }
    }

    public int getInt(String key) {
        final Integer rst = mChangedValues.containsKey(key) ? mChangedValues.getAsInteger(key)
                : mValues.getAsInteger(key);
        return rst == null ? -1 : (int) rst;
    }

    protected void setBoolean(String key, Boolean value) {
        if (TextUtils.isEmpty(key) || COLUMNS_BOOL != null && !COLUMNS_BOOL.contains(key)) {
            throw new IllegalArgumentException(key + " is not a bool column.");
        }

        // Goes through the int path as 1 or 0 without consulting COLUMNS_INT, so boolean columns
        // need not appear in the int set.
        _setInt(key, value ? 1 : 0);
    }

    public boolean getBoolean(String key) {
        return getInt(key) != 0;
    }

    public int getId() {
        // Returns -1 when no _ID is known, which getUri treats as having no row.
        return getInt(_ID);
    }

    protected abstract Uri getBaseUri();

    public boolean needCommitChange() {
        return mChangedValues.size() > 0;
    }

    public void commitChange(ContentResolver r) {
        if (needCommitChange()) {
            Uri uri = getUri();
            if (uri == null) {
                // The insert sends only the pending values, so a new row holds just the columns
                // that were set.
                uri = r.insert(getBaseUri(), mChangedValues);

                if (uri != null) {
                    // The new id goes through setInt, so COLUMNS_INT must be null or contain _ID,
                    // or this throws; the id lands in the pending values and is merged below.
                    setInt(_ID, (int) ContentUris.parseId(uri));
                } else {
                    // A null insert result leaves every change pending for a later attempt.
                    return;
                }
            }

            else {
                r.update(uri, mChangedValues, null, null);
            }

            // Merging before clearing makes the committed values the new baseline for later
            // comparisons.
            mValues.putAll(mChangedValues);
            mChangedValues.clear();
        }
    }

    public void reload(ContentResolver r, boolean cleanChanged) {
        Uri uri = getUri();
        if (uri == null) {
            if (cleanChanged) {
                mChangedValues.clear();
            }
        } else {
            Cursor c = null;
            try {
                c = r.query(uri, null, null, null, null);
                // A null cursor is passed on, where reload(Cursor) only clears changes if asked;
                // an empty cursor means the row is gone.
                if (c == null || c.moveToFirst()) {
                    reload(c, cleanChanged);
                } else {
                    // Dropping the original _ID makes getUri return null unless a pending _ID
                    // exists, so the next commit inserts a new row.
                    mValues.remove(_ID);

                    if (cleanChanged) {
                        mChangedValues.clear();
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    public void reload(Cursor c, boolean cleanChanged) {
        final int id = getId();
        // Skips the cursor when this object already has a positive id that differs from the cursor
        // row's _ID; that check needs an _ID column in the cursor, or getColumnIndexOrThrow
        // throws.
        if (c == null || id > 0 && id != c.getInt(c.getColumnIndexOrThrow(_ID))) {
            if (cleanChanged) {
                mChangedValues.clear();
            }
        } else {
            init(c, mIgnoreNotExist);

            if (cleanChanged) {
                mChangedValues.clear();
            } else {
                // 丢弃与重新加载后的值相同的变更
                Set<String> removeKey = new HashSet<String>();
                // Keys are collected first and removed after the loop, so mChangedValues is not
                // altered while its entries are being iterated.
                Iterator<Map.Entry<String, Object>> contenSetIter = mChangedValues.valueSet().iterator();
                String key;
                Object v;
                Map.Entry<String, Object> temp;
                while (contenSetIter.hasNext()) {
                    temp = contenSetIter.next();
                    v = temp.getValue();
                    key = temp.getKey();

                    if (LangUtils.equals(v, mValues.get(key))) {
                        removeKey.add(key);
                    }
                }

                Iterator<String> keyIter = removeKey.iterator();
                while (keyIter.hasNext()) {
                    mChangedValues.remove(keyIter.next());
                }
            }
        }
    }

    public void delete(ContentResolver r) {
        final Uri uri = getUri();
        if (uri != null) {
            r.delete(uri, null, null);
        }
    }

    public ContentValues getUncommitedValues(boolean copyToRaw) {
        // Returns a copy; with copyToRaw the changes count as committed locally without the
        // provider being touched.
        ContentValues rst = new ContentValues(mChangedValues);
        if (copyToRaw) {
            mValues.putAll(mChangedValues);
            mChangedValues.clear();
        }
        return rst;
    }

    public ContentValues getAllValues(boolean includeId, boolean copyToRaw) {
        ContentValues rst = new ContentValues(mValues);
        // In the merged copy, pending values override the originals.
        rst.putAll(mChangedValues);

        if (copyToRaw) {
            mValues.putAll(mChangedValues);
            mChangedValues.clear();
        }

        // 移除ID
        if (!includeId) {
            rst.remove(_ID);
        }

        return rst;
    }

    /**
     * Example: id 5 appends the segment 5 to getBaseUri(); an id of 0 or -1 gives null.
     */
    public Uri getUri() {
        final int id = getId();
        if (id > 0) {
            return ContentUris.withAppendedId(getBaseUri(), id);
        } else {
            return null;
        }
    }
}
