/*
 * Builds a CoworkersIQ from the children of an IQ query by pulling parser events until the closing
 * query tag. The top-level loop dispatches on element names. The dynamic element goes to the Smack
 * extension registry. The praise-list, background and follow elements are read by private helpers,
 * and each helper advances the same parser to its own end tag before control returns. Each of
 * these four branches also sets the action type, so when several appear, the last one read decides
 * it. Simple text children such as com-id, dynamic-id and count are copied as strings.
 */
package com.lannonix.unicorn.xmpp.protocol.provider;

import com.lannonix.unicorn.xmpp.protocol.packet.CoworkersDynamicExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.CoworkersIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.CoworkersIQ.Item;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CoworkersIQProvider implements IQProvider {

    /**
     * Shared by every parsing call. SimpleDateFormat keeps mutable state while parsing, so each
     * use below locks on this instance. The pattern is year-month-day, a literal T, then
     * hours:minutes:seconds, with no milliseconds or zone field.
     */
    private static final SimpleDateFormat XEP_0082_UTC_FORMAT_WITHOUT_MILLIS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    static {
        // Timestamps are read as UTC whatever the device's default zone is; otherwise the parsed
        // instants would shift by the local offset.
        XEP_0082_UTC_FORMAT_WITHOUT_MILLIS.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        CoworkersIQ iq = new CoworkersIQ();
        // Each next() call moves past one event. getName() is null on text events, which is why
        // every comparison puts the string literal first.
        Boolean done = false;
        while (!done) {
            int eventType = parser.next();
            String elementName = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if ("dynamic".equals(elementName)) {
                    // Uses whatever provider is registered for dynamic in the coworkers namespace.
                    // If the result is not a CoworkersDynamicExtension, the extension stays unset,
                    // but the action type is still set to dynamic.
                    PacketExtension extension = PacketParserUtils.parsePacketExtension(elementName, "urn:xmpp:rooyee:coworkers:v1", parser);
                    if (extension instanceof CoworkersDynamicExtension) {
                        iq.setDynamicExtension((CoworkersDynamicExtension) extension);
                    }
                    iq.setActionType(CoworkersIQ.ActionType.dynamic);
                }
                if ("praise-list".equals(elementName)) {
                    // The helper reads up to the closing praise-list tag, so this loop resumes
                    // after the whole block.
                    parserPraiseList(iq, parser, elementName);
                    iq.setActionType(CoworkersIQ.ActionType.praise_list);
                }
                if ("background".equals(elementName)) {
                    parserBackground(iq, parser, elementName);
                    iq.setActionType(CoworkersIQ.ActionType.background);
                }
                if ("follow".equals(elementName)) {
                    // Both follow and praise-list fill the IQ's items through setItems; follow
                    // items carry only a jid and no timestamp.
                    iq.setItems(parserItems(parser, elementName));
                    iq.setActionType(CoworkersIQ.ActionType.follow);

                }
                if ("com-id".equals(elementName)) {
                    // nextText returns the element's text and leaves the parser on its end tag, so
                    // the loop's next event comes after this element.
                    iq.setComId(parser.nextText());
                }
                if ("dynamic-id".equals(elementName)) {
                    iq.setDynamicId(parser.nextText());
                }
                if ("count".equals(elementName)) {
                    iq.setCount(parser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG && "query".equals(elementName)) {
                done = true;
            }
        }
        return iq;
    }

    /**
     * Collects one Item per item start tag until the end tag named by element, reading only the
     * jid attribute. Items nested at any depth are included, and a missing jid is stored as null.
     */
    private List<Item> parserItems(XmlPullParser parser, String element) throws IOException, XmlPullParserException {
        List<Item> items = new ArrayList<CoworkersIQ.Item>();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            String elementName = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if ("item".equals(elementName)) {
                    Item item = new Item();
                    item.setJid(parser.getAttributeValue("", "jid"));
                    items.add(item);
                }
            } else if (eventType == XmlPullParser.END_TAG && element.equals(elementName)) {
                done = true;
            }
        }
        return items;
    }

    /**
     * Passes the text of each picture child to setPicture in document order until the end tag
     * named by element.
     */
    private void parserBackground(CoworkersIQ iq, XmlPullParser parser, String element) throws IOException, XmlPullParserException {
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            String elementName = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if ("picture".equals(elementName)) {
                    iq.setPicture(parser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG && element.equals(elementName)) {
                done = true;
            }
        }
    }

    /**
     * Reads a praise list up to the end tag named eName and builds one Item per item, holding its
     * jid and parsed timestamp. A nested query element in the coworkers namespace supplies
     * queryId, and dynamic-id text is written straight to the IQ. The collected list is set on the
     * IQ even when it is empty.
     */
    private void parserPraiseList(CoworkersIQ iq, XmlPullParser parser, String eName) throws IOException, XmlPullParserException {
        boolean done = false;
        List<Item> items = new ArrayList<CoworkersIQ.Item>();
        while (!done) {
            int eventType = parser.next();
            String elementName = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if ("query".equals(elementName) && "urn:xmpp:rooyee:coworkers:v1".equals(parser.getNamespace())) {
                    iq.setQueryId(parser.getAttributeValue("", "queryId"));
                }
                if ("dynamic-id".equals(elementName)) {
                    iq.setDynamicId(parser.nextText());
                }
                if ("item".equals(elementName)) {
                    String jid = parser.getAttributeValue("", "jid");
                    String timestamp = parser.getAttributeValue("", "timestamp");
                    Item item = new Item();
                    item.setJid(jid);
                    items.add(item);
                    // Falls back to the current time when the timestamp is missing or malformed
                    Date stamp;
                    try {
                        // Locked because the format is static and shared. A null timestamp makes
                        // parse throw, which also lands in the fallback below.
                        synchronized (XEP_0082_UTC_FORMAT_WITHOUT_MILLIS) {
                            stamp = XEP_0082_UTC_FORMAT_WITHOUT_MILLIS.parse(timestamp);
                        }
                    } catch (Exception e) {
                        stamp = new Date();
                    }
                    item.setTimestamp(stamp);
                }
            } else if (eventType == XmlPullParser.END_TAG && eName.equals(elementName)) {
                done = true;
            }
        }
        iq.setItems(items);
    }
}
