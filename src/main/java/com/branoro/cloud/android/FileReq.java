/*
 * Describes one query over file or group rows as a content URI. generateUri writes fid, gid,
 * parent, the depth range, the part selection and the action rules as query parameters, and the
 * Uri constructor reads them back with clamping. computeQuery and computeQueryGroup turn the
 * parsed request into an SQL selection and its arguments, held in this instance. They must run
 * before getSelection and getSelectionArgs return anything other than null. getNotifyUri picks the
 * URI to notify from the same fid and depth fields.
 */
package com.branoro.cloud.android;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.drasalio.android.utils.SQLUtility;

import com.branoro.cloud.android.filesync.FileModel;
import com.branoro.cloud.android.group.GroupModel;
import com.branoro.cloud.android.utils.UriUtility;

import java.util.Map;

public class FileReq {

    public final Uri uri;

    /**
     * Bit flags: PART_SELF is 1, PART_GROUP is 2 and PART_ALL is 3.
     */
    public static final int PART_SELF = 0x01;
    public static final int PART_GROUP = PART_SELF << 1;
    public static final int PART_ALL = PART_SELF | PART_GROUP;

    private static final String PARAM_FID = "fid";
    private static final String PARAM_GID = "gid";
    private static final String PARAM_PARENT = "parent";
    private static final String PARAM_DEPTH_FROM = "depth_from";
    private static final String PARAM_DEPTH_TO = "depth_to";
    private static final String PARAM_PART_SELECTION = "part_selection";
    private static final String PARAM_NOTIFY = "notify";
    private static final String PARAM_NOTIFY_BY_URI = "notifyByUri";
    private static final String PARAM_REFRESH = "refresh";

    /**
     * Left mutable so the Uri constructor can fill them; each stays 0 when its parameter is absent
     * or empty.
     */
    public long gid = 0;
    public long fid = 0;
    public long parent = 0;
    /**
     * Set to 0 by both constructors.
     */
    public final int depth;
    public final int depthFrom;
    public final int depthTo;

    public final ActionRule notifyByUri;
    public final ActionRule refresh;

    public final boolean notify;
    public final int partSelection;

    public enum ActionRule {
        NOT_DO, AUTO, FORCE;

        /**
         * A null or unknown string gives AUTO, and matching ignores case, so "force" gives FORCE.
         */
        public static ActionRule value(String str) {
            if (str == null)
                return AUTO;
            try {
                return ActionRule.valueOf(str.toUpperCase());
            } catch (Throwable e) {
                return AUTO;
            }
        }
    }

    /**
     * Field initializers run before this body, so gid, fid and parent are 0. The URI is the fid
     * URI ending in "/0", with depth_from=0, depth_to=1, part_selection=3, both rules AUTO and no
     * notify parameter.
     */
    public FileReq() {
        depth = 0;
        depthFrom = 0;
        depthTo = 1;
        notifyByUri = ActionRule.AUTO;
        refresh = ActionRule.AUTO;
        notify = false;
        partSelection = PART_ALL;
        uri = generateUri(gid, fid, parent, depthFrom, depthTo, partSelection, notifyByUri, refresh, notify, null);
    }

    public FileReq(Uri uri) {
        this.uri = uri;

        // Defaults to PART_SELF when missing and is clamped to 1..3, so 0 becomes 1 and 7 becomes
        // 3.
        partSelection = Math.max(PART_SELF, Math.min(PART_ALL, UriUtility.getIntQueryParameter(
                uri, PARAM_PART_SELECTION, PART_SELF)));

        String fidUri = uri.getQueryParameter(PARAM_FID);
        // Non-numeric text throws NumberFormatException from parseLong.
        if (!TextUtils.isEmpty(fidUri))
            fid = Long.parseLong(fidUri);

        String gidUri = uri.getQueryParameter(PARAM_GID);
        if (!TextUtils.isEmpty(gidUri))
            gid = Long.parseLong(gidUri);

        String parentUri = uri.getQueryParameter(PARAM_PARENT);
        if (!TextUtils.isEmpty(parentUri))
            parent = Long.parseLong(parentUri);

        depth = 0;

        // A missing depth_to defaults to 0 here, unlike the no-argument constructor's 1. depthTo
        // never falls below depthFrom, so from=2, to=1 gives 2..2.
        depthFrom = Math.max(0, UriUtility.getIntQueryParameter(uri, PARAM_DEPTH_FROM, 0));
        depthTo = Math.max(depthFrom, UriUtility.getIntQueryParameter(uri, PARAM_DEPTH_TO, 0));

        notifyByUri = ActionRule.value(uri.getQueryParameter(PARAM_NOTIFY_BY_URI));
        refresh = ActionRule.value(uri.getQueryParameter(PARAM_REFRESH));
        // Only the exact string "1" counts, which is what generateUri writes.
        notify = "1".equals(uri.getQueryParameter(PARAM_NOTIFY));

    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("gid=").append(gid);
        b.append("\n fid=").append(fid);
        b.append("\n parent=").append(parent);
        b.append("\n depth=").append(depth);
        b.append("\n depthFrom=").append(depthFrom);
        b.append("\n depthTo=").append(depthTo);
        b.append("\n notifyByUri=").append(notifyByUri);
        b.append("\n refresh=").append(refresh);
        b.append("\n notify=").append(notify);
        b.append("\n partSelection=").append(partSelection);
        return b.toString();
    }

