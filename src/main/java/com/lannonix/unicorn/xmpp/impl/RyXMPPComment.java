/*
 * Holds one comment as plain data: the constructor stores the six values and each getter returns
 * its field as stored, except that a missing timestamp is filled in at construction.
 */
package com.lannonix.unicorn.xmpp.impl;

import com.lannonix.unicorn.xmpp.interfaces.RyComment;

import java.util.Date;

public class RyXMPPComment implements RyComment {
    private String commentId;
    private String from;
    private String text;
    private String target;
    private Date timestamp;
    private String dynamicId;

    public RyXMPPComment(String commentId, String from, String text, String target, Date timestamp, String dynamicId) {
        this.commentId = commentId;
        this.from = from;
        this.text = text;
        this.target = target;
        // A null timestamp becomes the time of construction, so getTimestamp never returns null.
        this.timestamp = timestamp == null ? new Date() : timestamp;
        this.dynamicId = dynamicId;
    }

    @Override
    public String getCommentId() {
        return commentId;
    }

    @Override
    public String getDynamicId() {
        return dynamicId;
    }

    @Override
    public String getFrom() {
        return from;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getTarget() {
        return target;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }
}
