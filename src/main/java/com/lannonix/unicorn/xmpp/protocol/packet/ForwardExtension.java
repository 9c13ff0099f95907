/*
 * Wraps a forwarded message and its optional delay stamp. The constructor fixes both values. toXML
 * builds an XmlElement whose first child is a delay element carrying the stamp, formatted by
 * CoworkersIQ.formatDate, and then appends the message's own serialized XML after it.
 */
package com.lannonix.unicorn.xmpp.protocol.packet;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;

import java.util.Date;

/**
 * XEP-0297 Stanza Forwarding: &lt;forwarded xmlns="urn:xmpp:forward:0"&gt;&lt;delay
 * xmlns="urn:xmpp:delay" stamp="..."/&gt;&lt;message/&gt;&lt;/forwarded&gt;
 */
public class ForwardExtension implements PacketExtension {
    public static final String ELEMENT = "forwarded";
    public static final String NAMESPACE = "urn:xmpp:forward:0";

    private Message message;
    private Date stamp;

    public ForwardExtension(Message message, Date stamp) {
        this.message = message;
        this.stamp = stamp;
    }

    public Message getMessage() {
        return message;
    }

    /**
     * @return the delay stamp, null when there was none
     */
    public Date getStamp() {
        return stamp;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        XmlElement forwarded = new XmlElement(ELEMENT, NAMESPACE);
        // No stamp means no delay child at all; if the message is also null, the output collapses
        // to a self-closing forwarded element.
        if (stamp != null) {
            forwarded.add(new XmlElement("delay", "urn:xmpp:delay").attr("stamp", CoworkersIQ.formatDate(stamp)));
        }
        if (message != null) {
            // addRaw keeps the message XML as given and places it after the child elements, so the
            // delay always comes before the message.
            forwarded.addRaw(message.toXML());
        }
        return forwarded.toXML();
    }
}
