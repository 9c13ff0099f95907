/*
 * Turns a result-set element into a ResultSetExtension. The public entry point parses the element
 * first and then hands it to a package-visible static parse, which other providers in this package
 * can call on an element they have already parsed.
 */
package com.lannonix.unicorn.xmpp.protocol.provider;

import com.lannonix.unicorn.tools.JavaUtils;
import com.lannonix.unicorn.xmpp.protocol.packet.ResultSetExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses an XEP-0059 &lt;set/&gt;.
 */
public class ResultSetExtensionProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        // Split in two so the field mapping can be reused without a parser.
        return parse(XmlElement.parse(parser));
    }

    static ResultSetExtension parse(XmlElement element) {
        ResultSetExtension set = new ResultSetExtension();
        // -1 is the fallback passed to JavaUtils.parseInt for max and for index.
        set.setMax(JavaUtils.parseInt(element.getChildText("max"), -1));
        set.setIndex(JavaUtils.parseInt(element.getChildText("index"), -1));
        // count is stored as its raw text, unlike max and index.
        set.setCount(element.getChildText("count"));
        XmlElement first = element.getChild("first");
        // first is optional. Its index attribute also falls back to -1 through the same call.
        if (first != null) {
            set.setFirst(new ResultSetExtension.First(first.getText(), JavaUtils.parseInt(first.getAttribute("index"), -1)));
        }
        // last carries only text, with no index.
        set.setLast(element.getChildText("last"));
        return set;
    }
}
