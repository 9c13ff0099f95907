/*
 * Parses a ResultMessage extension by scanning until its closing element and storing the forwarded
 * child, which the Smack registry parses under the urn:xmpp:forward:0 namespace.
 */
package com.lannonix.unicorn.xmpp.protocol.provider;

import com.lannonix.unicorn.xmpp.protocol.packet.ForwardExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.ResultMessage;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

public class ResultMessageProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        ResultMessage resultMessage = new ResultMessage();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("forwarded")) {
                    PacketExtension forward = PacketParserUtils.parsePacketExtension(parser.getName(), "urn:xmpp:forward:0", parser);
                    // The cast expects the provider registered for forwarded to return a
                    // ForwardExtension; any other type throws ClassCastException out of
                    // parseExtension. If several forwarded children appear, setExtension is called
                    // for each.
                    resultMessage.setExtension((ForwardExtension) forward);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals(resultMessage.getElementName())) {
                    done = true;
                }
            }
        }
        return resultMessage;
    }
}
