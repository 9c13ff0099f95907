/*
 * Walks the parser forward through a forwarded element, keeping the delay stamp and the enclosed
 * message. It stops at the element's closing tag and wraps both values, either of which may be
 * null, in a ForwardExtension.
 */
package com.lannonix.unicorn.xmpp.protocol.provider;

import com.lannonix.unicorn.xmpp.protocol.packet.CoworkersIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.ForwardExtension;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

import java.util.Date;

/**
 * Parses an XEP-0297 &lt;forwarded/&gt;: the delay stamp and the forwarded message, whose own
 * extensions go through the registered providers.
 */
public class ForwardExtensionProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        Message message = null;
        Date stamp = null;
        // Loops event by event, because the delay and the message may appear in either order.
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if ("delay".equals(parser.getName())) {
                    // The stamp is read with the empty namespace, as an attribute of the delay
                    // element itself.
                    stamp = CoworkersIQ.parseDate(parser.getAttributeValue("", "stamp"));
                } else if ("message".equals(parser.getName())) {
                    // Smack's message parser takes over until the message ends, so the loop picks
                    // up after it.
                    message = (Message) PacketParserUtils.parseMessage(parser);
                }
            } else if (event == XmlPullParser.END_TAG && ForwardExtension.ELEMENT.equals(parser.getName())) {
                // Only the closing tag named ForwardExtension.ELEMENT ends the loop; closing tags
                // inside the message or the delay are passed over.
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                // Ends the loop on truncated input, which would otherwise spin forever.
                break;
            }
        }
        // A missing delay or message leaves that argument null.
        return new ForwardExtension(message, stamp);
    }
}
