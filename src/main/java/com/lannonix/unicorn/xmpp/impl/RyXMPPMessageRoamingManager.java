/*
 * Queries the server's roaming archive and stores the forwarded messages it returns in the local
 * message store. Every public query builds a search with newSearch and passes it to search. search
 * opens a collector for result messages, sends the IQ, waits for the reply, then drains the
 * collector and hands each forwarded message to the message manager's insertRoaming. The returned
 * RoamingResult carries the page count from the reply's result set and a paging cursor. The cursor
 * is the result set's last id when the server sends one, otherwise the id of the last message
 * drained.
 */
package com.lannonix.unicorn.xmpp.impl;

import com.lannonix.unicorn.tools.JavaUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageRoamingManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.lannonix.unicorn.xmpp.protocol.packet.ForwardExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.MessageRoamingIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.ResultMessage;
import com.lannonix.unicorn.xmpp.protocol.packet.ResultSetExtension;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Message roaming: the server's archive answers a query (urn:xmpp:rooyee:roaming:v1) with one
 * message per archived stanza, &lt;result&gt; wrapping an XEP-0297 &lt;forwarded/&gt; (newest
 * first), followed by the IQ result with the XEP-0059 set of the page. The messages are stored in
 * the message table with state roaming.
 */
public class RyXMPPMessageRoamingManager extends RyXMPPBaseObject implements RyMessageRoamingManager {

    private RyDatabaseHelper databaseHelper;

    public RyXMPPMessageRoamingManager(RyXMPPConnection connection, RyDatabaseHelper databaseHelper) {
        super(connection);
        this.databaseHelper = databaseHelper;
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
    }

    @Override
    public boolean isMessageRoamingOpen() throws RyXMPPException {
        MessageRoamingIQ iq = new MessageRoamingIQ();
        iq.setType(IQ.Type.GET);
        Packet reply = getReply(iq);
        // Any other reply type, or an open state that is null or false, reads as closed.
        return reply instanceof MessageRoamingIQ && Boolean.TRUE.equals(((MessageRoamingIQ) reply).getOpenState());
    }

    /**
     * Runs a search and stores the forwarded messages that arrive before its result.
     *
     * @param newestFirstPage
     *            whether the first (newest) message of the reply is the newest of its conversation;
     *            for recent contacts every message is
     */
    private RoamingResult search(MessageRoamingIQ.Search search, boolean newestFirstPage, boolean allNewest)
            throws RyXMPPException {
        MessageRoamingIQ iq = new MessageRoamingIQ();
        iq.setType(IQ.Type.GET);
        iq.setSearch(search);
        // The collector must exist before the IQ is sent, or result messages that arrive ahead of
        // the reply would be missed. It is cancelled on both the failure path and after draining.
        PacketCollector collector = connection.createPacketCollector(new PacketExtensionFilter(ResultMessage.ELEMENT,
                MessageRoamingIQ.NAMESPACE));
        Packet reply;
        try {
            reply = getReply(iq);
        } catch (RyXMPPException e) {
            collector.cancel();
            throw e;
        }
        RyXMPPMessageManager messageManager = connection.getObject(RyXMPPMessageManager.class);
        // Ends as the packet id of the last message drained, which is the oldest of the page since
        // results come newest first. It stays null when no usable result arrived.
        String oldest = null;
        boolean first = true;
        Packet packet;
        // the results came before the IQ reply, so they are all in the collector now
        while ((packet = collector.pollResult()) != null) {
            ResultMessage result = (ResultMessage) packet.getExtension(ResultMessage.ELEMENT, MessageRoamingIQ.NAMESPACE);
            ForwardExtension forward = result == null ? null : result.getExtension();
            // Result messages without a forwarded message inside are skipped and do not use up the
            // first slot.
            if (forward == null || forward.getMessage() == null) {
                continue;
            }
            oldest = forward.getMessage().getPacketID();
            // With allNewest every message is flagged; otherwise only the first usable one on a
            // first page is. For example, getFirstPageMessage with three results flags only the
            // first, while getMessage flags none.
            messageManager.insertRoaming(forward.getMessage(), forward.getStamp(), allNewest || (newestFirstPage && first));
            first = false;
        }
        collector.cancel();
        // count stays 0 when the reply has no search or result set, or when its count does not
        // parse.
        int count = 0;
        String last = oldest;
        if (reply instanceof MessageRoamingIQ && ((MessageRoamingIQ) reply).getSearch() != null) {
            ResultSetExtension set = ((MessageRoamingIQ) reply).getSearch().getResultSet();
            if (set != null) {
                count = JavaUtils.parseInt(set.getCount(), 0);
                if (set.getLast() != null) {
                    last = set.getLast();
                }
            }
        }
        return new RoamingResult(count, last);
    }

    /**
     * A null jid or type leaves that filter unset, and a jid is reduced to its bare address. end
     * is the message id to page back from. getRoamingMessageCount passes a max of 0, which under
     * XEP-0059 asks for the count without items.
     */
    private static MessageRoamingIQ.Search newSearch(String jid, RyMessage.RoamingType type, String end, int max) {
        MessageRoamingIQ.Search search = new MessageRoamingIQ.Search();
        search.setWithJid(jid == null ? null : XMPPUtils.parseBareAddress(jid));
        search.setType(type == null ? null : type.name());
        search.setEndMessageId(end);
        ResultSetExtension set = new ResultSetExtension();
        set.setMax(max);
        search.setResultSet(set);
        return search;
    }

    @Override
    public void attachRecentContacts() throws RyXMPPException {
        // Uses a bare search with no jid, end or result set, and marks every returned message as
        // newest, matching one latest message per recent contact.
        search(new MessageRoamingIQ.Search(), true, true);
    }

    @Override
    public RoamingResult getFirstPageMessage(String jid, int max) throws RyXMPPException {
        return getFirstPageMessage(jid, max, null);
    }

    @Override
    public RoamingResult getFirstPageMessage(String jid, int max, RyMessage.RoamingType type) throws RyXMPPException {
        return search(newSearch(jid, type, null, max), true, false);
    }

    @Override
    public RoamingResult getMessage(String jid, String messageId, int max) throws RyXMPPException {
        return getMessage(jid, messageId, max, null);
    }

    @Override
    public RoamingResult getMessage(String jid, String messageId, int max, RyMessage.RoamingType type)
            throws RyXMPPException {
        // Pages older than the first never hold a conversation's newest message, so nothing is
        // flagged here.
        return search(newSearch(jid, type, messageId, max), false, false);
    }

    @Override
    public RoamingResult getRoamingMessageCount(String jid) throws RyXMPPException {
        return getRoamingMessageCount(jid, null);
    }

    @Override
    public RoamingResult getRoamingMessageCount(String jid, RyMessage.RoamingType type) throws RyXMPPException {
        return search(newSearch(jid, type, null, 0), false, false);
    }
}
