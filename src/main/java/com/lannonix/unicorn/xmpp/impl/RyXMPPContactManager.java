/*
 * Keeps the user's roster in an in-memory map keyed by lowercase bare jid, loads it lazily from
 * the roster table of the current account, and writes every change to that table and to the
 * dictionary. On each connect it fetches the full roster and merges it: entries the server no
 * longer lists are removed, and new or changed ones are stored. Roster pushes (IQ set) change
 * single items between fetches. Every change is reported as a new, change or remove event after
 * the map lock is released. All access to the map and to loadedJid holds the lock on the entries
 * map.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lannonix.unicorn.logs.RyLog;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyContactEntry;
import com.lannonix.unicorn.xmpp.interfaces.RyContactGroup;
import com.lannonix.unicorn.xmpp.interfaces.RyContactManager;
import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyDictionary;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The roster (RFC 6121 jabber:iq:roster), mirrored in the roster table of the user's other.db and
 * in the dictionary (type 20). It is fetched after every login and kept up to date by roster
 * pushes.
 */
public class RyXMPPContactManager extends RyXMPPBaseObject implements RyContactManager {

    private RyDatabaseHelper databaseHelper;

    /**
     * Held by this manager but not read by any method here.
     */
    private RyPresenceManager presenceManager;

    /**
     * Decides whether entries without an outgoing subscription are listed by getEntries().
     */
    private Configuration configuration;

    /** bare jid -> entry, in roster order */
    private final Map<String, RyXMPPContactEntry> entries = new LinkedHashMap<String, RyXMPPContactEntry>();

    /**
     * Jid of the account whose stored roster is in the entries map; ensureLoaded() reloads the map
     * whenever the connection's jid differs from it.
     */
    private String loadedJid;

