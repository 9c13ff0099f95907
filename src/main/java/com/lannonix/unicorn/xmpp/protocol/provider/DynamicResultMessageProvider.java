/*
 * Parses a DynamicResultMessage extension: it takes queryid from the opening element, then scans
 * children until the matching end tag. The dynamic and comment children go to the Smack provider
 * registry under the coworkers namespace. Each is kept only when the registered provider returns
 * the expected extension type.
 */
package com.lannonix.unicorn.xmpp.protocol.provider;

import com.lannonix.unicorn.xmpp.protocol.packet.CoworkersDynamicExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.DynamicCommentExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.DynamicResultMessage;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

public class DynamicResultMessageProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        boolean done = false;
        DynamicResultMessage dynamicResultMessage = new DynamicResultMessage();
        // Smack hands the parser positioned on the extension's own start tag, so this attribute is
        // read before the first next(); a missing queryid gives null.
        dynamicResultMessage.setQueryId(parser.getAttributeValue("", "queryid"));
        while (!done) {
            int eventType = parser.next();
            String elementName = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                // A nested element with the result message's name overwrites the query id read
                // above.
                if (dynamicResultMessage.getElementName().equals(elementName)) {
                    dynamicResultMessage.setQueryId(parser.getAttributeValue("", "queryid"));
                }
                if ("dynamic".equals(elementName)) {
                    PacketExtension packetExtension = PacketParserUtils.parsePacketExtension(elementName, "urn:xmpp:rooyee:coworkers:v1", parser);
                    if (packetExtension instanceof CoworkersDynamicExtension) {
                        dynamicResultMessage.setDynamicExtension((CoworkersDynamicExtension) packetExtension);
                    }
                }
                if ("comment".equals(elementName)) {
                    PacketExtension packetExtension = PacketParserUtils.parsePacketExtension(elementName, "urn:xmpp:rooyee:coworkers:v1", parser);
                    if (packetExtension instanceof DynamicCommentExtension) {
                        dynamicResultMessage.setCommentExtension((DynamicCommentExtension) packetExtension);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG && dynamicResultMessage.getElementName().equals(elementName)) {
                done = true;
            }
        }
        return dynamicResultMessage;
    }
}
