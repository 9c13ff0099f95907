/*
 * Models a rich-text body as an ordered list of parts (text runs, images, audio, video, files,
 * locations, links and mentions), plus a flag for picture-text layout. The put methods append
 * parts in call order, and getElements exposes them read-only through the RyRooyeeRichText
 * interfaces. toXML walks the same list and asks each part for its XmlElement, so serialized order
 * matches insertion order. parse rebuilds an instance from stored XML through the matching
 * provider. The private toUri helper turns a part's src into a RyUri when asked.
 */
package com.lannonix.unicorn.xmpp.protocol.packet;

import com.lannonix.unicorn.tools.RyUriUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText;
import com.lannonix.unicorn.xmpp.protocol.provider.RooyeeRichTextExtensionProvider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 富文本消息扩展: &lt;richtext xmlns="urn:xmpp:rooyee:richtext:v1" [type="picturetext"]&gt; with
 * text, img, audio, video, file, location, url and remind children in reading order.
 */
public class RooyeeRichTextExtension implements PacketExtension, RyRooyeeRichText {
    public static final String ELEMENT = "richtext";
    public static final String NAMESPACE = "urn:xmpp:rooyee:richtext:v1";

    /**
     * When true, toXML adds type="picturetext" to the root; when false, no type attribute is
     * written at all.
     */
    private boolean pictureText;
    /**
     * Filled only by the put methods, each of which adds one of the nested classes below; all of
     * them implement Element, which toXML's cast depends on.
     */
    private List<RyRichElement> elements = new ArrayList<RyRichElement>();

    /**
     * Reads a stored extension (the message table keeps its XML).
     *
     * @return the extension, an empty one for null or unreadable text
     */
    public static RooyeeRichTextExtension parse(String xml) {
        // Null and empty strings skip parsing and return an empty extension directly.
        if (xml != null && xml.length() > 0) {
            try {
                XmlPullParser parser = new MXParser();
                // Namespace processing is turned on so the parser reports namespace URIs for the
                // elements the provider reads.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(new StringReader(xml));
                // Moves from the start of the document to the root start tag, where the provider
                // begins reading.
                parser.next();
                // A parse failure, or a provider result of another type, throws and is caught
                // below, so the caller gets an empty extension instead of an exception.
                return (RooyeeRichTextExtension) new RooyeeRichTextExtensionProvider().parseExtension(parser);
            } catch (Exception e) {
                // falls through to an empty rich text
            }
        }
        return new RooyeeRichTextExtension();
    }

    public boolean isPictureText() {
        return pictureText;
    }

    public void setPictureText(boolean pictureText) {
        this.pictureText = pictureText;
    }

    @Override
    public Collection<RyRichElement> getElements() {
        // The view cannot be modified, so parts are added only through the put methods; it still
        // reflects later puts.
        return Collections.unmodifiableList(elements);
    }

    /**
     * Font name, size and color are stored as given; null values are later left out of the XML,
     * and each style flag appears only when true.
     */
    public void putRichText(String text, String name, String size, String color, boolean bold, boolean italic,
            boolean underline, boolean strikeout) {
        elements.add(new Text(text, name, size, color, bold, italic, underline, strikeout));
    }

    public void putRichAudio(long length, String mimetype, String src) {
        elements.add(new Audio(length, mimetype, src));
    }

    public void putRichVideo(long length, String mimetype, String src) {
        elements.add(new Video(length, mimetype, src));
    }

    public void putRichImage(String type, String src) {
        elements.add(new Image(type, src));
    }

    public void putRichFile(String session, String fileName, long size, String mime, String src, String action,
            String reason) {
        elements.add(new File(session, fileName, size, mime, src, action, reason));
    }

    public void putRichLocation(double lat, double lon, int accuracy, String description) {
        elements.add(new Location(lat, lon, accuracy, description));
    }

    public void putRichUrl(String src, String title) {
        elements.add(new Url(src, title));
    }

    public void putRemind(String text, String jid) {
        elements.add(new Remind(text, jid));
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        XmlElement richText = new XmlElement(ELEMENT, NAMESPACE);
        if (pictureText) {
            richText.attr("type", "picturetext");
        }
        for (RyRichElement element : elements) {
            // The cast holds because every entry was added by a put method as an Element
            // implementation.
            richText.add(((Element) element).toElement());
        }
        return richText.toXML();
    }

    /**
     * Serialization hook shared by all part classes and kept out of the public RyRichElement
     * interfaces.
     */
    private interface Element {
        XmlElement toElement();
    }

    /**
     * Returns null for a missing src; otherwise builds the RyUri from what RyUriUtils.parseToJid
     * and parseParamValue(src, "hash") return, and keeps the full src as well.
     */
    private static RyUri toUri(String src) {
        if (src == null) {
            return null;
        }
        return new RyUri(RyUriUtils.parseToJid(src), RyUriUtils.parseParamValue(src, "hash"), src);
    }

    static class Text implements RyRichText, Element {
        private String text;
        private String name;
        private String size;
        private String color;
        private boolean bold;
        private boolean italic;
        private boolean underline;
        private boolean strikeout;