    public RyXMPPContactManager(RyXMPPConnection connection, RyDatabaseHelper databaseHelper,
            RyPresenceManager presenceManager, Configuration configuration) {
        super(connection);
        this.databaseHelper = databaseHelper;
        this.presenceManager = presenceManager;
        this.configuration = configuration;
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
        // The push listener is registered only on the first connect so that a reconnect does not
        // add a second one; the roster is fetched on every connect.
        if (!isReconnected) {
            PacketFilter filter = new AndFilter(new PacketTypeFilter(RosterPacket.class), new IQTypeFilter(IQ.Type.SET));
            addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    RosterPacket push = (RosterPacket) packet;
                    // Only pushes without a from, or from the user's own bare jid, are applied;
                    // any other sender is dropped without a result reply.
                    if (push.getFrom() != null && !XMPPUtils.sameJid(push.getFrom(), connection.getJid(), false)) {
                        return;
                    }
                    for (RosterPacket.Item item : push.getRosterItems()) {
                        update(item);
                    }
                    // The push is acknowledged with an empty result that carries the same packet
                    // ID and goes back to the sender; a failed send is only logged, because the
                    // items are already applied.
                    IQ result = new RosterPacket();
                    result.setType(IQ.Type.RESULT);
                    result.setPacketID(push.getPacketID());
                    result.setTo(push.getFrom());
                    try {
                        sendPacket(result);
                    } catch (RyXMPPException e) {
                        RyLog.w("roster push result: %s", e.getMessage());
                    }
                }
            }, filter);
        }
        try {
            // A failed fetch is logged and not rethrown, so connecting still completes and the
            // stored roster stays in use.
            fetch();
        } catch (RyXMPPException e) {
            RyLog.e("roster fetch failed: %s", e.getMessage());
        }
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
    }

    /**
     * Loads the stored roster of the connected user once.
     */
    private void ensureLoaded() {
        String jid = connection.getJid();
        synchronized (entries) {
            // Nothing is read while no one is logged in, or when this account's roster is already
            // in memory.
            if (jid == null || jid.equals(loadedJid)) {
                return;
            }
            entries.clear();
            loadedJid = jid;
            SQLiteDatabase database = databaseHelper.getUserDatabase(jid, RyDatabaseHelper.Type.other, false);
            Cursor cursor = database.query("roster", new String[] {"jid", "name", "subscription", "subscription_status",
                    "groups"}, null, null, null, null, "id");
            try {
                while (cursor.moveToNext()) {
                    // The subscription column holds the ItemType ordinal written by store(), so
                    // the order of that enum must stay fixed. Groups are stored comma-joined; an
                    // empty column gives an empty list.
                    RyXMPPContactEntry entry = new RyXMPPContactEntry(cursor.getString(0), cursor.getString(1),
                            RosterPacket.ItemType.values()[cursor.getInt(2)], cursor.getInt(3) == 1,
                            TextUtils.isEmpty(cursor.getString(4)) ? new ArrayList<String>()
                                    : Arrays.asList(TextUtils.split(cursor.getString(4), ",")));
                    entries.put(entry.getJid(), entry);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Converts a server item into an entry: the jid becomes lowercase and bare, a missing type
     * becomes none, pending is true only for a subscription-pending status, and the groups are
     * copied into a new list.
     */
    private static RyXMPPContactEntry toEntry(RosterPacket.Item item) {
        return new RyXMPPContactEntry(XMPPUtils.parseBareAddress(item.getUser()).toLowerCase(), item.getName(),
                item.getItemType() == null ? RosterPacket.ItemType.none : item.getItemType(),
                item.getItemStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING,
                new ArrayList<String>(item.getGroupNames()));
    }

    /**
     * Replaces the row of this jid, then rewrites its dictionary entry. The dictionary content is
     * the name, or the local part of the jid when the name is empty, so "alice@host" without a
     * name is shown as "alice".
     */
    private void store(SQLiteDatabase database, RyXMPPContactEntry entry) {
        ContentValues values = new ContentValues();
        values.put("jid", entry.getJid());
        values.put("name", entry.getName());
        values.put("subscription", entry.type.ordinal());
        values.put("subscription_status", entry.pending ? 1 : 0);
        values.put("groups", TextUtils.join(",", entry.getGroups()));
        database.insertWithOnConflict("roster", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        SQLiteDatabase dictionary = databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.dictionary,
                true);
        RyXMPPDictionary.put(dictionary, RyDictionary.DICTIONARY_TYPE_ROSTER, entry.getJid(),
                TextUtils.isEmpty(entry.getName()) ? XMPPUtils.parseName(entry.getJid()) : entry.getName(),
                entry.getName());
    }

    /**
     * Deletes both the roster row and the dictionary entry of the jid so that search no longer
     * finds it.
     */
    private void delete(SQLiteDatabase database, String jid) {
        database.delete("roster", "jid = ?", new String[] {jid});
        RyXMPPDictionary.remove(databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.dictionary,
                true), RyDictionary.DICTIONARY_TYPE_ROSTER, jid);
    }

    /**
     * Applies one pushed item.
     */
    private void update(RosterPacket.Item item) {
        // The stored roster is loaded first; otherwise a later ensureLoaded() would clear the map
        // and reread it over this change.
        ensureLoaded();
        RyXMPPContactEntry entry = toEntry(item);
        SQLiteDatabase database = databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.other, true);
        RyXMPPContactEntry old;
        synchronized (entries) {
            if (item.getItemType() == RosterPacket.ItemType.remove) {
                old = entries.remove(entry.getJid());
                delete(database, entry.getJid());
            } else {
                old = entries.put(entry.getJid(), entry);
                store(database, entry);
            }
        }
        // A remove posts an event only when the jid was known. A set posts New when the jid was
        // absent and Change otherwise, even if nothing differs.
        if (item.getItemType() == RosterPacket.ItemType.remove) {
            if (old != null) {
                postEvent(new RyEventXMPPContactEntryRemove(connection, old));
            }
        } else if (old == null) {
            postEvent(new RyEventXMPPContactEntryNew(connection, entry));
        } else {
            postEvent(new RyEventXMPPContactEntryChange(connection, entry));
        }
    }

    @Override
    public Collection<RyContactEntry> getEntries() {
        ensureLoaded();
        List<RyContactEntry> list = new ArrayList<RyContactEntry>();
        synchronized (entries) {
            for (RyXMPPContactEntry entry : entries.values()) {
                // Only entries with a subscription of to or both are listed, unless the
                // configuration shows entries before the contact agrees; an entry of type from or
                // none is left out.
                if (entry.isSubscription() || configuration.isShowInRosterBeforeAgree()) {
                    list.add(entry);
                }
            }
        }
        return list;
    }

    @Override
    public RyContactEntry getEntry(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return null;
        }
        ensureLoaded();
        synchronized (entries) {
            // The lookup key is brought to the same form as the map keys, so "Bob@Host/phone"
            // finds "bob@host".
            return entries.get(XMPPUtils.parseBareAddress(jid).toLowerCase());
        }
    }

    @Override
    public List<RyContactGroup> getGroups() {
        // Custom groups keep the order in which their names first appear. An entry in several
        // groups is added to each. Entries without a group go to one group with an empty name,
        // which is appended last and only when it has members.
        Map<String, RyXMPPContactGroup> groups = new LinkedHashMap<String, RyXMPPContactGroup>();
        RyXMPPContactGroup other = new RyXMPPContactGroup("", RyContactGroup.GroupType.other);
        for (RyContactEntry entry : getEntries()) {
            Collection<String> names = entry.getGroups();
            if (names.isEmpty()) {
                other.entries.add(entry);
            }
            for (String name : names) {
                RyXMPPContactGroup group = groups.get(name);
                if (group == null) {
                    group = new RyXMPPContactGroup(name, RyContactGroup.GroupType.custom);
                    groups.put(name, group);
                }
                group.entries.add(entry);
            }
        }
        List<RyContactGroup> list = new ArrayList<RyContactGroup>(groups.values());
        if (!other.entries.isEmpty()) {
            list.add(other);
        }
        return list;
    }

    @Override
    public void fetch() throws RyXMPPException {
        RosterPacket request = new RosterPacket();
        request.setType(IQ.Type.GET);
        Packet reply = getReply(request);
        // A reply that is not a roster changes nothing and posts no result event.
        if (!(reply instanceof RosterPacket)) {
            return;
        }
        ensureLoaded();
        Map<String, RyXMPPContactEntry> fetched = new LinkedHashMap<String, RyXMPPContactEntry>();
        for (RosterPacket.Item item : ((RosterPacket) reply).getRosterItems()) {
            RyXMPPContactEntry entry = toEntry(item);
            fetched.put(entry.getJid(), entry);
        }
        List<Object> events = new ArrayList<Object>();
        SQLiteDatabase database = databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.other, true);
        synchronized (entries) {
            database.beginTransaction();
            try {
                // The values are copied before iterating because entries are removed from the map
                // inside the loop.
                for (RyXMPPContactEntry old : new ArrayList<RyXMPPContactEntry>(entries.values())) {
                    if (!fetched.containsKey(old.getJid())) {
                        entries.remove(old.getJid());
                        delete(database, old.getJid());
                        events.add(new RyEventXMPPContactEntryRemove(connection, old));
                    }
                }
                // Every fetched entry is stored, but events are posted only for new entries or
                // those that differ by sameAs().
                for (RyXMPPContactEntry entry : fetched.values()) {
                    RyXMPPContactEntry old = entries.put(entry.getJid(), entry);
                    store(database, entry);
                    if (old == null) {
                        events.add(new RyEventXMPPContactEntryNew(connection, entry));
                    } else if (!old.sameAs(entry)) {
                        events.add(new RyEventXMPPContactEntryChange(connection, entry));
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        // Events are posted only after the lock is released and the transaction has ended; the
        // result event comes last.
        for (Object event : events) {
            postEvent(event);
        }
        postEvent(new RyEventXMPPContactResult(connection));
    }

    @Override
    public void addRoster(String jid) throws RyXMPPException {
        String bare = XMPPUtils.parseBareAddress(jid);
        RosterPacket set = new RosterPacket();
        set.setType(IQ.Type.SET);
        // The roster item is set and its reply awaited before the subscribe presence goes out, so
        // the contact is already on the roster when asking for its presence.
        set.addRosterItem(new RosterPacket.Item(bare, null));
        getReply(set);
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(bare);
        sendPacket(subscribe);
    }

    @Override
    public void removeRoster(String jid, boolean unsubscribe) throws RyXMPPException {
        String bare = XMPPUtils.parseBareAddress(jid);
        // The roster remove below runs either way; without the flag the unsubscribe goes first, as before.
        if (!unsubscribe) {
            Presence presence = new Presence(Presence.Type.unsubscribe);
            presence.setTo(bare);
            sendPacket(presence);
        }
        RosterPacket set = new RosterPacket();
        set.setType(IQ.Type.SET);
        RosterPacket.Item item = new RosterPacket.Item(bare, null);
        // A remove item asks the server to delete the jid; the local entry is dropped when the
        // resulting push arrives through update().
        item.setItemType(RosterPacket.ItemType.remove);
        set.addRosterItem(item);
        getReply(set);
    }

    static class RyXMPPContactEntry implements RyContactEntry {
        private String jid;
        private String name;
        private RosterPacket.ItemType type;
        private boolean pending;
        private List<String> groups;

        RyXMPPContactEntry(String jid, String name, RosterPacket.ItemType type, boolean pending, List<String> groups) {
            this.jid = jid;
            this.name = name;
            this.type = type;
            this.pending = pending;
            this.groups = groups;
        }

        /**
         * Compares everything but the jid; the groups must also be in the same order to count as
         * equal.
         */
        boolean sameAs(RyXMPPContactEntry other) {
            return TextUtils.equals(name, other.name) && type == other.type && pending == other.pending
                    && groups.equals(other.groups);
        }

        @Override
        public String getJid() {
            return jid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isSubscription() {
            // True when the user receives the contact's presence, that is, a subscription of to or
            // both.
            return type == RosterPacket.ItemType.both || type == RosterPacket.ItemType.to;
        }

        @Override
        public Collection<String> getGroups() {
            // A read-only view, so callers cannot change the entry's groups.
            return Collections.unmodifiableList(groups);
        }
    }

    static class RyXMPPContactGroup implements RyContactGroup {
        private String name;
        private GroupType type;
        /**
         * Filled directly by getGroups(); getEntries() hands out this list itself.
         */
        private List<RyContactEntry> entries = new ArrayList<RyContactEntry>();

        RyXMPPContactGroup(String name, GroupType type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Collection<RyContactEntry> getEntries() {
            return entries;
        }

        @Override
        public GroupType getGroupType() {
            return type;
        }
    }
}
