/*
 * Persists one conversation entry of SessionTable through ORMLite, keyed by a generated id and
 * tagged with an account uid and a peer jid. The kind of session is stored as an ordinal into Type
 * and read back through getType, which falls back to CHAT on a bad index. Loose extra data is kept
 * as a JSON string that getExtraMap turns into a map. The last-update text is parsed to a
 * Timestamp only when asked. count has no column, so it lives only in memory.
 */
package com.branoro.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;
import com.branoro.common.log.FxLog;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

@DatabaseTable(tableName = "SessionTable")
public class SessionInfo extends BaseDaoEnabled<SessionInfo, Integer> implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    @DatabaseField(columnName = "uid")
    private String uid; //邮箱该项表示账户

    @DatabaseField(columnName = "jid")
    private String jid; //好友jid或group@conference.example

    /**
     * Timestamp text; getLastUpdateTime needs the yyyy-[m]m-[d]d hh:mm:ss[.f...] form that
     * Timestamp.valueOf accepts, or that call throws.
     */
    @DatabaseField(columnName = "last")
    private String last;

    @DatabaseField(columnName = "isShown")
    private boolean isShown = true;

    /**
     * Index into Type.values(), so reordering or inserting Type constants changes the meaning of
     * rows already saved.
     */
    @DatabaseField(columnName = "typeOrdinal")
    private int typeOrdinal;

    @DatabaseField(columnName = "groupId")
    private String groupId;

    @DatabaseField(columnName = "serviceNo")
    private String serviceNo;

    @DatabaseField(columnName = "messageId")
    private Long messageId;

    @DatabaseField(columnName = "extra")
    private String extra;

    private int count;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getLast() {
        return last;
    }

    public void setLast(String last) {
        this.last = last;
    }

    public int getTypeOrdinal() {
        return typeOrdinal;
    }

    public void setTypeOrdinal(int ordinal) {
        this.typeOrdinal = ordinal;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getServiceNo() {
        return serviceNo;
    }

    public void setServiceNo(String serviceNo) {
        this.serviceNo = serviceNo;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isShown() {
        return isShown;
    }

    public void setIsShown(boolean isShown) {
        this.isShown = isShown;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public HashMap<String, String> getExtraMap() {
        HashMap<String, String> ret = null;
        try {
            if (!TextUtils.isEmpty(extra)) {
                // Expects a JSON object whose values are strings; malformed JSON is caught and
                // logged below, which leaves ret null.
                ret = new Gson().fromJson(extra, new TypeToken<HashMap<String, String>>() {
                }.getType());
            }
        } catch (Exception e) {
            FxLog.e(e.getLocalizedMessage());
        }
        // Callers always get a map: an empty extra, a parse failure, or JSON that decodes to null
        // all end here with a new empty HashMap.
        if (ret == null) {
            ret = new HashMap<String, String>();
        }
        return ret;
    }

    public enum Type {
        CHAT,
        SUBSCRIBE,
        INVITE,
        NOTICE,
        SYS_NOTICE,
        SER_NO,
        INVITE_HANDLE;

        /**
         * Overloads the built-in valueOf(String) and clamps out-of-range input to CHAT. With seven
         * constants, -1 or 7 gives CHAT and 3 gives NOTICE.
         */
        public static Type valueOf(int v) {
            if (v < 0 || v >= values().length) {
                v = 0;
            }
            return values()[v];
        }
    }

    @Override
    public String toString() {
        // Serializes every non-transient instance field with a fresh Gson, including the unmapped
        // count; the static serialVersionUID is skipped.
        return new Gson().toJson(this);
    }

    public Type getType() {
        Type ret = Type.CHAT;
        try {
            // A negative or too large typeOrdinal throws ArrayIndexOutOfBoundsException, which is
            // logged and leaves ret at CHAT, the same result Type.valueOf(int) gives.
            ret = Type.values()[typeOrdinal];
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
        return ret;
    }

    public Date getLastUpdateTime() {
        // Returns null when last is null or empty; otherwise it parses the text, so a malformed
        // value throws IllegalArgumentException to the caller.
        return !TextUtils.isEmpty(last) ? Timestamp.valueOf(last) : null;
    }

}