        Text(String text, String name, String size, String color, boolean bold, boolean italic, boolean underline,
                boolean strikeout) {
            this.text = text;
            this.name = name;
            this.size = size;
            this.color = color;
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.strikeout = strikeout;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public XmlElement toElement() {
            // attr drops nulls, so a run with no font info serializes as a bare text element that
            // carries only its text.
            XmlElement element = new XmlElement("text").attr("name", name).attr("size", size).attr("color", color);
            if (bold) {
                element.attr("bold", "true");
            }
            if (italic) {
                element.attr("italic", "true");
            }
            if (underline) {
                element.attr("underline", "true");
            }
            if (strikeout) {
                element.attr("strikeout", "true");
            }
            // The text becomes element content, escaped by XmlElement, rather than an attribute.
            return element.setText(text);
        }
    }

    static class Image implements RyRichImage, Element {
        private String type;
        private String src;

        Image(String type, String src) {
            this.type = type;
            this.src = src;
        }

        @Override
        public RyUri getUri() {
            // A new RyUri is built on each call; nothing is cached.
            return toUri(src);
        }

        @Override
        public XmlElement toElement() {
            return new XmlElement("img").attr("type", type).attr("src", src);
        }
    }

    static class Audio implements RyRichAudio, Element {
        private long length;
        private String mimetype;
        private String src;

        Audio(long length, String mimetype, String src) {
            this.length = length;
            this.mimetype = mimetype;
            this.src = src;
        }

        @Override
        public RyUri getUri() {
            return toUri(src);
        }

        @Override
        public long getLength() {
            return length;
        }

        @Override
        public String getMimetype() {
            return mimetype;
        }

        /**
         * Overridden by Video so both classes share one toElement that differs only in the tag
         * name.
         */
        String getElementName() {
            return "audio";
        }

        @Override
        public XmlElement toElement() {
            // length is always written, even when 0; a null mimetype or src is left out.
            return new XmlElement(getElementName()).attr("length", String.valueOf(length)).attr("mimetype", mimetype)
                    .attr("src", src);
        }
    }

    /**
     * Reuses Audio's fields and serialization and changes only the element name, so length 12
     * writes <video length="12" .../>.
     */
    static class Video extends Audio implements RyRichVideo {
        Video(long length, String mimetype, String src) {
            super(length, mimetype, src);
        }

        @Override
        String getElementName() {
            return "video";
        }
    }

    static class File implements RyRichFile, Element {
        private String session;
        private String fileName;
        private long size;
        private String mime;
        private String src;
        private String action;
        private String reason;

        File(String session, String fileName, long size, String mime, String src, String action, String reason) {
            this.session = session;
            this.fileName = fileName;
            this.size = size;
            this.mime = mime;
            this.src = src;
            this.action = action;
            this.reason = reason;
        }

        @Override
        public String getSession() {
            return session;
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public String getMime() {
            return mime;
        }

        @Override
        public String getSrc() {
            return src;
        }

        @Override
        public XmlElement toElement() {
            // Size is always written as a number; session, filename, mime, src, action and reason
            // each appear only when non-null.
            return new XmlElement("file").attr("session", session).attr("filename", fileName)
                    .attr("size", String.valueOf(size)).attr("mime", mime).attr("src", src).attr("action", action)
                    .attr("reason", reason);
        }
    }

    static class Location implements RyRichLocationElement, Element {
        private double lat;
        private double lon;
        private int accuracy;
        private String description;

        Location(double lat, double lon, int accuracy, String description) {
            this.lat = lat;
            this.lon = lon;
            this.accuracy = accuracy;
            this.description = description;
        }

        @Override
        public double getLat() {
            return lat;
        }

        @Override
        public double getLon() {
            return lon;
        }

        @Override
        public int getAccuracy() {
            return accuracy;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public XmlElement toElement() {
            // Coordinates go through String.valueOf(double), so 31.2 writes lat="31.2" and a whole
            // value such as 120 writes "120.0"; accuracy is always written.
            return new XmlElement("location").attr("lat", String.valueOf(lat)).attr("lon", String.valueOf(lon))
                    .attr("accuracy", String.valueOf(accuracy)).attr("description", description);
        }
    }

    static class Url implements RyRichUrl, Element {
        private String src;
        private String title;

        Url(String src, String title) {
            this.src = src;
            this.title = title;
        }

        @Override
        public String getUrl() {
            // The same value is written as the src attribute in toElement.
            return src;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public XmlElement toElement() {
            return new XmlElement("url").attr("src", src).attr("title", title);
        }
    }

    static class Remind implements RyRichRemind, Element {
        private String text;
        private String jid;

        Remind(String text, String jid) {
            this.text = text;
            this.jid = jid;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public String getJid() {
            return jid;
        }

        @Override
        public XmlElement toElement() {
            // A mention is written with attributes only, with no element text; a null text or jid
            // is left out.
            return new XmlElement("remind").attr("text", text).attr("jid", jid);
        }
    }
}
