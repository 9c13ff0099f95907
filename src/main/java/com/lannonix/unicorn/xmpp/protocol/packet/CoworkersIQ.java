/*
 * Builds coworkers-circle requests and holds replies as one IQ type whose query child carries an
 * optional action attribute and whichever fields are set. getChildElementXML writes only the parts
 * that are present, embedding a post or comment extension raw. The static formatDate and parseDate
 * convert between Date and the UTC text used by every coworkers element, and the extension classes
 * call them.
 */
package com.lannonix.unicorn.xmpp.protocol.packet;

import org.jivesoftware.smack.packet.IQ;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 同事圈请求与应答: &lt;query xmlns="urn:xmpp:rooyee:coworkers:v1" [action="..."]&gt;
 * <p>
 * A request names its action in the action attribute; publishing and paging carry a dynamic child
 * instead and no action.
 */
public class CoworkersIQ extends IQ {
    /**
     * Shared by the reminder, post and comment extensions for their getNamespace and element
     * namespace.
     */
    public static final String NAMESPACE = "urn:xmpp:rooyee:coworkers:v1";

    /**
     * Constant names are written verbatim as the action attribute, so renaming one changes the
     * request sent.
     */
    public enum ActionType {
        dynamic, get_dynamic, praise, cancel_praise, praise_list, comment, delete_comment, delete_dynamic,
        get_comment_list, background, follow
    }

    private ActionType actionType;
    private CoworkersDynamicExtension dynamicExtension;
    private String dynamicId;
    private String queryId;
    private String comId;
    private DynamicCommentExtension comment;
    private String jid;
    private String picture;
    /**
     * Never null: setItems replaces null with an empty list, so the isEmpty check in
     * getChildElementXML is safe.
     */
    private List<Item> items = new ArrayList<Item>();
    private String count;

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public CoworkersDynamicExtension getDynamic() {
        return dynamicExtension;
    }

    public void setDynamicExtension(CoworkersDynamicExtension dynamicExtension) {
        this.dynamicExtension = dynamicExtension;
    }

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }

    public String getQueryId() {
        return queryId;
    }

    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    public String getComId() {
        return comId;
    }

    public void setComId(String comId) {
        this.comId = comId;
    }

    public DynamicCommentExtension getComment() {
        return comment;
    }

    public void setComment(DynamicCommentExtension comment) {
        this.comment = comment;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * Mapping null to an empty list keeps the non-null rule getChildElementXML depends on.
     */
    public void setItems(List<Item> items) {
        this.items = items == null ? new ArrayList<Item>() : items;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    /**
     * Writes attributes first, then dynamic-id and com-id, then background, follow, the post and
     * the comment; each optional part appears only when its field is set.
     */
    @Override
    public String getChildElementXML() {
        XmlElement query = new XmlElement("query", NAMESPACE);
        // A post publish or paging request leaves actionType null, so no action attribute is
        // written.
        if (actionType != null) {
            query.attr("action", actionType.name());
        }
        query.attr("queryId", queryId);
        query.attr("jid", jid);
        query.addText("dynamic-id", dynamicId);
        query.addText("com-id", comId);
        // A non-null picture writes a background element holding one picture child.
        if (picture != null) {
            query.add("background").addText("picture", picture);
        }
        // Only each item's jid is written; item timestamps are not serialized in a request.
        if (!items.isEmpty()) {
            XmlElement follow = query.add("follow");
            for (Item item : items) {
                follow.add("item").attr("jid", item.getJid());
            }
        }
        if (dynamicExtension != null) {
            query.addRaw(dynamicExtension.toXML());
        }
        if (comment != null) {
            query.addRaw(comment.toXML());
        }
        return query.toXML();
    }

    /**
     * A jid with a time stamp (praise lists, follow lists).
     */
    public static class Item {
        private String jid;
        private Date timestamp;

        public String getJid() {
            return jid;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * yyyy-MM-dd'T'HH:mm:ss'Z' in UTC.
     */
    public static String formatDate(Date date) {
        // A new format per call avoids sharing a SimpleDateFormat, which is not thread-safe; e.g.
        // a date at UTC noon gives text ending in T12:00:00Z.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Reads yyyy-MM-dd'T'HH:mm:ss (UTC) with its fraction of a second when there is one
     * (XEP-0082: .SSS); the zone letter after it is ignored.
     *
     * @return the date, null when the text is null or does not parse
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        // DateFormat.parse(String) reads from the start and ignores trailing text, so the fraction
        // and zone letter after the seconds do not make it fail.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = format.parse(text);
            // Index 19 is the character after the seconds and 20 the first fraction digit; the
            // loop moves end past every digit that follows a dot at 19, and text with no dot
            // leaves end at 20.
            int end = 20;
            while (text.length() > 19 && text.charAt(19) == '.' && end < text.length()
                    && Character.isDigit(text.charAt(end))) {
                end++;
            }
            // The fraction is padded and cut to three digits of milliseconds: ".5Z" gives "500" so
            // 500 ms are added, and ".123456Z" gives "123", ignoring digits past the third.
            if (end > 20) {
                date = new Date(date.getTime() + Integer.parseInt((text.substring(20, end) + "00").substring(0, 3)));
            }
            return date;
        } catch (ParseException e) {
            return null;
        }
    }
}
