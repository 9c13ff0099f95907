/*
 * Builds a CoworkersDynamicExtension from a dynamic element. It reads the element fully into an
 * XmlElement, then maps child texts, two nested lists, the optional picture-text attributes and an
 * optional paging set onto the result. Missing children leave the matching field null or, for the
 * two lists, empty.
 */
package com.lannonix.unicorn.xmpp.protocol.provider;

import com.lannonix.unicorn.xmpp.protocol.packet.CoworkersDynamicExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.CoworkersIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.ResultSetExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a coworkers &lt;dynamic/&gt;.
 */
public class CoworkersDynamicExtensionProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        XmlElement element = XmlElement.parse(parser);
        CoworkersDynamicExtension dynamic = new CoworkersDynamicExtension();
        dynamic.setDynamicId(element.getChildText("dynamic-id"));
        dynamic.setText(element.getChildText("text"));
        // pictures holds picture children and remind holds jid children; each is turned into a
        // list of their texts.
        dynamic.setPictures(texts(element.getChild("pictures"), "picture"));
        dynamic.setRemind(texts(element.getChild("remind"), "jid"));
        dynamic.setLocation(element.getChildText("location"));
        // The timestamp text, null when absent, is passed to CoworkersIQ.parseDate for conversion.
        dynamic.setTimestamp(CoworkersIQ.parseDate(element.getChildText("timestamp")));
        dynamic.setOwner(element.getChildText("owner"));
        dynamic.setTarget(element.getChildText("target"));
        dynamic.setBegin(element.getChildText("begin"));
        dynamic.setEnd(element.getChildText("end"));
        XmlElement pictureText = element.getChild("picturetext");
        // Picture-text data comes from attributes, not children; each absent attribute is passed
        // as null.
        if (pictureText != null) {
            dynamic.setPicturetext(new CoworkersDynamicExtension.Picturetext(pictureText.getAttribute("subject"),
                    pictureText.getAttribute("text"), pictureText.getAttribute("img-src"),
                    pictureText.getAttribute("img-type"), pictureText.getAttribute("url-src"),
                    pictureText.getAttribute("url-title")));
        }
        // Looked up by name only, so a set child is found whatever namespace it declares.
        XmlElement set = element.getChild(ResultSetExtension.ELEMENT);
        if (set != null) {
            // The set element is already parsed, so it is handed over directly without a second
            // pass over the parser.
            dynamic.setSetExtension(ResultSetExtensionProvider.parse(set));
        }
        return dynamic;
    }

    /**
     * Never returns null: a missing parent or children without text give an empty list, and
     * <pictures><picture>a</picture><picture/></pictures> yields [a].
     */
    private static List<String> texts(XmlElement parent, String name) {
        List<String> list = new ArrayList<String>();
        if (parent != null) {
            for (XmlElement child : parent.getChildren(name)) {
                if (child.getText() != null) {
                    list.add(child.getText());
                }
            }
        }
        return list;
    }
}
