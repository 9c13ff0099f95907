package com.lannonix.unicorn.xmpp.protocol.packet;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * A packet extension held as an {@link XmlElement} (MUC user data, delays, receipts, the custom
 * group and discussion notices...).
 */
public class ElementExtension implements PacketExtension {
    private XmlElement element;

    public ElementExtension(XmlElement element) {
        this.element = element;
    }

    public XmlElement getElement() {
        return element;
    }

    @Override
    public String getElementName() {
        return element.getName();
    }

    @Override
    public String getNamespace() {
        return element.getNamespace();
    }

    @Override
    public String toXML() {
        return element.toXML();
    }
}
