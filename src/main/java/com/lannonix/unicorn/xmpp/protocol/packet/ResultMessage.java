/*
 * Carries one roaming result in the roaming namespace and wraps an optional forwarding extension
 * that is set after construction. toXML serializes the wrapper through XmlElement and appends the
 * forwarded payload's XML, giving a self-closing result element when no payload is set.
 */
package com.lannonix.unicorn.xmpp.protocol.packet;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * One roaming result, sent as a message before the IQ reply:
 * &lt;result xmlns="urn:xmpp:rooyee:roaming:v1" queryid="..."&gt;&lt;forwarded/&gt;&lt;/result&gt;
 */
public class ResultMessage implements PacketExtension {
    public static final String ELEMENT = "result";

    private ForwardExtension extension;

    public ForwardExtension getExtension() {
        return extension;
    }

    public void setExtension(ForwardExtension extension) {
        this.extension = extension;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return MessageRoamingIQ.NAMESPACE;
    }

    @Override
    public String toXML() {
        XmlElement result = new XmlElement(ELEMENT, MessageRoamingIQ.NAMESPACE);
        if (extension != null) {
            // Added as a raw string because ForwardExtension yields serialized text, not an
            // XmlElement child.
            result.addRaw(extension.toXML());
        }
        return result.toXML();
    }
}
