/*
 * Turns a rich-text element into a RooyeeRichTextExtension, walking every parser event from the
 * current one up to the matching end tag. Each recognised child (text, audio, video, img, file,
 * location, url and remind) has its attributes read and is added through the matching put method,
 * so the content follows document order. Unknown elements are passed over. Numeric attributes that
 * are missing or unparsable fall back to zero instead of failing the message.
 */
package com.lannonix.unicorn.xmpp.protocol.provider;

import android.text.TextUtils;

import com.lannonix.unicorn.tools.JavaUtils;
import com.lannonix.unicorn.xmpp.protocol.packet.RooyeeRichTextExtension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class RooyeeRichTextExtensionProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        RooyeeRichTextExtension extension = new RooyeeRichTextExtension();
        // Starts from the current event rather than calling next(), so the opening element itself
        // is visited and its type attribute is read.
        int eventType = parser.getEventType();
        while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals(extension.getElementName()))) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals(extension.getElementName())) {
                    String type = parser.getAttributeValue(null, "type");
                    // Only the exact value picturetext sets the picture-text flag; any other or
                    // absent type leaves it unchanged.
                    if (!TextUtils.isEmpty(type) && type.equals("picturetext")) {
                        extension.setPictureText(true);
                    }
                } else if (parser.getName().equals("text")) {
                    // Passing null as the namespace makes the pull parser match the attribute name
                    // in any namespace.
                    String name = parser.getAttributeValue(null, "name");
                    String size = parser.getAttributeValue(null, "size");
                    String color = parser.getAttributeValue(null, "color");
                    // Boolean.parseBoolean is true only for the string true in any letter case, so
                    // an absent flag reads as false.
                    boolean bold = Boolean.parseBoolean(parser.getAttributeValue(null, "bold"));
                    boolean italic = Boolean.parseBoolean(parser.getAttributeValue(null, "italic"));
                    boolean underline = Boolean.parseBoolean(parser.getAttributeValue(null, "underline"));
                    boolean strikeout = Boolean.parseBoolean(parser.getAttributeValue(null, "strikeout"));
                    // nextText leaves the parser on the text element's end tag, and the next() at
                    // the bottom of the loop steps past it. Empty text adds no entry.
                    String text = parser.nextText();
                    if (!TextUtils.isEmpty(text))
                        extension.putRichText(text, name, size, color, bold, italic, underline, strikeout);
                } else if (parser.getName().equals("audio")) {
                    String length = parser.getAttributeValue(null, "length");
                    String mimetype = parser.getAttributeValue(null, "mimetype");
                    String src = parser.getAttributeValue(null, "src");
                    // Long.valueOf throws on a null or non-numeric length, leaving len at 0; for
                    // example, length="12s" is stored as 0.
                    long len = 0;
                    try {
                        len = Long.valueOf(length);
                    } catch (Exception e) {
                    }
                    extension.putRichAudio(len, mimetype, src);
                } else if (parser.getName().equals("video")) {
                    String length = parser.getAttributeValue(null, "length");
                    String mimetype = parser.getAttributeValue(null, "mimetype");
                    String src = parser.getAttributeValue(null, "src");
                    // Same fallback as audio: an absent or malformed length becomes 0.
                    long len = 0;
                    try {
                        len = Long.valueOf(length);
                    } catch (Exception e) {
                    }
                    extension.putRichVideo(len, mimetype, src);
                } else if (parser.getName().equals("img")) {
                    String type = parser.getAttributeValue(null, "type");
                    String src = parser.getAttributeValue(null, "src");
                    extension.putRichImage(type, src);
                } else if (parser.getName().equals("file")) {
                    String session = parser.getAttributeValue(null, "session");
                    String fileName = parser.getAttributeValue(null, "filename");
                    String src = parser.getAttributeValue(null, "src");
                    String action = parser.getAttributeValue(null, "action");
                    String reason = parser.getAttributeValue(null, "reason");
                    String mime = parser.getAttributeValue(null, "mime");
                    String size = parser.getAttributeValue(null, "size");
                    extension.putRichFile(session, fileName, JavaUtils.parseLong(size, 0L), mime, src, action, reason);
                } else if (parser.getName().equals("location")) {
                    String lat = parser.getAttributeValue(null, "lat");
                    // Each coordinate falls back on its own, so a valid lat with a missing lon
                    // keeps the latitude and stores 0.0 as the longitude.
                    Double latitude = 0.0;
                    try {
                        latitude = Double.valueOf(lat);
                    } catch (Exception e) {
                    }
                    String lon = parser.getAttributeValue(null, "lon");
                    Double longitude = 0.0;
                    try {
                        longitude = Double.valueOf(lon);
                    } catch (Exception e) {
                    }
                    String accuracy = parser.getAttributeValue(null, "accuracy");
                    String description = parser.getAttributeValue(null, "description");
                    extension.putRichLocation(latitude, longitude, JavaUtils.parseInt(accuracy, 0), description);
                } else if (parser.getName().equals("url")) {
                    String src = parser.getAttributeValue(null, "src");
                    String title = parser.getAttributeValue(null, "title");
                    extension.putRichUrl(src, title);
                } else if (parser.getName().equals("remind")) {
                    String text = parser.getAttributeValue(null, "text");
                    String jid = parser.getAttributeValue(null, "jid");
                    extension.putRemind(text, jid);
                }
            }
            // Advancing at the bottom is what lets the first pass of the loop handle the starting
            // event.
            eventType = parser.next();
        }
        return extension;
    }
}
