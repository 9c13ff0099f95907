/*
 * Holds the paging fields of a result set (max, index, count, first and last) and writes them as a
 * set element. Integer fields use -1 for "not set" and string fields use null. toXML omits every
 * unset field, so a request can carry only max while a reply carries count, first and last. The
 * nested First pairs the first item's value with its optional index.
 */
package com.lannonix.unicorn.xmpp.protocol.packet;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * XEP-0059 Result Set Management: &lt;set xmlns="http://jabber.org/protocol/rsm"&gt;
 */
public class ResultSetExtension implements PacketExtension {
    public static final String ELEMENT = "set";
    public static final String NAMESPACE = "http://jabber.org/protocol/rsm";

    /**
     * -1 means unset; toXML writes max and index only when they are zero or more, so setting 0
     * still emits <max>0</max>.
     */
    private int max = -1;
    private int index = -1;
    private String count;
    private First first;
    private String last;

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    /**
     * @return the first item of the page; an empty First when the reply had none
     */
    public First getFirst() {
        // Never returns null: when none was set, callers get a First with a null value and index
        // -1, though the field itself stays null.
        return first == null ? new First(null, -1) : first;
    }

    public void setFirst(First first) {
        this.first = first;
    }

    public String getLast() {
        return last;
    }

    public void setLast(String last) {
        this.last = last;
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
        XmlElement set = new XmlElement(ELEMENT, NAMESPACE);
        if (max >= 0) {
            set.addText("max", String.valueOf(max));
        }
        if (index >= 0) {
            set.addText("index", String.valueOf(index));
        }
        // A null count is left out by addText; any string, even an empty one, is written as a
        // child.
        set.addText("count", count);
        // A First without a value is skipped even if it has an index: First(null, 3) writes
        // nothing, while First("abc", 3) writes <first index="3">abc</first>.
        if (first != null && first.getValue() != null) {
            XmlElement element = set.add("first").setText(first.getValue());
            if (first.getIndex() >= 0) {
                element.attr("index", String.valueOf(first.getIndex()));
            }
        }
        set.addText("last", last);
        return set.toXML();
    }

    /**
     * &lt;first index="..."&gt;value&lt;/first&gt;
     */
    public static class First {
        private String value;
        private int index;

        public First(String value, int index) {
            this.value = value;
            this.index = index;
        }

        public String getValue() {
            return value;
        }

        public int getIndex() {
            return index;
        }
    }
}
