/*
 * Turns stored XML text back into an XmlElement. A namespace-aware pull parser is advanced to the
 * first start tag and then handed to XmlElement.parse. Null or empty input, text with no element,
 * and any exception all give null instead of an error.
 */
package com.lannonix.unicorn.xmpp.impl;

import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Reads stored XML back into an {@link XmlElement}.
 */
class XmlElementParser {

    /**
     * @return the element, null for null or unreadable text
     */
    static XmlElement parse(String xml) {
        if (xml == null || xml.length() == 0) {
            return null;
        }
        try {
            XmlPullParser parser = new MXParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(xml));
            // Skips prolog events such as the declaration, comments and whitespace. A document
            // that holds no element reaches END_DOCUMENT here and returns null instead of looping.
            while (parser.next() != XmlPullParser.START_TAG) {
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    return null;
                }
            }
            return XmlElement.parse(parser);
        } catch (Exception e) {
            return null;
        }
    }
}
