/*
 * Stores incoming XMPP messages in the per-user message table and serves the queries and updates
 * behind the conversation screens. After the first connection a listener passes every Message
 * stanza to handleMessage. It first applies error replies, delivery receipts and displayed markers
 * to rows of sent messages, then skips service messages and empty ones and deduplicates by packet
 * id. The rest goes through toMessage and insert, followed by a receipt if one was requested and
 * an event. Rows are found by packet id, jids are normalised by key, and type filters become SQL
 * IN clauses through typeSelection.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lannonix.unicorn.logs.RyLog;
import com.lannonix.unicorn.tools.RyUriUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSession;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage.State;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage.Type;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.lannonix.unicorn.xmpp.protocol.packet.CoworkersIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.ElementExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.MessageRoamingIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.RooyeeRichTextExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Messages: receives chat, group chat, normal and headline messages into the message table of
 * the user's message.db, keeps the state of sent ones (XEP-0184 receipts for delivered, XEP-0333
 * displayed markers for read receipts, error replies for dropped) and answers the queries of the
 * screens.
 */
public class RyXMPPMessageManager extends RyXMPPBaseObject implements RyMessageManager {

    public static final String DELAY_NAMESPACE = "urn:xmpp:delay";
    public static final String RECEIPTS_NAMESPACE = "urn:xmpp:receipts";
    public static final String MARKERS_NAMESPACE = "urn:xmpp:chat-markers:0";

    /**
     * Consulted by insert, which drops any message it filters before storage.
     */
    private MessageConfiguration configuration;

    private RyPresenceManager presenceManager;

    private RyDatabaseHelper databaseHelper;

