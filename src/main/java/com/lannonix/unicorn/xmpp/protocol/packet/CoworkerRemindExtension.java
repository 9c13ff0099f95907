/*
 * Holds a coworkers-circle reminder as five text fields and writes them as one remind child inside
 * an x element in the coworkers namespace. The namespace comes from CoworkersIQ, so reminders,
 * posts, comments and queries share it. The stamp stays as text; CoworkersIQ.parseDate can turn it
 * into a Date.
 */
package com.lannonix.unicorn.xmpp.protocol.packet;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 同事圈提醒: &lt;x xmlns="urn:xmpp:rooyee:coworkers:v1"&gt; in a message from the coworkers
 * service.
 */
public class CoworkerRemindExtension implements PacketExtension {
    /**
     * Element name used both by getElementName and as the outer tag written by toXML.
     */
    public static final String ELEMENT = "x";

    private String type;
    private String comId;
    private String dynamicId;
    private String from;
    private String stamp;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getComId() {
        return comId;
    }

    public void setComId(String comId) {
        this.comId = comId;
    }

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * @return the stamp text, yyyy-MM-ddTHH:mm:ssZ (UTC)
     */
    public String getStamp() {
        return stamp;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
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
     * Wraps the fields in a remind child rather than placing them directly under x, in the order
     * type, com-id, dynamic-id, from, stamp.
     */
    @Override
    public String toXML() {
        XmlElement x = new XmlElement(ELEMENT, CoworkersIQ.NAMESPACE);
        XmlElement remind = x.add("remind");
        remind.addText("type", type);
        remind.addText("com-id", comId);
        remind.addText("dynamic-id", dynamicId);
        remind.addText("from", from);
        remind.addText("stamp", stamp);
        return x.toXML();
    }
}
