package com.lannonix.unicorn.xmpp.protocol.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * An IQ whose child element is an {@link XmlElement}: the SDK's requests to standard and custom
 * services (disco, vcard-temp, MUC admin and owner, organization, discussions, offline files...)
 * and their replies.
 */
public class ElementIQ extends IQ {
    private XmlElement element;

    public ElementIQ(XmlElement element) {
        this.element = element;
    }

    public ElementIQ(XmlElement element, Type type, String to) {
        this.element = element;
        setType(type);
        setTo(to);
    }

    /**
     * @return the child element, null for an empty result
     */
    public XmlElement getElement() {
        return element;
    }

    @Override
    public String getChildElementXML() {
        return element == null ? null : element.toXML();
    }
}