    /**
     * Values are 0, 2 and 1 in order of declaration; TASK_PARTIAL_COMPLETED is 2 although it is
     * listed second.
     */
    public static final int TASK_START = 0;
    public static final int TASK_PARTIAL_COMPLETED = TASK_START + 2;
    public static final int TASK_END = TASK_START + 1;

    private String mSelection;

    private String[] mSelectionArgs;

    public String getSelection() {
        return mSelection;
    }

    public String[] getSelectionArgs() {

        return mSelectionArgs;
    }

    /**
     * Takes the text between the first '=' and the first '&' of the whole URI; for example,
     * "...?fid=5&gid=0" gives 5. fid must be the first parameter and be followed by an '&', as
     * generateUri writes when fid >= 0; otherwise substring or parseLong throws.
     */
    public static long parserFid(Uri uri) {
        String temp = uri.toString();

        int firstEqual = temp.indexOf("=");
        int firstAnd = temp.indexOf("&");

        return Long.parseLong(temp.substring(firstEqual + 1, firstAnd));
    }

    public void computeQuery(ContentResolver contentResolver, String[] projection, String selection,
            String[] selectionArgs, boolean isDelete) {

        // The caller's selection is stored first so computeQueryByFid can combine it with the
        // depth clause.
        mSelection = selection;
        mSelectionArgs = selectionArgs;

        computeQueryByFid(contentResolver, isDelete);
    }

    private void computeQueryByFid(ContentResolver contentResolver, boolean isDelete) {
        String selection = null;
        String[] selectionArgs = null;
        // Deletes always use depth 127. With depthFrom 0 and fid > 0 they take the select-all
        // branch. Otherwise depthFrom | 127 is at least 127, neither branch matches, and no depth
        // clause is added.
        int depthTo1 = isDelete ? 127 : this.depthTo;

        if (!isSelectAll(fid, this.depthFrom, depthTo1, partSelection)) {
            // The OR is 0 only when both depths are 0, and 1 for the ranges 0..1 and 1..1.
            if ((this.depthFrom | depthTo1) == 0) {
                selection = SQLUtility.and(selection, SQLUtility.getSelection("fid"));
                selectionArgs = new String[] { String.valueOf(fid) };

            } else if ((this.depthFrom | depthTo1) == 1) {
                selection = SQLUtility.and(
                        SQLUtility.getSelection(PARAM_PARENT),
                        SQLUtility.getSelection(PARAM_GID));
                // Children: rows whose parent is this fid within this gid, with the arguments in
                // clause order.
                selectionArgs = new String[] { String.valueOf(fid), String.valueOf(gid) };
            }

        } else {
            // Select-all matches the row itself or rows whose parent equals this request's fid.
            selection = SQLUtility.or(SQLUtility.getSelection("fid"),
                    SQLUtility.getSelection(PARAM_PARENT));
            selectionArgs = new String[] { String.valueOf(fid), String.valueOf(fid) };
        }

        // The depth clause and its arguments go first and the caller's follow, in both calls, so
        // placeholders stay aligned.
        mSelection = SQLUtility.and(selection, mSelection);
        mSelectionArgs = SQLUtility.mergeSelectionArg(selectionArgs, mSelectionArgs);
    }

    public void computeQueryGroup(ContentResolver contentResolver, String[] projection, String selection,
            String[] selectionArgs, boolean isDelete) {

        mSelection = selection;
        mSelectionArgs = selectionArgs;

        computeQueryByGid(contentResolver, isDelete);
    }

    private void computeQueryByGid(ContentResolver contentResolver, boolean isDelete) {
        String selection = null;
        String[] selectionArgs = null;

        // Only a zero depth range yields a clause; any other range leaves both fields null.
        if ((this.depthFrom | this.depthTo) == 0) {
            selection = SQLUtility.and(selection, SQLUtility.getSelection("gid"));
            selectionArgs = new String[] { String.valueOf(fid) };
        }

        // Assigns the fields outright rather than merging them with the caller's selection stored
        // by computeQueryGroup.
        mSelection = selection;
        mSelectionArgs = selectionArgs;
    }

