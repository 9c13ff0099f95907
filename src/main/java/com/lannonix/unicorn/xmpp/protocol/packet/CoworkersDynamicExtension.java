/*
 * Holds one coworkers-circle post: text, picture and mention lists, location, time, owner, target,
 * a begin/end range, an optional picture-with-text card and an optional result-set part. toXML
 * writes a dynamic element in the shared coworkers namespace, and CoworkersIQ embeds it raw when
 * publishing or paging. The same object serves as a request body and as a parsed reply, which is
 * why the timestamp getter falls back to the current time while toXML leaves an unset timestamp
 * out.
 */
package com.lannonix.unicorn.xmpp.protocol.packet;

import org.jivesoftware.smack.packet.PacketExtension;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 同事圈动态: &lt;dynamic xmlns="urn:xmpp:rooyee:coworkers:v1"&gt;
 */
public class CoworkersDynamicExtension implements PacketExtension {
    public static final String ELEMENT = "dynamic";

    private String dynamicId;
    private String text;
    /**
     * Never null: both list setters replace null with an empty list, so toXML can call isEmpty
     * without a check.
     */
    private List<String> pictures = new ArrayList<String>();
    private List<String> remind = new ArrayList<String>();
    private String location;
    private Date timestamp;
    private String owner;
    private String target;
    private String begin;
    private String end;
    private ResultSetExtension setExtension;
    private Picturetext picturetext;

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the stored list itself, so adding to it changes what toXML writes.
     */
    public List<String> getPictures() {
        return pictures;
    }

    /**
     * Mapping null to an empty list keeps the non-null rule that toXML relies on.
     */
    public void setPictures(List<String> pictures) {
        this.pictures = pictures == null ? new ArrayList<String>() : pictures;
    }

    public List<String> getRemind() {
        return remind;
    }

    public void setRemind(List<String> remind) {
        this.remind = remind == null ? new ArrayList<String>() : remind;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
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

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getBegin() {
        return begin;
    }

    public void setBegin(String begin) {
        this.begin = begin;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public ResultSetExtension getSetExtension() {
        return setExtension;
    }

    public void setSetExtension(ResultSetExtension setExtension) {
        this.setExtension = setExtension;
    }

    public Picturetext getPicturetext() {
        return picturetext;
    }

    public void setPicturetext(Picturetext picturetext) {
        this.picturetext = picturetext;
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
     * Children are written in a fixed order: dynamic-id, text, pictures, remind, location,
     * timestamp, owner, target, begin, end, picturetext, then the result-set part.
     */
    @Override
    public String toXML() {
        XmlElement dynamic = new XmlElement(ELEMENT, CoworkersIQ.NAMESPACE);
        dynamic.addText("dynamic-id", dynamicId);
        dynamic.addText("text", text);
        // An empty list writes no wrapper at all; e.g. two pictures give one pictures element with
        // two picture children.
        if (!pictures.isEmpty()) {
            XmlElement element = dynamic.add("pictures");
            for (String picture : pictures) {
                element.addText("picture", picture);
            }
        }
        if (!remind.isEmpty()) {
            XmlElement element = dynamic.add("remind");
            for (String jid : remind) {
                element.addText("jid", jid);
            }
        }
        dynamic.addText("location", location);
        // Tests the field, not getTimestamp, so the current-time fallback is never sent; a set
        // date is written through CoworkersIQ.formatDate in UTC.
        if (timestamp != null) {
            dynamic.addText("timestamp", CoworkersIQ.formatDate(timestamp));
        }
        dynamic.addText("owner", owner);
        dynamic.addText("target", target);
        dynamic.addText("begin", begin);
        dynamic.addText("end", end);
        // All six card values go out as attributes of one picturetext element rather than as child
        // elements.
        if (picturetext != null) {
            dynamic.add("picturetext").attr("subject", picturetext.getSubject()).attr("text", picturetext.getText())
                    .attr("img-src", picturetext.getImgSrc()).attr("img-type", picturetext.getImgType())
                    .attr("url-src", picturetext.getUrlSrc()).attr("url-title", picturetext.getUrlTitle());
        }
        // Appended as raw text, so the result set's own toXML must already be well-formed and
        // carry its namespace.
        if (setExtension != null) {
            dynamic.addRaw(setExtension.toXML());
        }
        return dynamic.toXML();
    }

    /**
     * 图文部分
     */
    public static class Picturetext {
        private String subject;
        private String text;
        private String imgSrc;
        private String imgType;
        private String urlSrc;
        private String urlTitle;

        public Picturetext(String subject, String text, String imgSrc, String imgType, String urlSrc,
                String urlTitle) {
            this.subject = subject;
            this.text = text;
            this.imgSrc = imgSrc;
            this.imgType = imgType;
            this.urlSrc = urlSrc;
            this.urlTitle = urlTitle;
        }

        public String getSubject() {
            return subject;
        }

        public String getText() {
            return text;
        }

        public String getImgSrc() {
            return imgSrc;
        }

        public String getImgType() {
            return imgType;
        }

        public String getUrlSrc() {
            return urlSrc;
        }

        public String getUrlTitle() {
            return urlTitle;
        }
    }
}
