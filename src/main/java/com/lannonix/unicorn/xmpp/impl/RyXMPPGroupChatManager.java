/*
 * Keeps the list of multi-user chat rooms the signed-in account belongs to, and carries out room
 * operations over XMPP MUC. On first access for each connection JID, ensureLoaded fills the
 * in-memory map from the per-user groupchat table. After each connect, refresh replaces that list
 * with the server's joined-room list, and every room is entered again once all connections are up.
 * A presence listener then tracks each room's online state, own affiliation and destruction. add
 * and remove keep the map, the groupchat table and the dictionary database in step and post change
 * events. The inner room class caches info, members and affiliation in volatile fields that
 * presence handling updates or clears.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lannonix.unicorn.logs.RyLog;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyDictionary;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.lannonix.unicorn.xmpp.protocol.groupchat.GroupChatInfo;
import com.lannonix.unicorn.xmpp.protocol.packet.ElementExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.ElementIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Group chats over XEP-0045 Multi-User Chat. The own nick in a room is the user name. The rooms
 * the user belongs to come from disco#items of the MUC service at the node
 * urn:xmpp:rooyee:muc:joined and are kept in the groupchat table of the user's other.db; the user
 * enters each of them after login. The join type of a room travels in the room configuration
 * field x-rooyee#jointype.
 */
public class RyXMPPGroupChatManager extends RyXMPPBaseObject implements RyGroupChatManager {

    public static final String MUC = "http://jabber.org/protocol/muc";
    public static final String MUC_USER = "http://jabber.org/protocol/muc#user";
    public static final String MUC_ADMIN = "http://jabber.org/protocol/muc#admin";
    public static final String MUC_OWNER = "http://jabber.org/protocol/muc#owner";
    public static final String DATA_FORM = "jabber:x:data";
    public static final String REGISTER = "jabber:iq:register";
    public static final String JOINED_NODE = "urn:xmpp:rooyee:muc:joined";

    static final String ROOM_CONFIG = "http://jabber.org/protocol/muc#roomconfig";
    static final String ROOM_INFO = "http://jabber.org/protocol/muc#roominfo";
    static final String REGISTER_FORM = "http://jabber.org/protocol/muc#register";
    static final String FIELD_JOIN_TYPE = "x-rooyee#jointype";
    static final String FIELD_TAGS = "x-rooyee#tags";

    private RyDatabaseHelper databaseHelper;

    /**
     * Rooms keyed by lowercased bare room JID. Insertion order is kept, so the list follows the
     * table's "id" order from loading. The map also serves as the lock for itself and for
     * loadedJid.
     */
    private final Map<String, RyXMPPGroupChat> groupChats = new LinkedHashMap<String, RyXMPPGroupChat>();

    /**
     * JID whose rooms are currently in groupChats; when the connection JID differs, ensureLoaded
     * reloads.
     */
    private String loadedJid;

    /**
     * Whether refresh has run since the current JID's rooms were loaded: the first refresh posts a
     * Loaded event, later ones a Changed event. ensureLoaded resets it on a JID change.
     */
    private boolean loaded;

    public RyXMPPGroupChatManager(RyXMPPConnection connection, RyDatabaseHelper databaseHelper) {
        super(connection);
        this.databaseHelper = databaseHelper;
    }

    /**
     * Reads the fields of a data form: var -> first value (several values joined by commas).
     */
    static Map<String, String> readForm(XmlElement form) {
        // Example: a field var="a" with values "x" and "y" becomes a -> "x,y". A field with no
        // value element maps to null, and a later field with the same var replaces an earlier one.
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (XmlElement field : form.getChildren("field")) {
            List<String> values = new ArrayList<String>();
            for (XmlElement value : field.getChildren("value")) {
                // A value element without text counts as "", so values "x" and an empty one join
                // to "x,".
                values.add(value.getText() == null ? "" : value.getText());
            }
            // Fields without a var attribute are skipped entirely.
            if (field.getAttribute("var") != null) {
                fields.put(field.getAttribute("var"), values.isEmpty() ? null : TextUtils.join(",", values));
            }
        }
        return fields;
    }

