/*
 * One article of a rich-text service message, stored as its own ORMLite row in
 * ServiceRichTextTable. Each row links to its ServiceMessageInfo through the message_id column,
 * and index gives its place in the message, counted from 1. It carries the title, intro, jump url,
 * large and small thumbnails, creation time and share range. Only the message and the index are
 * set here; the rest is read back.
 */
package com.branoro.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One article of a service-account rich-text message, in display order (index from 1).
 */
@DatabaseTable(tableName = "ServiceRichTextTable")
public class ServiceRichTextInfo extends BaseDaoEnabled<ServiceRichTextInfo, Integer> {

    /**
     * The database-generated key, filled on create.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Only the message's id is stored. This foreign field has no autoRefresh, so a loaded article
     * holds a message object with just its id filled.
     */
    @DatabaseField(foreign = true, columnName = "message_id")
    private ServiceMessageInfo message;
    /**
     * The position within the message, set through setIndex, starting at 1.
     */
    @DatabaseField(columnName = "index")
    private int index;
    @DatabaseField
    private String title;
    @DatabaseField
    private String intro;
    @DatabaseField
    private String jumpUrl;
    @DatabaseField
    private String thumb_b;
    @DatabaseField
    private String thumb_s;
    @DatabaseField
    private Date createTime;
    @DatabaseField
    private int shareRange;

    public void setMessage(ServiceMessageInfo message) {
        this.message = message;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getTitle() {
        return title;
    }

    public String getIntro() {
        return intro;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    public String getThumb_b() {
        return thumb_b;
    }

    public String getThumb_s() {
        return thumb_s;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public int getShareRange() {
        return shareRange;
    }
}
