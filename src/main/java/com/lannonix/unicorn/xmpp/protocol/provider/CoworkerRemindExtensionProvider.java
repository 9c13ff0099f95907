/*
 * Turns an incoming coworkers remind extension into a CoworkerRemindExtension. It first reads the
 * whole element into an XmlElement, then copies named child texts across.
 */
package com.lannonix.unicorn.xmpp.protocol.provider;

import com.lannonix.unicorn.xmpp.protocol.packet.CoworkerRemindExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses &lt;x xmlns="urn:xmpp:rooyee:coworkers:v1"&gt;&lt;remind&gt;...&lt;/remind&gt;&lt;/x&gt;.
 */
public class CoworkerRemindExtensionProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        // Consumes the element through its end tag, which leaves the parser on the extension's
        // closing tag as providers require.
        XmlElement element = XmlElement.parse(parser);
        XmlElement remind = element.getChild("remind");
        // Without a remind wrapper the fields are read from the outer element itself, so both
        // layouts parse the same way.
        if (remind == null) {
            remind = element;
        }
        CoworkerRemindExtension extension = new CoworkerRemindExtension();
        // Each value is null when its child element is absent or has no text.
        extension.setType(remind.getChildText("type"));
        extension.setComId(remind.getChildText("com-id"));
        extension.setDynamicId(remind.getChildText("dynamic-id"));
        extension.setFrom(remind.getChildText("from"));
        extension.setStamp(remind.getChildText("stamp"));
        return extension;
    }
}
