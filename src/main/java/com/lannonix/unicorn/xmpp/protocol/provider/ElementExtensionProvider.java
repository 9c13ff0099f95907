/*
 * Wraps any extension element, parsed whole into an XmlElement tree, in an ElementExtension,
 * leaving its children to be read by name later.
 */
package com.lannonix.unicorn.xmpp.protocol.provider;

import com.lannonix.unicorn.xmpp.protocol.packet.ElementExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a packet extension into an {@link ElementExtension}.
 */
public class ElementExtensionProvider implements PacketExtensionProvider {
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        // No field is picked out here; every child stays in the XmlElement for later lookup.
        return new ElementExtension(XmlElement.parse(parser));
    }
}
