/*
 * A small mutable XML tree used both to build outgoing child elements and to hold parsed incoming
 * ones. Builders chain attr, add, addText and addRaw, then toXML walks the tree recursively. It
 * declares a namespace only where it differs from the one in scope, and escapes text and attribute
 * values. parse reads the element at a pull parser's start tag into the same structure, and the
 * getChild methods then look values up by name.
 */
package com.lannonix.unicorn.xmpp.protocol.packet;

import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small XML element tree, used to build and read the child elements of the SDK's IQs and
 * message extensions.
 */
public class XmlElement {
    private String name;
    private String namespace;
    /**
     * Insertion-ordered so attributes serialize in the order they were set; setting a key again
     * replaces its value in place.
     */
    private Map<String, String> attributes = new LinkedHashMap<String, String>();
    private List<XmlElement> children = new ArrayList<XmlElement>();
    private String text;
    /**
     * Pre-serialized XML, written as given after all child elements no matter when addRaw was
     * called relative to add.
     */
    private StringBuilder raw;

    public XmlElement(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    public XmlElement(String name) {
        this(name, null);
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * Sets an attribute; a null value leaves it out.
     */
    public XmlElement attr(String key, String value) {
        if (value != null) {
            attributes.put(key, value);
        }
        return this;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * Adds and returns a new child element.
     */
    public XmlElement add(String name) {
        XmlElement child = new XmlElement(name);
        children.add(child);
        return child;
    }

    /**
     * Returns the child, not this element, so a chain continues on the child; the child keeps its
     * own namespace.
     */
    public XmlElement add(XmlElement child) {
        children.add(child);
        return child;
    }

    /**
     * Adds a child with text; a null text adds nothing.
     */
    public XmlElement addText(String name, String text) {
        // Skipping null lets callers pass optional fields straight through; an empty string still
        // creates an empty child, written as <name></name>.
        if (text != null) {
            add(name).setText(text);
        }
        return this;
    }

    /**
     * Appends ready-made XML (another extension's toXML()) after the child elements.
     */
    public XmlElement addRaw(String xml) {
        if (xml != null) {
            if (raw == null) {
                raw = new StringBuilder();
            }
            raw.append(xml);
        }
        return this;
    }

    public XmlElement setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    public List<XmlElement> getChildren() {
        return children;
    }

    public List<XmlElement> getChildren(String name) {
        List<XmlElement> list = new ArrayList<XmlElement>();
        for (XmlElement child : children) {
            // Matches by name only, ignoring namespace; results follow insertion order.
            if (child.name.equals(name)) {
                list.add(child);
            }
        }
        return list;
    }

    public XmlElement getChild(String name) {
        for (XmlElement child : children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    public XmlElement getChild(String name, String namespace) {
        for (XmlElement child : children) {
            // namespace must be non-null because equals is called on it; a child with no namespace
            // never matches.
            if (child.name.equals(name) && namespace.equals(child.namespace)) {
                return child;
            }
        }
        return null;
    }

    /**
     * @return the text of the named child, null when there is no such child
     */
    public String getChildText(String name) {
        XmlElement child = getChild(name);
        // Returns null both for a missing child and for a child without text, so callers cannot
        // tell the two apart.
        return child == null ? null : child.text;
    }

    public String toXML() {
        return toXML(null);
    }

    /**
     * @param parentNamespace
     *            the namespace in scope; an equal namespace is not written again
     */
    private String toXML(String parentNamespace) {
        StringBuilder builder = new StringBuilder();
        builder.append('<').append(name);
        // Example: a query in namespace N declares xmlns once; a child with no namespace inherits
        // N as its scope, so a grandchild in N also omits the declaration.
        if (namespace != null && !namespace.equals(parentNamespace)) {
            builder.append(" xmlns=\"").append(StringUtils.escapeForXML(namespace)).append('"');
        }
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            builder.append(' ').append(entry.getKey()).append("=\"")
                    .append(StringUtils.escapeForXML(entry.getValue())).append('"');
        }
        // An element with no children, text or raw content is written self-closing, for example
        // <query xmlns="..."/>.
        if (children.isEmpty() && text == null && raw == null) {
            return builder.append("/>").toString();
        }
        builder.append('>');
        // Text is written before the children, so content that mixes text and child elements does
        // not keep its original interleaving.
        if (text != null) {
            builder.append(StringUtils.escapeForXML(text));
        }
        for (XmlElement child : children) {
            // A child without its own namespace passes the inherited scope down instead of null.
            builder.append(child.toXML(namespace != null ? namespace : parentNamespace));
        }
        if (raw != null) {
            builder.append(raw);
        }
        return builder.append("</").append(name).append('>').toString();
    }

    @Override
    public String toString() {
        return toXML();
    }

    /**
     * Reads the element at the parser's current start tag, up to and including its end tag.
     */
    public static XmlElement parse(XmlPullParser parser) throws Exception {
        String ns = parser.getNamespace();
        // An empty namespace from the parser is stored as null, so toXML will not emit xmlns="".
        XmlElement element = new XmlElement(parser.getName(), ns == null || ns.length() == 0 ? null : ns);
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = null;
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                // The recursive call consumes each child through its own end tag, so the next
                // END_TAG this loop sees belongs to this element.
                element.children.add(parse(parser));
            } else if (event == XmlPullParser.TEXT) {
                if (text == null) {
                    text = new StringBuilder();
                }
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
                // END_DOCUMENT also ends the loop, so truncated input stops parsing instead of
                // looping forever.
                break;
            }
        }
        // Text is kept when there are no children, or when it has non-whitespace content;
        // indentation between child tags is dropped, while <a> x </a> keeps " x ".
        if (text != null && (element.children.isEmpty() || text.toString().trim().length() > 0)) {
            element.text = text.toString();
        }
        return element;
    }
}
