/*
 * Turns incoming subscription presences and room-related messages into stored invites, and carries
 * out the user's answers to them. Two listeners, added on the first connect, feed handleSubscribe
 * and handleMessage, and both of these pass into add. add either refreshes a matching pending row
 * or inserts a new one, then posts an event. The query helpers read rows back as RyXMPPInvite
 * objects; their accept, reject and ignore send the matching packets and then record the new state
 * through setState. Each decided invite is also reported to RyXMPPInviteHandleManager, which is
 * looked up on the connection.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lannonix.unicorn.logs.RyLog;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyContactEntry;
import com.lannonix.unicorn.xmpp.interfaces.RyContactManager;
import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;
import com.lannonix.unicorn.xmpp.interfaces.RyInviteManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.lannonix.unicorn.xmpp.protocol.packet.ElementExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Invites, kept in the invite table of other.db: roster subscription requests (RFC 6121), room
 * invitations and declines (XEP-0045 mediated invitations), room registration requests to
 * approve (XEP-0045 9.9) and the results of one's own invitations and applications, which the
 * other client reports with &lt;x xmlns="urn:xmpp:rooyee:invite:v1"/&gt;.
 */
public class RyXMPPInviteManager extends RyXMPPBaseObject implements RyInviteManager {

    /**
     * Namespace of the result element that this class both sends in sendResult and parses in
     * handleMessage.
     */
    public static final String NAMESPACE = "urn:xmpp:rooyee:invite:v1";

    /**
     * Form field that carries the applicant's full jid in a registration request. approve sets it,
     * and handleMessage prefers it over the room nick.
     */
    static final String FIELD_JID = "x-rooyee#jid";

    private RyDatabaseHelper databaseHelper;

    private RyContactManager contactManager;

    private RyGroupChatManager groupChatManager;

    public RyXMPPInviteManager(RyXMPPConnection connection, RyDatabaseHelper databaseHelper,
            RyContactManager contactManager, RyGroupChatManager groupChatManager) {
        super(connection);
        this.databaseHelper = databaseHelper;
        this.contactManager = contactManager;
        this.groupChatManager = groupChatManager;
    }

