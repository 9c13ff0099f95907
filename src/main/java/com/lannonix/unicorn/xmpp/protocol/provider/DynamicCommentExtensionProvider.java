/*
 * Builds a DynamicCommentExtension from a parsed comment element. Five child texts are copied as
 * they are, and the timestamp text is turned into a Date by CoworkersIQ.parseDate.
 */
package com.lannonix.unicorn.xmpp.protocol.provider;

import com.lannonix.unicorn.xmpp.protocol.packet.CoworkersIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.DynamicCommentExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a coworkers &lt;comment/&gt;.
 */
public class DynamicCommentExtensionProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        // Every field below is read by child name from the parsed element, not from the parser as
        // it advances.
        XmlElement element = XmlElement.parse(parser);
        DynamicCommentExtension comment = new DynamicCommentExtension();
        comment.setDynamicId(element.getChildText("dynamic-id"));
        comment.setComId(element.getChildText("com-id"));
        comment.setFrom(element.getChildText("from"));
        comment.setText(element.getChildText("text"));
        comment.setTarget(element.getChildText("target"));
        // The timestamp is the only child that is converted rather than copied as text; it must be
        // in a format CoworkersIQ.parseDate accepts.
        comment.setTimestamp(CoworkersIQ.parseDate(element.getChildText("timestamp")));
        return comment;
    }
}
