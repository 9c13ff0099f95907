/*
 * Represents the service center's hot-channel query IQ: its item list is empty on a request and
 * filled on a reply. getChildElementXML writes the query element and, only when the list has
 * items, an items child with one item per entry, each carrying channel and name attributes.
 */
package com.lannonix.unicorn.xmpp.protocol.packet;

import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务中心热点频道: &lt;query xmlns="urn:xmpp:rooyee:servicecenter:hotchannel:v1"/&gt;, answered
 * with &lt;items&gt;&lt;item channel="..." name="..."/&gt;&lt;/items&gt;
 */
public class ServiceCenterIQHotChannel extends IQ {
    public static final String NAMESPACE = "urn:xmpp:rooyee:servicecenter:hotchannel:v1";

    /**
     * Starts empty so a request serializes as a bare self-closing query; setItems may replace it
     * with null, which serialization also treats as empty.
     */
    private List<ChannelItem> items = new ArrayList<ChannelItem>();

    public List<ChannelItem> getItems() {
        return items;
    }

    public void setItems(List<ChannelItem> items) {
        this.items = items;
    }

    @Override
    public String getChildElementXML() {
        XmlElement query = new XmlElement("query", NAMESPACE);
        if (items != null && !items.isEmpty()) {
            XmlElement element = query.add("items");
            for (ChannelItem item : items) {
                // A null channel or name is left out of that item's attributes, while the item
                // element is still written.
                element.add("item").attr("channel", item.getChannel()).attr("name", item.getName());
            }
        }
        return query.toXML();
    }

    public static class ChannelItem {
        private String channel;
        private String name;

        public String getChannel() {
            return channel;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