    /**
     * Builds a form of type submit with FORM_TYPE and the given fields; null values are left out.
     */
    static XmlElement submitForm(String formType, Map<String, String> fields) {
        XmlElement x = new XmlElement("x", DATA_FORM).attr("type", "submit");
        // FORM_TYPE is always the first field, sent hidden, so the server can tell which form is
        // being submitted.
        x.add("field").attr("var", "FORM_TYPE").attr("type", "hidden").addText("value", formType);
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            // Null values are dropped here; modifyGroupConfig and join rely on this to send only
            // the values actually given.
            if (entry.getValue() != null) {
                x.add("field").attr("var", entry.getKey()).addText("value", entry.getValue());
            }
        }
        return x;
    }

    /**
     * The nick is derived from the connection JID each time. The entering presence and the self
     * check in handlePresence both compare against it.
     */
    String getNick() {
        return XMPPUtils.parseName(connection.getJid());
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
        // A fresh connection means no room is entered yet, so all rooms start offline until an
        // entering presence or a self presence marks them online again.
        for (RyXMPPGroupChat groupChat : list()) {
            groupChat.online = false;
        }
        // The presence listener is added only on a first connection, not on reconnects.
        if (!isReconnected) {
            addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    handlePresence((Presence) packet);
                }
            }, new PacketTypeFilter(Presence.class));
        }
        // The MUC service address comes from the feature manager. Without one, refresh is skipped
        // and the locally stored room list stands.
        RyXMPPFeatureManager featureManager = connection.getObject(RyXMPPFeatureManager.class);
        if (featureManager != null && featureManager.getGroupChat() != null) {
            try {
                refresh(featureManager.getGroupChat());
            } catch (RyXMPPException e) {
                // A failed refresh is only logged, so connecting continues with the stored list.
                RyLog.e("group chat refresh failed: %s", e.getMessage());
            }
        }
    }

    @Override
    protected void afterAllConnected(boolean isReconnected) {
        // force=true makes login enter each room even if its flag says online. A failure for one
        // room is logged and the loop goes on to the next.
        for (RyXMPPGroupChat groupChat : list()) {
            try {
                groupChat.login(true);
            } catch (RyXMPPException e) {
                RyLog.w("enter %s failed: %s", groupChat.getJid(), e.getMessage());
            }
        }
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
        for (RyXMPPGroupChat groupChat : list()) {
            groupChat.online = false;
        }
    }

    private void ensureLoaded() {
        // With a null JID nothing is loaded and the map is left as it is. The same JID as last
        // time returns at once, so the table is read once per account.
        String jid = connection.getJid();
        synchronized (groupChats) {
            if (jid == null || jid.equals(loadedJid)) {
                return;
            }
            // Loading happens under the lock, so a concurrent caller waits instead of seeing a
            // half-filled map.
            groupChats.clear();
            loadedJid = jid;
            loaded = false;
            SQLiteDatabase database = databaseHelper.getUserDatabase(jid, RyDatabaseHelper.Type.other, false);
            Cursor cursor = database.query("groupchat", new String[] {"jid", "name"}, null, null, null, null, "id");
            try {
                while (cursor.moveToNext()) {
                    groupChats.put(cursor.getString(0), new RyXMPPGroupChat(cursor.getString(0), cursor.getString(1)));
                }
            } finally {
                cursor.close();
            }
        }
    }

    private List<RyXMPPGroupChat> list() {
        // Returns a snapshot copy. Callers such as refresh can then call remove or add while
        // iterating without touching the live map.
        ensureLoaded();
        synchronized (groupChats) {
            return new ArrayList<RyXMPPGroupChat>(groupChats.values());
        }
    }

    private SQLiteDatabase dictionary() {
        return databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.dictionary, true);
    }

    /**
     * Adds a room the user now belongs to.
     */
    RyXMPPGroupChat add(String jid, String name) {
        ensureLoaded();
        // The key is the lowercased bare address, so differently cased or resource-bearing JIDs of
        // one room end in one entry.
        String bare = XMPPUtils.parseBareAddress(jid).toLowerCase();
        RyXMPPGroupChat groupChat;
        boolean added = false;
        synchronized (groupChats) {
            groupChat = groupChats.get(bare);
            if (groupChat == null) {
                groupChat = new RyXMPPGroupChat(bare, name);
                groupChats.put(bare, groupChat);
                added = true;
            } else if (name != null) {
                groupChat.name = name;
            }
        }
        // The row is written with CONFLICT_REPLACE on every call, also for rooms already known, so
        // a rename reaches the table too.
        ContentValues values = new ContentValues();
        values.put("jid", bare);
        values.put("name", groupChat.name);
        databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.other, true)
                .insertWithOnConflict("groupchat", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The dictionary gets the room name, or the local part of the room JID when the name is
        // empty.
        RyXMPPDictionary.put(dictionary(), RyDictionary.DICTIONARY_TYPE_GROUPCHAT, bare,
                TextUtils.isEmpty(groupChat.name) ? XMPPUtils.parseName(bare) : groupChat.name, groupChat.name);
        // Events are posted only for a newly added room; a rename only updates the stored data.
        if (added) {
            postEvent(new RyEventXMPPGroupChatAdd(connection, bare));
            postEvent(new RyEventXMPPGroupChatManagerChanged(connection));
        }
        return groupChat;
    }

    /**
     * Forgets a room the user left or that was destroyed.
     */
    void remove(String jid) {
        ensureLoaded();
        // The table row and dictionary entry are deleted even if the room was not in memory;
        // events are posted only when it was.
        String bare = XMPPUtils.parseBareAddress(jid).toLowerCase();
        RyXMPPGroupChat removed;
        synchronized (groupChats) {
            removed = groupChats.remove(bare);
        }
        databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.other, true).delete("groupchat",
                "jid = ?", new String[] {bare});
        RyXMPPDictionary.remove(dictionary(), RyDictionary.DICTIONARY_TYPE_GROUPCHAT, bare);
        if (removed != null) {
            postEvent(new RyEventXMPPGroupChatRemove(connection, bare));
            postEvent(new RyEventXMPPGroupChatManagerChanged(connection));
        }
    }

    private void handlePresence(Presence presence) {
        // Only presences with a muc#user x element, parsed as an ElementExtension and sent from a
        // room in the map, are handled; anything else returns without effect.
        PacketExtension extension = presence.getExtension("x", MUC_USER);
        if (!(extension instanceof ElementExtension) || presence.getFrom() == null) {
            return;
        }
        XmlElement x = ((ElementExtension) extension).getElement();
        String room = XMPPUtils.parseBareAddress(presence.getFrom()).toLowerCase();
        RyXMPPGroupChat groupChat = (RyXMPPGroupChat) getGroupChat(room);
        if (groupChat == null) {
            return;
        }
        // A presence counts as the user's own when its resource equals the nick, ignoring case, or
        // when it carries status code 110, the MUC self-presence code.
        boolean self = getNick().equalsIgnoreCase(XMPPUtils.parseResource(presence.getFrom()));
        for (XmlElement status : x.getChildren("status")) {
            if ("110".equals(status.getAttribute("code"))) {
                self = true;
            }
        }
        XmlElement item = x.getChild("item");
        if (self) {
            // A destroy element in the user's own presence means the room no longer exists, so it
            // is forgotten locally.
            if (x.getChild("destroy") != null) {
                remove(room);
                return;
            }
            // The reported affiliation is cached. Example: an unavailable self presence with
            // affiliation "outcast" removes the room, while one with "member" only marks it
            // offline below.
            if (item != null && item.getAttribute("affiliation") != null) {
                groupChat.affiliation = item.getAttribute("affiliation");
                if ("none".equals(groupChat.affiliation) || "outcast".equals(groupChat.affiliation)) {
                    if (presence.getType() == Presence.Type.unavailable) {
                        // removed from the members
                        remove(room);
                        return;
                    }
                }
            }
            // Only type available counts as online. The state event fires only when the flag
            // actually changes, so repeated presences do not repeat events.
            boolean online = presence.getType() == Presence.Type.available;
            if (groupChat.online != online) {
                groupChat.online = online;
                postEvent(new RyGroupChat.RyEventXMPPGroupChatStateChanged(connection, groupChat));
            }
        } else {
            // Another occupant's presence drops the cached member list, so the next getMemberType
            // fetches it again.
            groupChat.members = null;
            postEvent(new RyGroupChat.RyEventXMPPGroupChatConfigChanged(connection, groupChat));
        }
    }

    @Override
    public void create(String jid, String name, RyGroupChat.GroupChatType type) throws RyXMPPException {
        // Entering a room that does not exist yet creates it in MUC. The wait matches only
        // presences from the user's own occupant JID.
        String room = XMPPUtils.parseBareAddress(jid).toLowerCase();
        Presence enter = new Presence(Presence.Type.available);
        enter.setTo(room + "/" + getNick());
        enter.addExtension(new ElementExtension(new XmlElement("x", MUC)));
        Packet reply = connection.sendAndWait(enter,
                new AndFilter(new PacketTypeFilter(Presence.class), new FromMatchesFilter(room + "/" + getNick())));
        // A null reply is treated as a timeout, and an error reply becomes an exception carrying
        // its condition. Either way the room is neither configured nor stored.
        if (reply == null) {
            throw new RyXMPPException("No response from the server.", "remote-server-timeout");
        }
        if (reply.getError() != null) {
            throw new RyXMPPException(reply.getError().toString(), reply.getError().getCondition());
        }
        // Every type except allowAnyone makes the room members-only. The type's name is also
        // stored in the join-type field, so getGroupChatInfo can read the exact type back.
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("muc#roomconfig_roomname", name);
        fields.put("muc#roomconfig_roomdesc", "");
        fields.put("muc#roomconfig_persistentroom", "1");
        fields.put("muc#roomconfig_membersonly", type == RyGroupChat.GroupChatType.allowAnyone ? "0" : "1");
        fields.put("muc#roomconfig_whois", "anyone");
        fields.put(FIELD_JOIN_TYPE, type.name());
        XmlElement query = new XmlElement("query", MUC_OWNER);
        query.add(submitForm(ROOM_CONFIG, fields));
        // The owner form is submitted before the room is added, so an exception from getReply
        // leaves no local entry.
        getReply(new ElementIQ(query, IQ.Type.SET, room));
        RyXMPPGroupChat groupChat = add(room, name);
        groupChat.affiliation = "owner";
        groupChat.info = new GroupChatInfo();
        groupChat.info.setRoomName(name);
        // GroupChatType is mapped onto RoomType by constant name; valueOf throws
        // IllegalArgumentException if a name has no match.
        groupChat.info.setType(GroupChatInfo.RoomType.valueOf(type.name()));
        // the creator is in the room: online, as every change of it is told
        groupChat.online = true;
        postEvent(new RyGroupChat.RyEventXMPPGroupChatStateChanged(connection, groupChat));
    }

    @Override
    public void join(String jid, String reason) throws RyXMPPException {
        String room = XMPPUtils.parseBareAddress(jid).toLowerCase();
        // The room info is read first, so a room of type disableAnyone is refused locally without
        // sending a registration.
        GroupChatInfo info = (GroupChatInfo) getGroupChatInfo(room);
        if (info.getType() == GroupChatInfo.RoomType.disableAnyone) {
            throw new RyXMPPException("The group does not accept applications.", "not-allowed");
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        // A membership request is made through the register form, with the nick and the reason as
        // faqentry; a null reason is left out by submitForm.
        fields.put("muc#register_roomnick", getNick());
        fields.put("muc#register_faqentry", reason);
        XmlElement query = new XmlElement("query", REGISTER);
        query.add(submitForm(REGISTER_FORM, fields));
        getReply(new ElementIQ(query, IQ.Type.SET, room));
        // entering succeeds once the user is a member; otherwise the application waits for an admin
        RyXMPPGroupChat groupChat = new RyXMPPGroupChat(room, info.getRoomName());
        if (groupChat.enter()) {
            RyXMPPGroupChat added = add(room, info.getRoomName());
            // The map entry returned by add is the one marked online and given the info read
            // above.
            added.online = true;
            added.info = info;
        }
    }

    /**
     * Enters a room after an accepted invitation and adds it to the user's rooms.
     */
    void accept(String room) throws RyXMPPException {
        // The probe enters with the lowercased bare address. A registration-required refusal
        // becomes an exception here, not a false return.
        RyXMPPGroupChat probe = new RyXMPPGroupChat(XMPPUtils.parseBareAddress(room).toLowerCase(), null);
        if (!probe.enter()) {
            throw new RyXMPPException("cannot enter " + room, "registration-required");
        }
        GroupChatInfo info = null;
        // Failing to read room info does not undo the entry; the room is then added with a null
        // name, which keeps any name already stored.
        try {
            info = (GroupChatInfo) getGroupChatInfo(room);
        } catch (RyXMPPException e) {
            RyLog.w("room info %s: %s", room, e.getMessage());
        }
        RyXMPPGroupChat groupChat = add(room, info == null ? null : info.getRoomName());
        groupChat.online = true;
        groupChat.info = info;
    }

    @Override
    public RyGroupChat getGroupChat(String jid) {
        // A null or empty JID returns null without loading the room list.
        if (TextUtils.isEmpty(jid)) {
            return null;
        }
        ensureLoaded();
        synchronized (groupChats) {
            return groupChats.get(XMPPUtils.parseBareAddress(jid).toLowerCase());
        }
    }

    @Override
    public Collection<RyGroupChat> getGroupChats() {
        return new ArrayList<RyGroupChat>(list());
    }

    @Override
    public RyGroupChatInfo getGroupChatInfo(String jid) throws RyXMPPException {
        String room = XMPPUtils.parseBareAddress(jid).toLowerCase();
        // Room info comes from a disco#info query to the room's bare address.
        Packet reply = getReply(new ElementIQ(new XmlElement("query", RyXMPPFeatureManager.DISCO_INFO), IQ.Type.GET,
                room));
        XmlElement query = reply instanceof ElementIQ ? ((ElementIQ) reply).getElement() : null;
        GroupChatInfo info = new GroupChatInfo();
        boolean membersOnly = false;
        if (query != null) {
            XmlElement identity = query.getChild("identity");
            if (identity != null) {
                info.setRoomName(identity.getAttribute("name"));
            }
            // The muc_membersonly feature gives joinByConfirm, otherwise allowAnyone. A join-type
            // field in the roominfo form overrides this default. Example: a members-only room
            // whose field reads "disableAnyone" ends as disableAnyone; an unknown value is logged
            // and the default stays.
            for (XmlElement feature : query.getChildren("feature")) {
                if ("muc_membersonly".equals(feature.getAttribute("var"))) {
                    membersOnly = true;
                }
            }
            info.setType(membersOnly ? GroupChatInfo.RoomType.joinByConfirm : GroupChatInfo.RoomType.allowAnyone);
            for (XmlElement x : query.getChildren("x")) {
                Map<String, String> fields = readForm(x);
                // Only the form whose FORM_TYPE is the roominfo namespace is read; other x
                // elements are ignored.
                if (!ROOM_INFO.equals(fields.get("FORM_TYPE"))) {
                    continue;
                }
                info.setDescription(fields.get("muc#roominfo_description"));
                info.setTags(fields.get(FIELD_TAGS));
                String joinType = fields.get(FIELD_JOIN_TYPE);
                if (joinType != null) {
                    try {
                        info.setType(GroupChatInfo.RoomType.valueOf(joinType));
                    } catch (IllegalArgumentException e) {
                        RyLog.w("unknown join type %s", joinType);
                    }
                }
            }
        }
        // For a room in the list, the info is cached on it. A differing name goes through add, so
        // the map, table and dictionary are renamed together.
        RyXMPPGroupChat groupChat = (RyXMPPGroupChat) getGroupChat(room);
        if (groupChat != null) {
            groupChat.info = info;
            if (info.getRoomName() != null && !info.getRoomName().equals(groupChat.name)) {
                add(room, info.getRoomName());
            }
        } else if (info.getRoomName() != null) {
            // a room the user is not in (one he is invited to): its name for RyJidProperty
            ContentValues values = new ContentValues();
            values.put("jid", room);
            values.put("name", info.getRoomName());
            values.put("type", RyJidProperty.Type.groupchat.ordinal());
            databaseHelper.getSystemDatabase(true).insertWithOnConflict("property", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
        return info;
    }

    @Override
    public void refresh(String service) throws RyXMPPException {
        // An empty service returns at once, without posting a Loaded event.
        if (TextUtils.isEmpty(service)) {
            return;
        }
        // The list of joined rooms is requested as disco#items at the JOINED_NODE node of the MUC
        // service.
        XmlElement request = new XmlElement("query", RyXMPPFeatureManager.DISCO_ITEMS).attr("node", JOINED_NODE);
        Packet reply = getReply(new ElementIQ(request, IQ.Type.GET, service));
        XmlElement query = reply instanceof ElementIQ ? ((ElementIQ) reply).getElement() : null;
        Map<String, String> rooms = new LinkedHashMap<String, String>();
        if (query != null) {
            // Item JIDs are lowercased to match the map keys; names are kept as sent. Items
            // without a jid are skipped.
            for (XmlElement item : query.getChildren("item")) {
                if (item.getAttribute("jid") != null) {
                    rooms.put(item.getAttribute("jid").toLowerCase(), item.getAttribute("name"));
                }
            }
        }
        // Rooms missing from the server list are removed locally, which also deletes their rows
        // and dictionary entries. A reply without a query element therefore removes all rooms.
        for (RyXMPPGroupChat groupChat : list()) {
            if (!rooms.containsKey(groupChat.getJid())) {
                remove(groupChat.getJid());
            }
        }
        for (Map.Entry<String, String> room : rooms.entrySet()) {
            // Every listed room then goes through add, which inserts new rooms and renames known
            // ones.
            add(room.getKey(), room.getValue());
        }
        if (!loaded) {
            loaded = true;
            postEvent(new RyEventXMPPGroupChatManagerLoaded(connection));
        } else {
            postEvent(new RyEventXMPPGroupChatManagerChanged(connection));
        }
    }

    /**
     * A room the user belongs to.
     */
    class RyXMPPGroupChat implements RyGroupChat {
        /**
         * Lowercased bare room JID, identical to this object's key in the manager's map.
         */
        private String jid;
        private volatile String name;
        /**
         * The mutable fields are volatile, so a write on one thread, for example from
         * handlePresence, is visible to readers on another.
         */
        private volatile boolean online;
        private volatile String affiliation;
        /**
         * Cached room info, filled by getGroupChatInfo, create, join and accept, and read lazily
         * through info().
         */
        private volatile GroupChatInfo info;
        /**
         * Cached member list; null means unknown. getMembers sets it, while handlePresence and
         * invite clear it.
         */
        private volatile List<Member> members;

        RyXMPPGroupChat(String jid, String name) {
            this.jid = jid;
            this.name = name;
        }

        /**
         * Sends the entering presence.
         *
         * @return whether the room let the user in
         */
        boolean enter() throws RyXMPPException {
            Presence enter = new Presence(Presence.Type.available);
            String occupant = jid + "/" + getNick();
            enter.setTo(occupant);
            XmlElement x = new XmlElement("x", MUC);
            // maxstanzas="0" asks the room to replay no message history on entering.
            x.add("history").attr("maxstanzas", "0");
            enter.addExtension(new ElementExtension(x));
            Packet reply = connection.sendAndWait(enter,
                    new AndFilter(new PacketTypeFilter(Presence.class), new FromMatchesFilter(occupant)));
            if (reply == null) {
                throw new RyXMPPException("No response from the server.", "remote-server-timeout");
            }
            if (reply.getError() != null) {
                // registration-required is returned as false rather than thrown; callers read
                // false as "not let in". Any other error becomes an exception.
                if ("registration-required".equals(reply.getError().getCondition())) {
                    return false;
                }
                throw new RyXMPPException(reply.getError().toString(), reply.getError().getCondition());
            }
            // The affiliation in the reply's item, when present, updates the cached own
            // affiliation.
            PacketExtension extension = reply.getExtension("x", MUC_USER);
            if (extension instanceof ElementExtension) {
                XmlElement item = ((ElementExtension) extension).getElement().getChild("item");
                if (item != null) {
                    affiliation = item.getAttribute("affiliation");
                }
            }
            // The user counts as entered only if the reply presence has type available.
            return ((Presence) reply).getType() == Presence.Type.available;
        }

        @Override
        public String getJid() {
            return jid;
        }

        @Override
        public String getName() {
            // Without a name, the local part of the room JID is shown.
            return TextUtils.isEmpty(name) ? XMPPUtils.parseName(jid) : name;
        }

        private GroupChatInfo info() {
            // On a miss, getGroupChatInfo stores the result only on the object it finds in the
            // manager's map. For an object outside the map, info stays null and each call queries
            // again.
            if (info == null) {
                try {
                    getGroupChatInfo(jid);
                } catch (RyXMPPException e) {
                    RyLog.w("room info %s: %s", jid, e.getMessage());
                }
            }
            return info;
        }

        @Override
        public String getDescription() {
            GroupChatInfo groupChatInfo = info();
            // A missing description is returned as an empty string, while missing tags below are
            // returned as null.
            return groupChatInfo == null || groupChatInfo.getDescription() == null ? "" : groupChatInfo.getDescription();
        }

        @Override
        public String getTags() {
            GroupChatInfo groupChatInfo = info();
            return groupChatInfo == null ? null : groupChatInfo.getTags();
        }

        @Override
        public Collection<Member> getMembers() throws RyXMPPException {
            List<Member> list = new ArrayList<Member>();
            // Three admin queries ask for the owner, admin and member lists in that order. A reply
            // that is not an ElementIQ is skipped, and the own affiliation ends as the last list
            // that contains the user.
            for (MemberType type : new MemberType[] {MemberType.owner, MemberType.admin, MemberType.member}) {
                XmlElement query = new XmlElement("query", MUC_ADMIN);
                query.add("item").attr("affiliation", type.name());
                Packet reply = getReply(new ElementIQ(query, IQ.Type.GET, jid));
                XmlElement result = reply instanceof ElementIQ ? ((ElementIQ) reply).getElement() : null;
                if (result == null) {
                    continue;
                }
                for (XmlElement item : result.getChildren("item")) {
                    String member = item.getAttribute("jid");
                    if (member != null) {
                        list.add(new Member(XMPPUtils.parseBareAddress(member).toLowerCase(), type));
                        if (XMPPUtils.sameJid(member, connection.getJid(), false)) {
                            affiliation = type.name();
                        }
                    }
                }
            }
            // The fresh list replaces the cache that getMemberType reads.
            members = list;
            return list;
        }

        @Override
        public MemberType getMemberType() {
            // The cached affiliation wins. Without it, the member list is searched, fetched if not
            // cached; a failed fetch yields none.
            String value = affiliation;
            if (value == null) {
                List<Member> list = members;
                if (list == null) {
                    try {
                        list = (List<Member>) getMembers();
                    } catch (RyXMPPException e) {
                        return MemberType.none;
                    }
                }
                for (Member member : list) {
                    if (XMPPUtils.sameJid(member.getJid(), connection.getJid(), false)) {
                        return member.getType();
                    }
                }
                return MemberType.none;
            }
            try {
                // An affiliation string that is not a MemberType name maps to none.
                return MemberType.valueOf(value);
            } catch (IllegalArgumentException e) {
                return MemberType.none;
            }
        }

        @Override
        public void login(boolean force) throws RyXMPPException {
            // Without force, an online room is not entered again. The state event is posted only
            // when the result changes the flag.
            if (online && !force) {
                return;
            }
            boolean entered = enter();
            if (online != entered) {
                online = entered;
                postEvent(new RyEventXMPPGroupChatStateChanged(connection, this));
            }
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public void invite(String jid, String reason) throws RyXMPPException {
            // The invitation is a mediated one: a message to the room whose invite element names
            // the invitee's bare address. The reason is added only when it is non-empty.
            org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(this.jid);
            XmlElement x = new XmlElement("x", MUC_USER);
            XmlElement invite = x.add("invite").attr("to", XMPPUtils.parseBareAddress(jid));
            if (!TextUtils.isEmpty(reason)) {
                invite.addText("reason", reason);
            }
            message.addExtension(new ElementExtension(x));
            sendPacket(message);
            // The member list is dropped so it is fetched anew after the invitation.
            members = null;
        }

        @Override
        public void quit() throws RyXMPPException {
            // Membership is cancelled with a register remove request before the unavailable
            // presence is sent. If getReply throws, the user stays in the room and in the local
            // list.
            XmlElement query = new XmlElement("query", REGISTER);
            query.add("remove");
            getReply(new ElementIQ(query, IQ.Type.SET, jid));
            Presence exit = new Presence(Presence.Type.unavailable);
            exit.setTo(jid + "/" + getNick());
            sendPacket(exit);
            online = false;
            // The local list, table and dictionary entry are cleared through the manager's remove.
            RyXMPPGroupChatManager.this.remove(jid);
        }

        @Override
        public void destroy() throws RyXMPPException {
            XmlElement query = new XmlElement("query", MUC_OWNER);
            // The owner's destroy request names this room's own JID. Local removal follows only
            // after getReply returns.
            query.add("destroy").attr("jid", jid);
            getReply(new ElementIQ(query, IQ.Type.SET, jid));
            online = false;
            RyXMPPGroupChatManager.this.remove(jid);
        }

        @Override
        public void modifyGroupConfig(String name, String description, String tags, GroupChatInfo.RoomType roomType)
                throws RyXMPPException {
            // Null arguments are left out by submitForm, so only the values given are changed on
            // the server.
            Map<String, String> fields = new LinkedHashMap<String, String>();
            fields.put("muc#roomconfig_roomname", name);
            fields.put("muc#roomconfig_roomdesc", description);
            fields.put(FIELD_TAGS, tags);
            // A room type sets the members-only flag and the join-type field together, the same
            // way create does.
            if (roomType != null) {
                fields.put("muc#roomconfig_membersonly", roomType == GroupChatInfo.RoomType.allowAnyone ? "0" : "1");
                fields.put(FIELD_JOIN_TYPE, roomType.name());
            }
            XmlElement query = new XmlElement("query", MUC_OWNER);
            query.add(submitForm(ROOM_CONFIG, fields));
            getReply(new ElementIQ(query, IQ.Type.SET, jid));
            // The cached info is updated only after the server accepted the form, and only for
            // non-null arguments.
            GroupChatInfo groupChatInfo = info;
            if (groupChatInfo != null) {
                if (name != null) {
                    groupChatInfo.setRoomName(name);
                }
                if (description != null) {
                    groupChatInfo.setDescription(description);
                }
                if (tags != null) {
                    groupChatInfo.setTags(tags);
                }
                if (roomType != null) {
                    groupChatInfo.setType(roomType);
                }
            }
            // A new name goes through add, which renames the room in the map, table and
            // dictionary. The config event is posted in every case.
            if (name != null) {
                add(jid, name);
            }
            postEvent(new RyEventXMPPGroupChatConfigChanged(connection, this));
        }
    }
}