    /**
     * Uses the injected contact manager when one was given, otherwise the one registered on the
     * connection, which may be null.
     */
    private RyContactManager contactManager() {
        return contactManager != null ? contactManager : connection.getObject(RyXMPPContactManager.class);
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
        // Listeners are added only on the first connect, so a reconnect does not register a second
        // copy that would store each invite twice.
        if (isReconnected) {
            return;
        }
        addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                Presence presence = (Presence) packet;
                if (presence.getType() == Presence.Type.subscribe && presence.getFrom() != null) {
                    // Uses the bare, lower-cased address, so subscriptions from any resource or
                    // letter case of one user collapse into the same pending invite. The presence
                    // status text becomes the invite message.
                    handleSubscribe(XMPPUtils.parseBareAddress(presence.getFrom()).toLowerCase(), presence.getStatus());
                }
            }
        }, new PacketTypeFilter(Presence.class));
        addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                // A runtime failure while parsing one message is logged and swallowed, so it does
                // not escape the listener.
                try {
                    handleMessage((Message) packet);
                } catch (RuntimeException e) {
                    RyLog.e("invite message: %s", e.getMessage());
                }
            }
        }, new PacketTypeFilter(Message.class));
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
    }

    private void handleSubscribe(String jid, String message) {
        RyContactManager contacts = contactManager();
        RyContactEntry entry = contacts == null ? null : contacts.getEntry(jid);
        if (entry != null && entry.isSubscription()) {
            // the user asked first: approve at once
            Presence subscribed = new Presence(Presence.Type.subscribed);
            subscribed.setTo(jid);
            try {
                sendPacket(subscribed);
            } catch (RyXMPPException e) {
                RyLog.w("subscribed: %s", e.getMessage());
            }
            return;
        }
        // Otherwise a pending roster invite is stored. add refreshes an existing pending invite
        // from this jid rather than adding a duplicate.
        add(jid, null, message, RyInvite.Type.roster, null, true);
    }

    /**
     * Checks three extensions independently, so one message can yield several invite rows. For the
     * MUC user part and the data form part, the room is the sender's bare address.
     */
    private void handleMessage(Message message) {
        String from = message.getFrom();
        if (from == null) {
            return;
        }
        String room = XMPPUtils.parseBareAddress(from).toLowerCase();
        PacketExtension user = message.getExtension("x", RyXMPPGroupChatManager.MUC_USER);
        if (user instanceof ElementExtension) {
            XmlElement x = ((ElementExtension) user).getElement();
            XmlElement invite = x.getChild("invite");
            // A mediated invitation stores the room as jid and the inviter's bare jid as extra, so
            // that accepting it can report back to the inviter.
            if (invite != null && invite.getAttribute("from") != null) {
                try {
                    // the room's name, from the server, for the invitation's rows
                    groupChatManager.getGroupChatInfo(room);
                } catch (RyXMPPException e) {
                    RyLog.w("room info %s: %s", room, e.getMessage());
                }
                add(room, XMPPUtils.parseBareAddress(invite.getAttribute("from")).toLowerCase(),
                        invite.getChildText("reason"), RyInvite.Type.groupChat, null, true);
            }
            XmlElement decline = x.getChild("decline");
            // A decline of the user's own invitation is stored as an already rejected
            // groupChat_invite result. It is not pending, so each decline gets its own row.
            if (decline != null && decline.getAttribute("from") != null) {
                add(room, XMPPUtils.parseBareAddress(decline.getAttribute("from")).toLowerCase(),
                        decline.getChildText("reason"), RyInvite.Type.groupChat_invite, RyInvite.State.reject, false);
            }
        }
        PacketExtension form = message.getExtension("x", RyXMPPGroupChatManager.DATA_FORM);
        if (form instanceof ElementExtension) {
            XmlElement x = ((ElementExtension) form).getElement();
            Map<String, String> fields = RyXMPPGroupChatManager.readForm(x);
            // Only an unsubmitted form (type form) of the room registration form type is treated
            // as an application to approve.
            if ("form".equals(x.getAttribute("type"))
                    && RyXMPPGroupChatManager.REGISTER_FORM.equals(fields.get("FORM_TYPE"))) {
                // The applicant comes from the x-rooyee#jid field, else from the room nick joined
                // to the service name, so nick n on service s gives n@s. A form with neither field
                // is dropped.
                String applicant = fields.get(FIELD_JID);
                if (applicant == null && fields.get("muc#register_roomnick") != null) {
                    applicant = fields.get("muc#register_roomnick") + "@" + connection.getServiceName();
                }
                if (applicant != null) {
                    add(room, XMPPUtils.parseBareAddress(applicant).toLowerCase(), fields.get("muc#register_faqentry"),
                            RyInvite.Type.groupChat_register, null, true);
                }
            }
        }
        PacketExtension result = message.getExtension("x", NAMESPACE);
        if (result instanceof ElementExtension) {
            XmlElement x = ((ElementExtension) result).getElement();
            String type = x.getAttribute("type");
            String resultRoom = x.getAttribute("room");
            // Any state value other than accept, including a missing one, counts as a reject.
            RyInvite.State state = "accept".equals(x.getAttribute("state")) ? RyInvite.State.accept : RyInvite.State.reject;
            // A result without a room attribute cannot be matched to a room and is ignored.
            if (resultRoom == null) {
                return;
            }
            String sender = XMPPUtils.parseBareAddress(from).toLowerCase();
            // invite-result answers an invitation the user sent, and apply-result answers an
            // application the user made. In both cases the sender's bare jid is stored as extra.
            if ("invite-result".equals(type)) {
                add(resultRoom.toLowerCase(), sender, null, RyInvite.Type.groupChat_invite, state, false);
            } else if ("apply-result".equals(type)) {
                add(resultRoom.toLowerCase(), sender, null, RyInvite.Type.groupChat_req, state, false);
                // An accepted application also enters the room at once. The room is passed with
                // its original case, while the row stores it lower-cased. A failure to enter is
                // only logged.
                if (state == RyInvite.State.accept && groupChatManager instanceof RyXMPPGroupChatManager) {
                    try {
                        ((RyXMPPGroupChatManager) groupChatManager).accept(resultRoom);
                    } catch (RyXMPPException e) {
                        RyLog.w("enter %s: %s", resultRoom, e.getMessage());
                    }
                }
            }
        }
    }

    private SQLiteDatabase database(boolean writeable) {
        return databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.other, writeable);
    }

    /**
     * Stores an invite; a pending one of the same type, jid and extra jid is refreshed instead.
     */
    private void add(String jid, String extraJid, String message, RyInvite.Type type, RyInvite.State state,
            boolean pending) {
        SQLiteDatabase database = database(true);
        if (database == null) {
            return;
        }
        // Timestamp.toString gives a yyyy-mm-dd hh:mm:ss.fffffffff string that Timestamp.valueOf
        // in query parses back. For four-digit years its text order is also time order, which the
        // stamp desc sorts depend on.
        String now = new Timestamp(System.currentTimeMillis()).toString();
        if (pending) {
            // ifnull maps a null extra to the empty string, so an invite without an extra jid
            // matches the empty argument; a plain extra = ? never matches NULL in SQL. Only rows
            // whose stored state is 0 are candidates.
            List<RyXMPPInvite> existing = query("jid = ? and type = ? and state = 0 and ifnull(extra, '') = ?",
                    new String[] {jid, String.valueOf(type.ordinal()), extraJid == null ? "" : extraJid}, null, "1");
            if (!existing.isEmpty()) {
                RyXMPPInvite invite = existing.get(0);
                ContentValues values = new ContentValues();
                // Refreshing moves the invite to the top of the newest-first lists and replaces
                // its text, while type, state and extra stay as they were.
                values.put("stamp", now);
                values.put("message", message);
                database.update("invite", values, "id = ?", new String[] {String.valueOf(invite.id)});
                postEvent(new RyEventInviteUpdate(connection, getInvite(invite.id)));
                return;
            }
        }
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("extra", extraJid);
        values.put("message", message);
        values.put("stamp", now);
        values.put("type", type.ordinal());
        // An invite that arrives without a state is stored as unhandled. Results and declines pass
        // their own state in.
        values.put("state", (state == null ? RyInvite.State.unhandled : state).ordinal());
        // insert returns -1 on failure, so getInvite then finds no row and neither the event nor
        // the handle record is produced.
        long id = database.insert("invite", null, values);
        RyInvite invite = getInvite(id);
        if (invite != null) {
            postEvent(new RyEventInviteNew(connection, invite));
            // Rows stored already decided, such as results and declines, are also recorded in the
            // handle table under their stored jid, which is the room.
            if (state != null) {
                handled(invite.getJid(), state);
            }
        }
    }

    private void handled(String jid, RyInvite.State state) {
        // Looked up on each call. When no handle manager is registered on the connection, the
        // record is skipped.
        RyXMPPInviteHandleManager handleManager = connection.getObject(RyXMPPInviteHandleManager.class);
        if (handleManager != null) {
            handleManager.handled(jid, state);
        }
    }

    private List<RyXMPPInvite> query(String selection, String[] args, String order, String limit) {
        List<RyXMPPInvite> list = new ArrayList<RyXMPPInvite>();
        // Opens a read-only handle. Without a database an empty list is returned, so getInvite
        // yields null and the list getters return an empty list.
        SQLiteDatabase database = database(false);
        if (database == null) {
            return list;
        }
        Cursor cursor = database.query("invite", new String[] {"id", "jid", "extra", "message", "stamp", "type", "state"},
                selection, args, null, null, order, limit);
        try {
            while (cursor.moveToNext()) {
                RyXMPPInvite invite = new RyXMPPInvite();
                invite.id = cursor.getLong(0);
                invite.jid = cursor.getString(1);
                invite.extraJid = cursor.getString(2);
                invite.message = cursor.getString(3);
                try {
                    // A stamp that Timestamp.valueOf rejects becomes the epoch instead of failing
                    // the whole query.
                    invite.stamp = Timestamp.valueOf(cursor.getString(4));
                } catch (RuntimeException e) {
                    invite.stamp = new Date(0);
                }
                // Type and state are stored as enum ordinals, so the stored numbers must stay
                // within, and keep the meaning of, the current enum order. An out-of-range value
                // throws here.
                invite.type = RyInvite.Type.values()[cursor.getInt(5)];
                invite.state = RyInvite.State.values()[cursor.getInt(6)];
                list.add(invite);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Builds an IN clause with one placeholder per type and appends the ordinals to args in the
     * same order; for roster and groupChat it returns type in (?,?) with their two ordinals. Null
     * or empty types means no filter, so all rows match.
     */
    private static String typeSelection(RyInvite.Type[] types, List<String> args) {
        if (types == null || types.length == 0) {
            return null;
        }
        StringBuilder in = new StringBuilder();
        for (RyInvite.Type type : types) {
            in.append(in.length() == 0 ? "?" : ",?");
            args.add(String.valueOf(type.ordinal()));
        }
        return "type in (" + in + ")";
    }

    @Override
    public RyInvite getInvite(long id) {
        List<RyXMPPInvite> list = query("id = ?", new String[] {String.valueOf(id)}, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public List<RyInvite> getInvites(RyInvite.Type[] types, int start, int count) {
        List<String> args = new ArrayList<String>();
        String selection = typeSelection(types, args);
        // SQLite reads a limit of a,b as offset a and count b, so start 20 and count 10 give
        // 20,10: the 21st to 30th newest invites. Negative values are clamped to 0, and id breaks
        // ties between equal stamps.
        return new ArrayList<RyInvite>(query(selection, args.toArray(new String[args.size()]), "stamp desc, id desc",
                Math.max(start, 0) + "," + Math.max(count, 0)));
    }

    @Override
    public RyInvite getLastInvite() {
        // With no type filter this returns the newest invite of any type.
        return getLastInvite(null);
    }

    @Override
    public RyInvite getLastInvite(RyInvite.Type[] types) {
        List<String> args = new ArrayList<String>();
        String selection = typeSelection(types, args);
        List<RyXMPPInvite> list = query(selection, args.toArray(new String[args.size()]), "stamp desc, id desc", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public void clear() {
        SQLiteDatabase database = database(true);
        if (database != null) {
            // Deletes every invite row but leaves the handle table alone. The clear event is
            // posted only when the database was available.
            database.delete("invite", null, null);
            postEvent(new RyEventInviteClear(connection));
        }
    }

    /**
     * Reports the handling of an invitation or application to the other user.
     */
    private void sendResult(String to, String type, String room, RyInvite.State state) throws RyXMPPException {
        Message message = new Message(to, Message.Type.normal);
        // Sends state.name(), so an accept arrives as accept, which is the only value the
        // receiving handleMessage treats as accepted.
        message.addExtension(new ElementExtension(new XmlElement("x", NAMESPACE).attr("type", type).attr("room", room)
                .attr("state", state.name())));
        sendPacket(message);
    }

    /**
     * Answers a registration request of a room (XEP-0045 9.9).
     */
    private void approve(RyXMPPInvite invite, boolean allow) throws RyXMPPException {
        // LinkedHashMap keeps the fields in the order they are put, and that is the order passed
        // to submitForm.
        Map<String, String> fields = new LinkedHashMap<String, String>();
        // The nick is the applicant's local part, while the full jid travels in x-rooyee#jid.
        fields.put("muc#register_roomnick", XMPPUtils.parseName(invite.extraJid));
        fields.put(FIELD_JID, invite.extraJid);
        fields.put("muc#register_allow", allow ? "1" : "0");
        Message message = new Message(invite.jid, Message.Type.normal);
        message.addExtension(new ElementExtension(RyXMPPGroupChatManager.submitForm(RyXMPPGroupChatManager.REGISTER_FORM,
                fields)));
        // The form goes to the room and the result goes to the applicant. If this first send
        // throws, no result is sent and the caller's setState is not reached.
        sendPacket(message);
        sendResult(invite.extraJid, "apply-result", invite.jid, allow ? RyInvite.State.accept : RyInvite.State.reject);
    }

    /**
     * Writes the new state, updates this in-memory object, posts the update and records the
     * handling. Without a writable database nothing happens, not even the event.
     */
    private void setState(RyXMPPInvite invite, RyInvite.State state) {
        SQLiteDatabase database = database(true);
        if (database == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("state", state.ordinal());
        database.update("invite", values, "id = ?", new String[] {String.valueOf(invite.id)});
        invite.state = state;
        postEvent(new RyEventInviteUpdate(connection, invite));
        handled(invite.jid, state);
    }

    /**
     * A non-static inner class, so its answers can send packets and reach the outer managers.
     * Instances are built only by query, from stored rows.
     */
    class RyXMPPInvite implements RyInvite {
        private long id;
        private String jid;
        private String extraJid;
        private String message;
        private Date stamp;
        private Type type;
        private State state;

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getJid() {
            return jid;
        }

        @Override
        public String getExtraJid() {
            return extraJid;
        }

        @Override
        public Date getStamp() {
            return stamp;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public State getState() {
            return state;
        }

        @Override
        public void accept(boolean subscribe) throws RyXMPPException {
            // Each type sends its own reply before the state is stored. An exception from a send
            // skips setState, so the invite keeps its old state and can be answered again.
            switch (type) {
                case roster: {
                    Presence subscribed = new Presence(Presence.Type.subscribed);
                    subscribed.setTo(jid);
                    sendPacket(subscribed);
                    // When subscribe is set, the requester is also added to the roster. Without a
                    // contact manager this step is skipped.
                    if (subscribe) {
                        RyContactManager contacts = contactManager();
                        if (contacts != null) {
                            contacts.addRoster(jid);
                        }
                    }
                    break;
                }
                case groupChat: {
                    ((RyXMPPGroupChatManager) groupChatManager).accept(jid);
                    if (!TextUtils.isEmpty(extraJid)) {
                        sendResult(extraJid, "invite-result", jid, State.accept);
                    }
                    break;
                }
                case groupChat_register:
                    approve(this, true);
                    break;
                // The other types, such as stored results, send nothing; only their state changes.
                default:
                    break;
            }
            setState(this, State.accept);
        }

        @Override
        public void reject() throws RyXMPPException {
            switch (type) {
                case roster: {
                    Presence unsubscribed = new Presence(Presence.Type.unsubscribed);
                    unsubscribed.setTo(jid);
                    sendPacket(unsubscribed);
                    break;
                }
                case groupChat: {
                    // The decline is sent through the room and addressed to the inviter with the
                    // to attribute.
                    Message message = new Message(jid);
                    XmlElement x = new XmlElement("x", RyXMPPGroupChatManager.MUC_USER);
                    x.add("decline").attr("to", extraJid);
                    message.addExtension(new ElementExtension(x));
                    sendPacket(message);
                    break;
                }
                case groupChat_register:
                    approve(this, false);
                    break;
                default:
                    break;
            }
            setState(this, State.reject);
        }

        @Override
        public void ignore() {
            // Only the local state changes; the other side is not told.
            setState(this, State.ignore);
        }
    }
}