    private static boolean isSelectAll(long fid, int depthFrom, int depthTo, int partSelection) {
        // Depends only on fid and the depth range: depthFrom 0, depthTo at least 127 and a
        // positive fid; partSelection does not change the result.
        return (depthFrom == 0
                && depthTo >= 127)
                && fid > 0;
    }

    private static Uri generateUri(Uri uri, long fid) {
        // The fid becomes the last path segment, so 5 gives ".../5".
        return Uri.withAppendedPath(uri, "" + fid);
    }

    public static Uri generateUri(long gid, long fid, long parent, int depthFrom, int depthTo, int partSelection,
            ActionRule refresh) {

        // Leaves notifyByUri null, so the parameter is omitted and the parser reads AUTO.
        return generateUri(gid, fid, parent, depthFrom, depthTo, partSelection, null, refresh, false, null);
    }

    public static Uri generateUri(long gid, long fid, long parent, int depthFrom, int depthTo, int partSelection,
            ActionRule refresh, boolean notify) {

        return generateUri(gid, fid, parent, depthFrom, depthTo, partSelection, null, refresh, notify, null);
    }

    static Uri generateUri(long gid, long fid, long parent, int depthFrom, int depthTo, int partSelection,
            ActionRule notifyByUri, ActionRule refresh, boolean notify, ContentValues params) {
        Uri uri;
        // Only a pure group selection with gid 0 uses the group content URI; every other case uses
        // the fid URI.
        if (partSelection == PART_GROUP && gid == 0) {
            uri = generateUri(GroupModel.getContentUri(), fid);

        } else {
            uri = generateUri(FileModel.getFidUri(), fid);

        }

        Uri.Builder builder = uri.buildUpon();

        // A negative value omits its parameter, so the parser falls back to its default (0 for
        // ids).
        if (fid >= 0)
            builder.appendQueryParameter(PARAM_FID, String.valueOf(fid));
        if (gid >= 0)
            builder.appendQueryParameter(PARAM_GID, String.valueOf(gid));
        if (parent >= 0)
            builder.appendQueryParameter(PARAM_PARENT, String.valueOf(parent));
        if (depthFrom >= 0)
            builder.appendQueryParameter(PARAM_DEPTH_FROM, String.valueOf(depthFrom));
        // Written as at least depthFrom, so (3, 1) writes depth_to=3.
        if (depthTo >= 0)
            builder.appendQueryParameter(PARAM_DEPTH_TO, String.valueOf(Math.max(depthFrom, depthTo)));

        // An out-of-range part selection is omitted, and the parser then defaults to PART_SELF.
        if (partSelection >= PART_SELF && partSelection <= PART_ALL)
            builder.appendQueryParameter(PARAM_PART_SELECTION, String.valueOf(partSelection));

        if (notifyByUri != null)
            builder.appendQueryParameter(PARAM_NOTIFY_BY_URI, notifyByUri.toString());

        if (refresh != null)
            builder.appendQueryParameter(PARAM_REFRESH, refresh.toString());

        // Only true writes notify=1; false is left out.
        if (notify)
            builder.appendQueryParameter(PARAM_NOTIFY, String.valueOf(notify ? 1 : 0));

        // Extra values are appended after the standard ones through String.valueOf, so a null
        // value becomes "null".
        if (params != null && params.size() > 0)
            for (Map.Entry<String, Object> entry : params.valueSet()) {
                builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }

        return builder.build();
    }

    public Uri getNotifyUri(ContentResolver contentResolver, Cursor cursor) {
        // Starts from the virtual-file URI and returns it unchanged when the cursor is null.
        Uri uri = FileModel.getVFileUri();

        if (cursor != null) {
            if ((this.depthFrom | this.depthTo) == 0) {
                if (fid >= 0) {
                    uri = ContentUris.withAppendedId(uri, fid);

                    // moveToFirst repositions the caller's cursor. With an _id column and at least
                    // one row, fid 5 and _id 42 give ".../5/42".
                    int idIndex = cursor == null ? -1 : cursor.getColumnIndex("_id");
                    if (idIndex >= 0 && cursor.moveToFirst())
                        uri = ContentUris.withAppendedId(uri, cursor.getInt(idIndex));
                }
            } else if (this.depthFrom == 1 && this.depthTo == 1) {
                // The range 1..1 appends only the fid; any other range keeps the base URI.
                uri = ContentUris.withAppendedId(uri, fid);
            }
        }

        return uri;
    }
}
