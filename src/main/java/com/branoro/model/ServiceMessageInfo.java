/*
 * A service-account chat message stored in the table that ServiceMessageTable names, through
 * ORMLite. Extending BaseDaoEnabled lets an instance create, update or refresh itself once a DAO
 * is set on it. Each message points to its ServiceSubscribeInfo through a foreign column. Its
 * rich-text articles are not part of this row: ServiceRichTextInfo rows point back through
 * message_id, and richTexts is filled in memory only.
 */
package com.branoro.model;

import com.branoro.database.table.ServiceMessageTable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

/**
 * A message of a service-account chat: type 0 text (content), 1 one rich text, 2 several rich
 * texts; isSend marks the user's own messages.
 */
@DatabaseTable(tableName = ServiceMessageTable.FILED_TABLE)
public class ServiceMessageInfo extends BaseDaoEnabled<ServiceMessageInfo, Integer> {

    /**
     * Generated by the database on create. Until then it is 0, which is the value getMessage_id
     * returns for an unsaved message.
     */
    @DatabaseField(columnName = ServiceMessageTable.FILED_MESSAGE_ID, generatedId = true)
    private int message_id;
    /**
     * Only the subscription's id is stored here. foreignAutoRefresh makes ORMLite load the whole
     * ServiceSubscribeInfo whenever a message is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private ServiceSubscribeInfo subscribe;
    @DatabaseField(columnName = ServiceMessageTable.FILED_CONTENT)
    private String content;
    @DatabaseField(columnName = ServiceMessageTable.FILED_TYPE)
    private int type;
    @DatabaseField(columnName = ServiceMessageTable.FILED_ISREAD)
    private boolean isRead;
    @DatabaseField(columnName = ServiceMessageTable.FILED_ISSEND)
    private boolean isSend;
    /**
     * Set to the current time when the object is built. A row read from the database replaces it
     * with the stored time.
     */
    @DatabaseField(columnName = ServiceMessageTable.FILED_UPDATETIME)
    private Date updateTime = new Date();

    /**
     * This field has no DatabaseField annotation, so it is never saved or loaded with the row.
     */
    private List<ServiceRichTextInfo> richTexts;

    public int getMessage_id() {
        return message_id;
    }

    public ServiceSubscribeInfo getSubscribe() {
        return subscribe;
    }

    public void setSubscribe(ServiceSubscribeInfo subscribe) {
        this.subscribe = subscribe;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSend() {
        return isSend;
    }

    public void setSend(boolean send) {
        isSend = send;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public List<ServiceRichTextInfo> getRichTexts() {
        return richTexts;
    }

    public void setRichTexts(List<ServiceRichTextInfo> richTexts) {
        this.richTexts = richTexts;
    }
}
