/*
 * Parses a hot-channel query result into a ServiceCenterIQHotChannel. The outer loop looks for an
 * items element, and the helper collects one ChannelItem per item with its channel and name
 * attributes. The helper stops at the closing items tag, after which the outer loop runs on to the
 * closing query tag.
 */
package com.lannonix.unicorn.xmpp.protocol.provider;

import com.lannonix.unicorn.xmpp.protocol.packet.ServiceCenterIQHotChannel;
import com.lannonix.unicorn.xmpp.protocol.packet.ServiceCenterIQHotChannel.ChannelItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServiceCenterIQHotChannelProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        ServiceCenterIQHotChannel iq = new ServiceCenterIQHotChannel();
        Boolean done = false;
        while (!done) {
            int eventType = parser.next();
            String elementName = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if ("items".equals(elementName)) {
                    // If several items blocks appear, each one's list is passed to setItems in
                    // order.
                    iq.setItems(parserItems(parser));
                }
            } else if (eventType == XmlPullParser.END_TAG && "query".equals(elementName)) {
                done = true;
            }
        }
        return iq;
    }

    /**
     * A missing channel or name attribute is stored as null, and an items element with no item
     * children yields an empty list rather than null.
     */
    private List<ChannelItem> parserItems(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<ChannelItem> channels = new ArrayList<>();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            // getName returns null on text events, so putting the literal first in equals avoids a
            // NullPointerException.
            String elementName = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if ("item".equals(elementName)) {
                    ChannelItem channelItem = new ChannelItem();
                    channelItem.setChannel(parser.getAttributeValue("", "channel"));
                    channelItem.setName(parser.getAttributeValue("", "name"));
                    channels.add(channelItem);
                }
            } else if (eventType == XmlPullParser.END_TAG && "items".equals(elementName)) {
                done = true;
            }
        }
        return channels;
    }
}