    public RyXMPPMessageManager(MessageConfiguration configuration, RyXMPPConnection connection,
            RyPresenceManager presenceManager, RyDatabaseHelper databaseHelper) {
        super(connection);
        this.configuration = configuration;
        this.presenceManager = presenceManager;
        this.databaseHelper = databaseHelper;
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
        // Registered only when isReconnected is false, so a reconnect does not add a second
        // listener and run handleMessage twice per stanza.
        if (!isReconnected) {
            addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    try {
                        handleMessage((Message) packet);
                    } catch (RuntimeException e) {
                        RyLog.e("message %s: %s", packet.getPacketID(), e.getMessage());
                    }
                }
            }, new PacketTypeFilter(Message.class));
        }
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
    }

    private SQLiteDatabase database(boolean writeable) {
        // The database is per account jid and may be null; every caller checks for that and then
        // skips its write or returns an empty result.
        return databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.message, writeable);
    }

    /**
     * @return whether the message belongs to another manager (coworkers, roaming results, invites,
     *         discussion and organization notices, forms)
     */
    static boolean isServiceMessage(Message message) {
        // Any one of these extensions keeps the message out of the table; handleMessage applies
        // receipts and markers before it makes this check.
        return message.getExtension("x", CoworkersIQ.NAMESPACE) != null
                || message.getExtension("result", CoworkersIQ.NAMESPACE) != null
                || message.getExtension("result", MessageRoamingIQ.NAMESPACE) != null
                || message.getExtension("x", RyXMPPGroupChatManager.DATA_FORM) != null
                || message.getExtension("x", RyXMPPDiscussionManager.NAMESPACE) != null
                || message.getExtension("x", RyXMPPInviteManager.NAMESPACE) != null
                || message.getExtension("x", RyXMPPOrganization.NAMESPACE) != null
                || isMucInvite(message);
    }

    private static boolean isMucInvite(Message message) {
        PacketExtension extension = message.getExtension("x", RyXMPPGroupChatManager.MUC_USER);
        if (extension instanceof ElementExtension) {
            XmlElement x = ((ElementExtension) extension).getElement();
            // A muc#user x element only counts when it carries an invite or decline child; other
            // muc#user payloads leave the message an ordinary one.
            return x.getChild("invite") != null || x.getChild("decline") != null;
        }
        return false;
    }

    private void handleMessage(Message message) {
        // An error reply carries the packet id of the stanza it answers, so the matching own row
        // is marked dropped; an error for a received message or an unknown id changes nothing and
        // is never stored.
        if (message.getType() == Message.Type.error) {
            RyXMPPMessage sent = getMessageByPacket(message.getPacketID());
            if (sent != null && sent.isSent()) {
                updateState(sent, State.dropped);
            }
            return;
        }
        // A stanza can carry a receipt or marker and a body at once, so these checks fall through
        // instead of returning.
        PacketExtension received = message.getExtension("received", RECEIPTS_NAMESPACE);
        if (received instanceof ElementExtension) {
            // updateStateByPacket only touches rows of messages this account sent.
            updateStateByPacket(((ElementExtension) received).getElement().getAttribute("id"), State.delivered);
        }
        PacketExtension displayed = message.getExtension("displayed", MARKERS_NAMESPACE);
        if (displayed instanceof ElementExtension) {
            RyXMPPMessage sent = getMessageByPacket(((ElementExtension) displayed).getElement().getAttribute("id"));
            if (sent != null && sent.isSent()) {
                updateState(sent, State.receipt);
                postEvent(new RyEventMessageReceipt(connection, this, sent.getId(), sent.getJid()));
            }
        }
        if (isServiceMessage(message)) {
            return;
        }
        RooyeeRichTextExtension richText = (RooyeeRichTextExtension) message.getExtension(RooyeeRichTextExtension.ELEMENT,
                RooyeeRichTextExtension.NAMESPACE);
        // Nothing is stored for a stanza with neither a body nor rich text, such as a bare receipt
        // or marker.
        if (TextUtils.isEmpty(message.getBody()) && richText == null) {
            return;
        }

        String from = message.getFrom();
        // The conversation key is the lower-cased bare jid, the same form key() produces for
        // queries; in a room it is the room jid.
        String bare = XMPPUtils.parseBareAddress(from).toLowerCase();
        String resource = XMPPUtils.parseResource(from);
        boolean group = message.getType() == Message.Type.groupchat;
        String sender = resource;
        boolean own = false;
        if (group) {
            // In a room the sender comes from the occupant resource, e.g. room@conf/alice gives
            // alice@ plus the service name, and a message whose sender is this account is stored
            // as own.
            sender = memberJid(resource);
            own = XMPPUtils.sameJid(sender, connection.getJid(), false);
        } else if (XMPPUtils.sameJid(from, connection.getJid(), false)) {
            // a copy of a message sent from another resource of this account
            own = true;
            // Keying by the recipient puts the copy in the same conversation as messages sent from
            // this device.
            bare = XMPPUtils.parseBareAddress(message.getTo()).toLowerCase();
        }
        // Deduplication needs a real packet id; a stanza without one is always inserted.
        if (message.getPacketID() != null && !Packet.ID_NOT_AVAILABLE.equals(message.getPacketID())) {
            RyXMPPMessage existing = getMessageByPacket(message.getPacketID());
            if (existing != null) {
                // the room's echo of an own message, or a message seen twice
                if (existing.isSent() && existing.getState() == State.sent) {
                    updateState(existing, State.delivered);
                }
                return;
            }
        }

        RyXMPPMessage ryMessage = toMessage(message, bare, group ? sender : resource, own, getDelay(message));
        // Own copies start delivered and read; received messages start in state sent with read =
        // 0, which is what getUnread counts.
        ryMessage.state = own ? State.delivered : State.sent;
        ryMessage.read = own ? 1 : 0;
        long id = insert(ryMessage);
        // A filtered or unwritable message gets no receipt and no event.
        if (id < 0) {
            return;
        }
        // XEP-0184 receipts go only for one-to-one messages from others that request one; the
        // receipt is addressed to the full from address and echoes the packet id.
        if (!own && !group && message.getExtension("request", RECEIPTS_NAMESPACE) != null) {
            Message receipt = new Message(from);
            receipt.addExtension(new ElementExtension(new XmlElement("received", RECEIPTS_NAMESPACE).attr("id",
                    message.getPacketID())));
            try {
                // A failed send is only logged; the message stays stored.
                sendPacket(receipt);
            } catch (RyXMPPException e) {
                RyLog.w("receipt: %s", e.getMessage());
            }
        }
        if (own) {
            postEvent(new RyEventMessageSent(connection, this, id, bare, ryMessage.resource, ryMessage.stamp));
        } else {
            postEvent(new RyEventMessageReceived(connection, this, id, bare, ryMessage.resource, ryMessage.stamp));
        }
    }

    /**
     * @return the jid of a room or discussion member from the resource of its message: the jid
     *         itself, or the user name on the connected server
     */
    String memberJid(String resource) {
        if (TextUtils.isEmpty(resource)) {
            return null;
        }
        // e.g. alice becomes alice@ plus the service name; both forms are lower-cased so they
        // compare with stored jids and the account jid.
        return resource.contains("@") ? resource.toLowerCase() : resource.toLowerCase() + "@" + connection.getServiceName();
    }

    static Date getDelay(Message message) {
        PacketExtension delay = message.getExtension("delay", DELAY_NAMESPACE);
        if (delay instanceof ElementExtension) {
            // XEP-0203 delay stamp; without the element the result is null and toMessage uses the
            // current time.
            return CoworkersIQ.parseDate(((ElementExtension) delay).getElement().getAttribute("stamp"));
        }
        return null;
    }

    /**
     * Builds the row of a stanza.
     *
     * @param jid
     *            the conversation
     * @param resource
     *            the sender's resource, or the sender's jid in a room or discussion
     */
    RyXMPPMessage toMessage(Message message, String jid, String resource, boolean sent, Date stamp) {
        RyXMPPMessage ryMessage = new RyXMPPMessage();
        ryMessage.packet = message.getPacketID();
        ryMessage.jid = jid;
        ryMessage.resource = resource;
        ryMessage.sent = sent;
        ryMessage.subject = message.getSubject();
        // A new Timestamp is built from the millis; without a delay the arrival time is used.
        ryMessage.stamp = new Timestamp(stamp == null ? System.currentTimeMillis() : stamp.getTime());
        ryMessage.body = message.getBody();
        RooyeeRichTextExtension richText = (RooyeeRichTextExtension) message.getExtension(RooyeeRichTextExtension.ELEMENT,
                RooyeeRichTextExtension.NAMESPACE);
        // The rich text is stored as XML so RyXMPPMessage.getRichText can parse it again after
        // loading.
        ryMessage.text = richText == null ? null : richText.toXML();
        ryMessage.type = toType(message.getType(), richText);
        // device is the sender's resource for received one-to-one messages, this connection's own
        // resource for own ones, and null in rooms, where resource holds a member jid.
        ryMessage.device = message.getType() == Message.Type.groupchat ? null
                : sent ? XMPPUtils.parseResource(connection.getFullJid()) : resource;
        Map<String, String> extra = new HashMap<String, String>();
        // Stanza properties become the extra map through toString; a stanza without properties
        // stores null.
        for (String name : message.getPropertyNames()) {
            Object value = message.getProperty(name);
            if (value != null) {
                extra.put(name, value.toString());
            }
        }
        ryMessage.extra = extra.isEmpty() ? null : extra;
        return ryMessage;
    }

    /**
     * Any file element in the rich text makes the message a file, whatever the stanza type;
     * otherwise the stanza type maps one to one, and a missing or unlisted type becomes normal.
     */
    static Type toType(Message.Type type, RyRooyeeRichText richText) {
        if (richText != null) {
            for (RyRooyeeRichText.RyRichElement element : richText.getElements()) {
                if (element instanceof RyRooyeeRichText.RyRichFile) {
                    return Type.file;
                }
            }
        }
        if (type == null) {
            return Type.normal;
        }
        switch (type) {
            case chat:
                return Type.message;
            case groupchat:
                return Type.groupchat;
            case headline:
                return Type.headline;
            case error:
                return Type.error;
            default:
                return Type.normal;
        }
    }

    /**
     * Writes a message unless the configuration filters it.
     *
     * @return the row id, -1 when filtered
     */
    long insert(RyXMPPMessage message) {
        if (configuration.filterMessage(message)) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("packet", message.packet);
        values.put("jid", message.jid);
        values.put("resource", message.resource);
        values.put("send", message.sent ? 1 : 0);
        values.put("subject", message.subject);
        // Timestamp.toString writes fields from year down to fraction, so text order follows time
        // order for the queries that sort by stamp, and fromCursor parses it back with valueOf.
        values.put("stamp", message.stamp.toString());
        values.put("body", message.body);
        // Ordinals are stored, matching the lookup in RyXMPPMessage.fromCursor.
        values.put("type", message.type.ordinal());
        values.put("read", message.read);
        values.put("device", message.device);
        values.put("match_resource", message.matchResource);
        values.put("extra", RyXMPPMessage.formatExtra(message.extra));
        values.put("text", message.text);
        values.put("state", message.state.ordinal());
        SQLiteDatabase database = database(true);
        // An unavailable database also gives -1, the same value as a filtered message.
        if (database == null) {
            return -1;
        }
        // SQLiteDatabase.insert returns -1 on failure, so callers test id < 0 or id >= 0 before
        // posting events.
        message.id = database.insert("message", null, values);
        return message.id;
    }

    /**
     * Stores a system notice of a room or discussion (type notice, read).
     */
    void insertNotice(String jid, String body) {
        RyXMPPMessage message = new RyXMPPMessage();
        // A fresh local packet id keeps the notice apart from rows matched by incoming stanza ids.
        message.packet = Packet.nextID();
        message.jid = jid.toLowerCase();
        message.stamp = new Timestamp(System.currentTimeMillis());
        message.body = body;
        message.type = Type.notice;
        message.read = 1;
        message.state = State.delivered;
        long id = insert(message);
        if (id >= 0) {
            postEvent(new RyEventMessageReceived(connection, this, id, message.jid, null, message.stamp));
        }
    }

    /**
     * Stores a message from the server's archive, once.
     *
     * @return the row id, -1 when it was known or filtered
     */
    long insertRoaming(Message message, Date stamp, boolean isNewest) {
        // Archive results are matched by packet id, so a message without one cannot be
        // deduplicated and is skipped.
        if (message == null || message.getPacketID() == null || isServiceMessage(message)) {
            return -1;
        }
        if (getMessageByPacket(message.getPacketID()) != null) {
            return -1;
        }
        boolean group = message.getType() == Message.Type.groupchat;
        boolean sent;
        String jid;
        String resource;
        if (group) {
            // For room archives the conversation is the room's bare jid, taken from the to address
            // when from is absent, and own messages are recognised by comparing the member jid
            // with this account.
            jid = XMPPUtils.parseBareAddress(message.getFrom() != null ? message.getFrom() : message.getTo());
            resource = memberJid(XMPPUtils.parseResource(message.getFrom()));
            sent = XMPPUtils.sameJid(resource, connection.getJid(), false);
        } else {
            sent = XMPPUtils.sameJid(message.getFrom(), connection.getJid(), false);
            // One-to-one: the peer is the to address for own messages and the from address
            // otherwise.
            jid = XMPPUtils.parseBareAddress(sent ? message.getTo() : message.getFrom());
            resource = XMPPUtils.parseResource(sent ? message.getTo() : message.getFrom());
        }
        if (TextUtils.isEmpty(jid)) {
            return -1;
        }
        RyXMPPMessage ryMessage = toMessage(message, jid.toLowerCase(), resource, sent, stamp);
        // Archived rows are stored read in state roaming, so they add nothing to the unread
        // counts.
        ryMessage.state = State.roaming;
        ryMessage.read = 1;
        long id = insert(ryMessage);
        if (id >= 0) {
            postEvent(new RyEventRoamingMessageReciever(connection, this, id, ryMessage.jid, sent, ryMessage.stamp,
                    isNewest));
        }
        return id;
    }

    RyXMPPMessage getMessageByPacket(String packet) {
        if (packet == null) {
            return null;
        }
        // Newest row first, so when a packet id occurs more than once the latest insert is
        // returned.
        List<RyXMPPMessage> list = query("packet = ?", new String[] {packet}, "id desc", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    void updateStateByPacket(String packet, State state) {
        RyXMPPMessage message = getMessageByPacket(packet);
        if (message != null && message.isSent()) {
            updateState(message, state);
        }
    }

    void updateState(RyXMPPMessage message, State state) {
        ContentValues values = new ContentValues();
        values.put("state", state.ordinal());
        SQLiteDatabase database = database(true);
        if (database != null) {
            // The in-memory state and the event change even when the database is unavailable.
            database.update("message", values, "id = ?", new String[] {String.valueOf(message.getId())});
        }
        message.state = state;
        postEvent(new RyEventMessageState(connection, this, message.getId(), message.getJid(), state));
    }

    /**
     * Replaces stamp and state of a placeholder that is being sent.
     */
    void markSending(RyXMPPMessage message) {
        ContentValues values = new ContentValues();
        values.put("state", State.sent.ordinal());
        // The stamp is reset to now so a re-sent placeholder sorts by its send time; unlike
        // updateState this posts no event.
        values.put("stamp", new Timestamp(System.currentTimeMillis()).toString());
        SQLiteDatabase database = database(true);
        if (database != null) {
            database.update("message", values, "id = ?", new String[] {String.valueOf(message.getId())});
        }
        message.state = State.sent;
    }

    private List<RyXMPPMessage> query(String selection, String[] args, String order, String limit) {
        List<RyXMPPMessage> list = new ArrayList<RyXMPPMessage>();
        SQLiteDatabase database = database(false);
        if (database == null) {
            return list;
        }
        // The COLUMNS projection gives the column order that fromCursor reads by index.
        Cursor cursor = database.query("message", RyXMPPMessage.COLUMNS, selection, args, null, null, order, limit);
        try {
            while (cursor.moveToNext()) {
                list.add(RyXMPPMessage.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private int count(String selection, String[] args) {
        SQLiteDatabase database = database(false);
        if (database == null) {
            return 0;
        }
        // selection is joined into raw SQL, so callers pass only fixed clauses with ? placeholders
        // and put values in args.
        Cursor cursor = database.rawQuery("select count(*) from message where " + selection, args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private static String key(String jid) {
        // Drops the resource and lower-cases, e.g. Bob@host/phone becomes bob@host, the form every
        // stored jid has.
        return jid == null ? "" : XMPPUtils.parseBareAddress(jid).toLowerCase();
    }

    /**
     * Builds "jid = ? and type in (?,...)" and its arguments.
     */
    private static String typeSelection(String selection, List<String> args, Collection<Type> types) {
        // e.g. types {file, notice} append their two ordinals to args after the jid and give "jid
        // = ? and type in (?,?)"; null or empty means no type filter.
        if (types == null || types.isEmpty()) {
            return selection;
        }
        StringBuilder in = new StringBuilder();
        for (Type type : types) {
            in.append(in.length() == 0 ? "?" : ",?");
            args.add(String.valueOf(type.ordinal()));
        }
        return selection + " and type in (" + in + ")";
    }

    private static String limit(int start, int count) {
        // SQLite LIMIT offset,count: start 20 and count 10 give "20,10"; negatives become 0, so a
        // negative count returns no rows.
        return Math.max(start, 0) + "," + Math.max(count, 0);
    }

    private static <T> List<T> list(List<? extends T> source) {
        // Copies to widen the element type from RyXMPPMessage to the caller's type.
        return new ArrayList<T>(source);
    }

    @Override
    public RyMessage getLastMessage(String jid) {
        // Equal stamps fall back to the higher row id, the later insert.
        List<RyXMPPMessage> list = query("jid = ?", new String[] {key(jid)}, "stamp desc, id desc", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return the positions (0 = newest) of the unread messages of jid that remind the user
     */
    private List<Integer> getUnreadRemindPositions(String jid, String resource) {
        List<Integer> positions = new ArrayList<Integer>();
        String own = connection.getJid();
        List<String> args = new ArrayList<String>();
        args.add(key(jid));
        String selection = "jid = ?";
        if (!TextUtils.isEmpty(resource)) {
            selection += " and resource = ?";
            args.add(resource);
        }
        // All matching messages are loaded newest first, so index i is the position counted from
        // the newest.
        List<RyXMPPMessage> messages = query(selection, args.toArray(new String[args.size()]), "stamp desc, id desc",
                null);
        for (int i = 0; i < messages.size(); i++) {
            RyXMPPMessage message = messages.get(i);
            // Only received unread messages with rich text can hold a remind element.
            if (message.isRead() || message.isSent() || message.text == null) {
                continue;
            }
            for (RyRooyeeRichText.RyRichElement element : message.getRichText().getElements()) {
                if (element instanceof RyRooyeeRichText.RyRichRemind
                        && XMPPUtils.sameJid(((RyRooyeeRichText.RyRichRemind) element).getJid(), own, false)) {
                    positions.add(i);
                    break;
                }
            }
        }
        return positions;
    }

    @Override
    public int getFirstUnreadRemindMessagePosition(String jid, String resource) {
        List<Integer> positions = getUnreadRemindPositions(jid, resource);
        // positions run newest first, so the first (oldest) unread remind is the last entry and
        // the last one is entry 0; reminds at positions 2 and 7 give 7 here and 2 below.
        return positions.isEmpty() ? -1 : positions.get(positions.size() - 1);
    }

    @Override
    public int getLastUnreadRemindMessagePosition(String jid, String resource) {
        List<Integer> positions = getUnreadRemindPositions(jid, resource);
        return positions.isEmpty() ? -1 : positions.get(0);
    }

    @Override
    public RyMessage getLastMessage(String jid, Collection<Type> types) {
        List<String> args = new ArrayList<String>();
        args.add(key(jid));
        String selection = typeSelection("jid = ?", args, types);
        List<RyXMPPMessage> list = query(selection, args.toArray(new String[args.size()]), "stamp desc, id desc", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public RyMessage getLastMessage(String jid, String resource) {
        if (TextUtils.isEmpty(resource)) {
            return getLastMessage(jid);
        }
        List<RyXMPPMessage> list = query("jid = ? and resource = ?", new String[] {key(jid), resource},
                "stamp desc, id desc", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public RyMessage getMessage(long messageId) {
        List<RyXMPPMessage> list = query("id = ?", new String[] {String.valueOf(messageId)}, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public RyMessage getMessage(String messageIds) {
        if (TextUtils.isEmpty(messageIds)) {
            return null;
        }
        List<String> args = new ArrayList<String>();
        StringBuilder in = new StringBuilder();
        // messageIds is a comma-separated list of packet ids with blanks skipped, e.g. "a, ,b"
        // gives packet in (?,?) with a and b, and the newest matching row wins.
        for (String id : messageIds.split(",")) {
            if (id.trim().length() > 0) {
                in.append(in.length() == 0 ? "?" : ",?");
                args.add(id.trim());
            }
        }
        if (args.isEmpty()) {
            return null;
        }
        List<RyXMPPMessage> list = query("packet in (" + in + ")", args.toArray(new String[args.size()]),
                "stamp desc, id desc", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public int getCount(String jid) {
        return count("jid = ?", new String[] {key(jid)});
    }

    @Override
    public int getUnread(String jid) {
        // Unread means received with read = 0; own messages never count.
        return count("jid = ? and read = 0 and send = 0", new String[] {key(jid)});
    }

    @Override
    public void clear(String jid) {
        clear(jid, null);
    }

    @Override
    public void clear(String jid, Collection<Type> types) {
        List<String> args = new ArrayList<String>();
        args.add(key(jid));
        String selection = typeSelection("jid = ?", args, types);
        SQLiteDatabase database = database(true);
        if (database != null) {
            database.delete("message", selection, args.toArray(new String[args.size()]));
            // The read event is posted after the delete whether or not any row was removed.
            postEvent(new RyEventMessageRead(connection, key(jid)));
        }
    }

    @Override
    public int getUnread(String jid, Type type) {
        return count("jid = ? and read = 0 and send = 0 and type = ?",
                new String[] {key(jid), String.valueOf(type.ordinal())});
    }

    @Override
    public Collection<String> getUnreadJids() {
        List<String> jids = new ArrayList<String>();
        SQLiteDatabase database = database(false);
        if (database == null) {
            return jids;
        }
        // Stored jids are already lower-case bare addresses.
        Cursor cursor = database.rawQuery("select distinct jid from message where read = 0 and send = 0", null);
        try {
            while (cursor.moveToNext()) {
                jids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return jids;
    }

    @Override
    public List<RyMessage> getUnreadMessage(String jid) {
        return list(query("jid = ? and read = 0 and send = 0", new String[] {key(jid)}, "stamp, id", null));
    }

    @Override
    public List<RyMessage> getMessages(String jid, int start, int count) {
        return list(query("jid = ?", new String[] {key(jid)}, "stamp desc, id desc", limit(start, count)));
    }

    @Override
    public Collection<RyMessage> getMessages(String jid, Collection<Type> types, int start, int count) {
        return getMessages(jid, false, types, start, count);
    }

    @Override
    public Collection<RyMessage> getMessages(String jid, boolean ascending, int start, int count) {
        return getMessages(jid, ascending, null, start, count);
    }

    @Override
    public Collection<RyMessage> getMessages(String jid, boolean ascending, Collection<Type> types, int start,
            int count) {
        List<String> args = new ArrayList<String>();
        args.add(key(jid));
        String selection = typeSelection("jid = ?", args, types);
        return list(query(selection, args.toArray(new String[args.size()]),
                ascending ? "stamp, id" : "stamp desc, id desc", limit(start, count)));
    }

    /**
     * Messages whose rich text holds the element, oldest first.
     */
    private List<RyMessage> getElementMessages(String jid, String element, int start, int count) {
        // The like pattern matches the opening tag in the stored XML; the trailing space means
        // only a tag followed by a space matches, so a tag like <imgx does not pass for <img.
        return list(query("jid = ? and text like ?", new String[] {key(jid), "%<" + element + " %"}, "stamp, id",
                limit(start, count)));
    }

    @Override
    public Collection<RyMessage> getFileMessages(String jid, int start, int count) {
        return getElementMessages(jid, "file", start, count);
    }

    @Override
    public List<RyMessage> getImageMessages(String jid, int start, int count) {
        return getElementMessages(jid, "img", start, count);
    }

    @Override
    public int getImageMessagesCount(String jid) {
        // Same pattern as getImageMessages, so the count agrees with the list.
        return count("jid = ? and text like ?", new String[] {key(jid), "%<img %"});
    }

    @Override
    public Collection<RyMessage> getVideoMessages(String jid, int start, int count) {
        return getElementMessages(jid, "video", start, count);
    }

    @Override
    public int getVideoMessagesCount(String jid) {
        return count("jid = ? and text like ?", new String[] {key(jid), "%<video %"});
    }

    @Override
    public void insert(RyFileSession session) {
        String fileName = new File(session.getLocalFile()).getName();
        RooyeeRichTextExtension richText = new RooyeeRichTextExtension();
        // The session must be the file session manager's own class, or the cast throws
        // ClassCastException.
        String src = RyUriUtils.buildRecvFileUri(((RyXMPPFileSessionManager.RyXMPPFileSession) session).getServer(),
                session.getSessionId());
        richText.putRichFile(session.getSessionId(), fileName, session.getFileSize(), session.getMimeType(), src,
                session.isSend() ? "send" : "recv", null);
        RyXMPPMessage message = new RyXMPPMessage();
        // the session id, which the file's announcement carries as its packet id
        message.packet = session.getSessionId();
        message.jid = key(session.getJid());
        message.sent = session.isSend();
        message.stamp = new Timestamp(System.currentTimeMillis());
        message.body = fileName;
        message.text = richText.toXML();
        message.type = Type.file;
        // Stored read and delivered, so file rows never count as unread.
        message.read = 1;
        message.state = State.delivered;
        long id = insert(message);
        if (id >= 0) {
            if (message.sent) {
                postEvent(new RyEventMessageSent(connection, this, id, message.jid, null, message.stamp));
            } else {
                postEvent(new RyEventMessageReceived(connection, this, id, message.jid, null, message.stamp));
            }
        }
    }

    @Override
    public void play(long messageId) {
        ContentValues values = new ContentValues();
        // 2 marks the message played, which isPlay and isRead both read back.
        values.put("read", 2);
        SQLiteDatabase database = database(true);
        if (database != null) {
            database.update("message", values, "id = ?", new String[] {String.valueOf(messageId)});
        }
    }

    private void markRead(String selection, String[] args, String jid, boolean notify) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        SQLiteDatabase database = database(true);
        if (database == null) {
            return;
        }
        // The added read = 0 keeps played rows (2) from falling back to 1 and makes rows count
        // only actual changes, so an event is posted only when something was unread.
        int rows = database.update("message", values, selection + " and read = 0", args);
        if (notify && rows > 0 && jid != null) {
            postEvent(new RyEventMessageRead(connection, jid));
        }
    }

    @Override
    public void read(long messageId, boolean notify) {
        RyMessage message = getMessage(messageId);
        if (message != null) {
            // The jid comes from the stored row, so the event names the message's own
            // conversation.
            markRead("id = ?", new String[] {String.valueOf(messageId)}, message.getJid(), notify);
        }
    }

    @Override
    public void read(String jid, Collection<Type> types, boolean notify) {
        List<String> args = new ArrayList<String>();
        args.add(key(jid));
        String selection = typeSelection("jid = ?", args, types);
        markRead(selection, args.toArray(new String[args.size()]), key(jid), notify);
    }

    @Override
    public void read(String jid, boolean notify) {
        read(jid, null, notify);
    }

    @Override
    public void remove(long messageId) {
        RyMessage message = getMessage(messageId);
        SQLiteDatabase database = database(true);
        if (message != null && database != null) {
            // The row is fetched first so the removal event can carry its jid; an unknown id
            // deletes nothing and posts nothing.
            database.delete("message", "id = ?", new String[] {String.valueOf(messageId)});
            postEvent(new RyEventRemoveMessage(connection, messageId, message.getJid()));
        }
    }

    @Override
    public Collection<RyMessage> search(String jid, String resource, String keyword, int start, int count) {
        List<String> args = new ArrayList<String>();
        StringBuilder selection = new StringBuilder("body like ? escape '\\'");
        // Backslash, % and _ in the keyword are escaped to match literally, e.g. 50%_off becomes
        // %50\%\_off%; a null keyword matches any non-null body.
        args.add("%" + (keyword == null ? "" : keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_"))
                + "%");
        if (!TextUtils.isEmpty(jid)) {
            selection.append(" and jid = ?");
            args.add(key(jid));
        }
        if (!TextUtils.isEmpty(resource)) {
            selection.append(" and resource = ?");
            args.add(resource);
        }
        return list(query(selection.toString(), args.toArray(new String[args.size()]), "stamp desc, id desc",
                limit(start, count)));
    }

    @Override
    public void sendReceipt(long messageId) throws RyXMPPException {
        RyMessage message = getMessage(messageId);
        if (message == null || message.isSent()) {
            return;
        }
        String to;
        if (message.getType() == Type.groupchat) {
            // to the sender, not to the whole room
            to = message.getResource();
        } else {
            to = TextUtils.isEmpty(message.getResource()) ? message.getJid()
                    : message.getJid() + "/" + message.getResource();
        }
        if (TextUtils.isEmpty(to)) {
            return;
        }
        // XEP-0333 displayed marker naming the received packet id; handleMessage on the sending
        // side looks that id up and sets the row's state to receipt.
        Message marker = new Message(to, Message.Type.chat);
        marker.addExtension(new ElementExtension(new XmlElement("displayed", MARKERS_NAMESPACE).attr("id",
                ((RyXMPPMessage) message).getPacketId())));
        sendPacket(marker);
    }
}
