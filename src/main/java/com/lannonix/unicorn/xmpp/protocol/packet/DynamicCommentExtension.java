/*
 * Holds one comment on a coworkers-circle post: post id, comment id, author, text, reply target
 * and time. toXML writes a comment element in the shared coworkers namespace, and CoworkersIQ
 * embeds it raw in a query.
 */
package com.lannonix.unicorn.xmpp.protocol.packet;

import org.jivesoftware.smack.packet.PacketExtension;

import java.util.Date;

/**
 * 同事圈评论: &lt;comment xmlns="urn:xmpp:rooyee:coworkers:v1"&gt;
 */
public class DynamicCommentExtension implements PacketExtension {
    public static final String ELEMENT = "comment";

    private String dynamicId;
    private String comId;
    private String from;
    private String text;
    private String target;
    private Date timestamp;

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }

    public String getComId() {
        return comId;
    }

    public void setComId(String comId) {
        this.comId = comId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * @return the time stamp; the current time when the element had none
     */
    public Date getTimestamp() {
        return timestamp == null ? new Date() : timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return CoworkersIQ.NAMESPACE;
    }

    /**
     * Children are written in the order dynamic-id, com-id, from, text, target, timestamp.
     */
    @Override
    public String toXML() {
        XmlElement comment = new XmlElement(ELEMENT, CoworkersIQ.NAMESPACE);
        comment.addText("dynamic-id", dynamicId);
        comment.addText("com-id", comId);
        comment.addText("from", from);
        comment.addText("text", text);
        comment.addText("target", target);
        // Tests the field, not getTimestamp, so the current-time fallback is never sent; a set
        // date goes through CoworkersIQ.formatDate in UTC.
        if (timestamp != null) {
            comment.addText("timestamp", CoworkersIQ.formatDate(timestamp));
        }
        return comment.toXML();
    }
}
