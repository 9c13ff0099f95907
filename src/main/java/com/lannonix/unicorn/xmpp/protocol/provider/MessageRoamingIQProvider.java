/*
 * Builds a MessageRoamingIQ from the query payload. A search block fills a Search object through
 * paserSearch, open and close set the open state, and an error child is read with Smack's error
 * parser. paserSearch consumes the parser up to the closing search tag, so the outer loop
 * continues after it and ends at the closing query tag.
 */
package com.lannonix.unicorn.xmpp.protocol.provider;

import com.lannonix.unicorn.xmpp.protocol.packet.MessageRoamingIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.ResultSetExtension;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

public class MessageRoamingIQProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser xmlPullParser) throws Exception {
        MessageRoamingIQ iq = new MessageRoamingIQ();
        boolean done = false;
        while (!done) {
            int eventType = xmlPullParser.next();
            // Names are read only on start and end tags, where getName is never null, so equals is
            // called on them directly.
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = xmlPullParser.getName();
                if (elementName.equals("search")) {
                    MessageRoamingIQ.Search search = new MessageRoamingIQ.Search();
                    paserSearch(search, xmlPullParser);
                    iq.setSearch(search);
                } else if (elementName.equals("open")) {
                    iq.setOpenState(true);
                } else if (xmlPullParser.getName().equals("close")) {
                    iq.setOpenState(false);
                }
                // This check stands apart from the chain above. An element named error is parsed
                // by PacketParserUtils.parseError, which reads through the error's children.
                if (elementName.equals("error")) {
                    iq.setError(PacketParserUtils.parseError(xmlPullParser));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (xmlPullParser.getName().equals("query")) {
                    done = true;
                }
            }
        }
        return iq;
    }

    /**
     * Fills Search from its children. The with, begin and end children are read as text. The set
     * child goes to the provider registered for its own namespace and is kept only if it comes
     * back as a ResultSetExtension. Other children are stepped over event by event until the
     * search end tag.
     */
    private void paserSearch(MessageRoamingIQ.Search search, XmlPullParser xmlPullParser) throws Exception {
        boolean done = false;
        while (!done) {
            int eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = xmlPullParser.getName();
                // The set element's own namespace selects the provider, so a result-set provider
                // has to be registered under that namespace.
                String namespace = xmlPullParser.getNamespace();
                if (elementName.equals("with")) {
                    search.setWithJid(xmlPullParser.nextText());
                } else if (elementName.equals("begin")) {
                    search.setBeginMessageId(xmlPullParser.nextText());
                } else if (elementName.equals("end")) {
                    search.setEndMessageId(xmlPullParser.nextText());
                } else if (elementName.equals("set")) {
                    PacketExtension extension = PacketParserUtils.parsePacketExtension(elementName, namespace, xmlPullParser);
                    if (extension instanceof ResultSetExtension) {
                        search.setResultSet((ResultSetExtension) extension);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (xmlPullParser.getName().equals("search")) {
                    done = true;
                }
            }
        }
    }
}
