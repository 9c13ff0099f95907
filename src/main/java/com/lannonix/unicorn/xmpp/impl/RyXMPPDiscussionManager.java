/*
 * Tracks the discussions the user belongs to in a map keyed by lowercase discussion jid, loaded
 * lazily per account from the discussion table. Each change is written to that table and to the
 * dictionary before events are posted. Notices reach the user as messages carrying an x element in
 * the discussion namespace and are applied by handleNotice(). On each connect every discussion is
 * first marked offline, then refresh() reconciles the list with the service that the feature
 * manager reports. Members are kept in memory only and are filled by create(), login() and
 * notices. The map, loadedJid and loaded are shared under the lock on the discussions map.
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
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.lannonix.unicorn.xmpp.protocol.packet.ElementExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.ElementIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Discussions: light groups of the discussion service (urn:xmpp:rooyee:discussion:v1). Members
 * need not be online; the service stores and forwards group messages like chat messages. The
 * user's discussions are kept in the discussion table of other.db; members live in memory and are
 * fetched by login().
 */
public class RyXMPPDiscussionManager extends RyXMPPBaseObject implements RyDiscussionManager {

    public static final String NAMESPACE = "urn:xmpp:rooyee:discussion:v1";

    private RyDatabaseHelper databaseHelper;

    private final Map<String, RyXMPPDiscussion> discussions = new LinkedHashMap<String, RyXMPPDiscussion>();

    /**
     * Jid of the account whose discussions are in the map; ensureLoaded() reloads the map when the
     * connection's jid differs from it.
     */
    private String loadedJid;

    /**
     * Reset on each reload so that the first refresh() for an account posts a loaded event and
     * later ones post a changed event.
     */
    private boolean loaded;

    public RyXMPPDiscussionManager(RyXMPPConnection connection, RyDatabaseHelper databaseHelper) {
        super(connection);
        this.databaseHelper = databaseHelper;
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
        // Discussions count as offline until login() or create() runs again in this session.
        for (RyXMPPDiscussion discussion : list()) {
            discussion.online = false;
        }
        if (!isReconnected) {
            // Registered only on the first connect, so reconnects do not add duplicate listeners.
            addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    PacketExtension extension = packet.getExtension("x", NAMESPACE);
                    if (packet instanceof Message && extension instanceof ElementExtension) {
                        // The bare, lowercase sender of the notice is the discussion jid.
                        handleNotice(XMPPUtils.parseBareAddress(packet.getFrom()).toLowerCase(),
                                ((ElementExtension) extension).getElement());
                    }
                }
            }, new PacketExtensionFilter("x", NAMESPACE));
        }
        RyXMPPFeatureManager featureManager = connection.getObject(RyXMPPFeatureManager.class);
        if (featureManager != null && featureManager.getDiscussion() != null) {
            try {
                refresh(featureManager.getDiscussion());
            } catch (RyXMPPException e) {
                RyLog.e("discussion refresh failed: %s", e.getMessage());
            }
        }
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
        for (RyXMPPDiscussion discussion : list()) {
            discussion.online = false;
        }
    }

    private void handleNotice(String jid, XmlElement x) {
        // An added notice creates or updates the discussion and ends handling. Every other notice
        // applies only to a discussion that is already known.
        XmlElement added = x.getChild("added");
        if (added != null) {
            add(jid, added.getAttribute("subject"));
            return;
        }
        RyXMPPDiscussion discussion = (RyXMPPDiscussion) getDiscussion(jid);
        if (discussion == null) {
            return;
        }
        XmlElement joined = x.getChild("joined");
        if (joined != null && joined.getAttribute("jid") != null) {
            discussion.addMember(joined.getAttribute("jid"));
        }
        // Both quit and removed are checked. When the leaving member is the user, the discussion
        // is dropped and handling stops; otherwise the member is removed and a quit event is
        // posted.
        for (String name : new String[] {"quit", "removed"}) {
            XmlElement left = x.getChild(name);
            if (left != null && left.getAttribute("jid") != null) {
                String member = left.getAttribute("jid");
                if (XMPPUtils.sameJid(member, connection.getJid(), false)) {
                    remove(jid);
                    return;
                }
                discussion.removeMember(member);
                postEvent(new RyMessageManager.RyEventDiscussMemberQuit(connection, jid, member));
            }
        }
        XmlElement subject = x.getChild("subject");
        if (subject != null) {
            discussion.setSubject(subject.getText());
        }
        // Destroyed is checked last, so a subject in the same notice is stored before the
        // discussion is removed.
        if (x.getChild("destroyed") != null) {
            remove(jid);
        }
    }

    private void ensureLoaded() {
        String jid = connection.getJid();
        synchronized (discussions) {
            if (jid == null || jid.equals(loadedJid)) {
                return;
            }
            discussions.clear();
            loadedJid = jid;
            loaded = false;
            SQLiteDatabase database = databaseHelper.getUserDatabase(jid, RyDatabaseHelper.Type.other, false);
            // Keys come from the stored jid as written by add(), whose callers pass lowercase
            // jids.
            Cursor cursor = database.query("discussion", new String[] {"jid", "subject"}, null, null, null, null, "id");
            try {
                while (cursor.moveToNext()) {
                    discussions.put(cursor.getString(0), new RyXMPPDiscussion(cursor.getString(0), cursor.getString(1)));
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Returns a copy, so callers can iterate it while add() or remove() change the map.
     */
    private List<RyXMPPDiscussion> list() {
        ensureLoaded();
        synchronized (discussions) {
            return new ArrayList<RyXMPPDiscussion>(discussions.values());
        }
    }

    private void store(RyXMPPDiscussion discussion) {
        ContentValues values = new ContentValues();
        values.put("jid", discussion.jid);
        values.put("subject", discussion.subject);
        databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.other, true)
                .insertWithOnConflict("discussion", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The dictionary content is getSubject(), which falls back to the jid's local part; the
        // subject itself, when set, is also indexed as search text.
        RyXMPPDictionary.put(databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.dictionary, true),
                RyDictionary.DICTIONARY_TYPE_DISCUSSION, discussion.jid, discussion.getSubject(), discussion.subject);
    }

    /**
     * Returns the existing discussion or a new one. A null subject keeps the current one. The row
     * is rewritten on every call, but events are posted only when the discussion is new.
     */
    private RyXMPPDiscussion add(String jid, String subject) {
        ensureLoaded();
        RyXMPPDiscussion discussion;
        boolean added = false;
        synchronized (discussions) {
            discussion = discussions.get(jid);
            if (discussion == null) {
                discussion = new RyXMPPDiscussion(jid, subject);
                discussions.put(jid, discussion);
                added = true;
            } else if (subject != null) {
                discussion.subject = subject;
            }
        }
        store(discussion);
        if (added) {
            postEvent(new RyEventXMPPDiscussionAdd(connection, jid));
            postEvent(new RyEventXMPPDiscussionManagerChanged(connection));
        }
        return discussion;
    }

    private void remove(String jid) {
        ensureLoaded();
        RyXMPPDiscussion removed;
        synchronized (discussions) {
            removed = discussions.remove(jid);
        }
        // The table row and dictionary entry are deleted even when the jid was not in memory;
        // events are posted only when it was.
        databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.other, true).delete("discussion",
                "jid = ?", new String[] {jid});
        RyXMPPDictionary.remove(databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.dictionary,
                true), RyDictionary.DICTIONARY_TYPE_DISCUSSION, jid);
        if (removed != null) {
            postEvent(new RyEventXMPPDiscussionRemove(connection, jid));
            postEvent(new RyEventXMPPDiscussionManagerChanged(connection));
        }
    }

    /**
     * Wraps the child in a query element of the discussion namespace and sends it as an IQ to the
     * given jid. Returns the reply's element, or null when the reply is not an ElementIQ.
     */
    private XmlElement request(String to, IQ.Type type, XmlElement child) throws RyXMPPException {
        XmlElement query = new XmlElement("query", NAMESPACE);
        query.add(child);
        Packet reply = getReply(new ElementIQ(query, type, to));
        return reply instanceof ElementIQ ? ((ElementIQ) reply).getElement() : null;
    }

    @Override
    public String create(String service, String subject, String[] jids) throws RyXMPPException {
        if (TextUtils.isEmpty(service)) {
            throw new RyXMPPException("no discussion service", "service-unavailable");
        }
        XmlElement create = new XmlElement("create").attr("subject", subject);
        for (String jid : jids) {
            create.add("member").attr("jid", XMPPUtils.parseBareAddress(jid));
        }
        XmlElement result = request(service, IQ.Type.SET, create);
        XmlElement created = result == null ? null : result.getChild("discussion");
        // Without a discussion element carrying a jid in the reply, the discussion is not known,
        // so creation fails.
        if (created == null || created.getAttribute("jid") == null) {
            throw new RyXMPPException("no discussion created", "undefined-condition");
        }
        String jid = created.getAttribute("jid").toLowerCase();
        // The subject from the reply wins; the requested one is used only when the reply has none.
        RyXMPPDiscussion discussion = add(jid, created.getAttribute("subject") != null ? created.getAttribute("subject")
                : subject);
        // Members from the reply come first, then the user and every invitee; addMember() skips
        // jids already in the list.
        discussion.setMembers(created);
        discussion.addMember(connection.getJid());
        for (String member : jids) {
            discussion.addMember(member);
        }
        discussion.online = true;
        return jid;
    }

    @Override
    public RyDiscussion getDiscussion(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return null;
        }
        ensureLoaded();
        synchronized (discussions) {
            return discussions.get(XMPPUtils.parseBareAddress(jid).toLowerCase());
        }
    }

    @Override
    public Collection<RyDiscussion> getDiscussions() {
        return new ArrayList<RyDiscussion>(list());
    }

    @Override
    public void refresh(String service) throws RyXMPPException {
        if (TextUtils.isEmpty(service)) {
            return;
        }
        XmlElement result = request(service, IQ.Type.GET, new XmlElement("list"));
        Map<String, String> found = new LinkedHashMap<String, String>();
        if (result != null) {
            for (XmlElement discussion : result.getChildren("discussion")) {
                if (discussion.getAttribute("jid") != null) {
                    found.put(discussion.getAttribute("jid").toLowerCase(), discussion.getAttribute("subject"));
                }
            }
        }
        // Stored discussions missing from the service's list are removed before the listed ones
        // are added or updated. A null reply leaves the list empty, so every stored discussion is
        // removed.
        for (RyXMPPDiscussion discussion : list()) {
            if (!found.containsKey(discussion.jid)) {
                remove(discussion.jid);
            }
        }
        for (Map.Entry<String, String> entry : found.entrySet()) {
            add(entry.getKey(), entry.getValue());
        }
        if (!loaded) {
            loaded = true;
            postEvent(new RyEventXMPPDiscussionManagerLoaded(connection));
        } else {
            postEvent(new RyEventXMPPDiscussionManagerChanged(connection));
        }
    }

    @Override
    public void removeMember(String jid, String member) throws RyXMPPException {
        // The kick is sent before the local member list changes.
        request(XMPPUtils.parseBareAddress(jid), IQ.Type.SET,
                new XmlElement("kick").attr("jid", XMPPUtils.parseBareAddress(member)));
        RyXMPPDiscussion discussion = (RyXMPPDiscussion) getDiscussion(jid);
        if (discussion != null) {
            discussion.removeMember(member);
        }
    }

    /**
     * A discussion the user belongs to.
     */
    class RyXMPPDiscussion implements RyDiscussion {
        private String jid;
        private volatile String subject;
        private final List<String> members = new ArrayList<String>();
        private volatile boolean online;

        RyXMPPDiscussion(String jid, String subject) {
            this.jid = jid;
            this.subject = subject;
        }

        /**
         * Replaces all members with the bare, lowercase jids of the member children; children
         * without a jid are skipped.
         */
        void setMembers(XmlElement discussion) {
            synchronized (members) {
                members.clear();
                for (XmlElement member : discussion.getChildren("member")) {
                    if (member.getAttribute("jid") != null) {
                        members.add(XMPPUtils.parseBareAddress(member.getAttribute("jid")).toLowerCase());
                    }
                }
            }
        }

        void addMember(String jid) {
            String bare = XMPPUtils.parseBareAddress(jid).toLowerCase();
            synchronized (members) {
                if (!members.contains(bare)) {
                    members.add(bare);
                }
            }
        }

        void removeMember(String jid) {
            synchronized (members) {
                members.remove(XMPPUtils.parseBareAddress(jid).toLowerCase());
            }
        }

        /**
         * Used both for notices and for local changes: the subject is stored, indexed and
         * announced in one step.
         */
        void setSubject(String subject) {
            this.subject = subject;
            store(this);
            postEvent(new RyEventXMPPDiscussionSubjectChanged(connection, jid, subject));
        }

        @Override
        public String getJid() {
            return jid;
        }

        @Override
        public String getSubject() {
            return TextUtils.isEmpty(subject) ? XMPPUtils.parseName(jid) : subject;
        }

        @Override
        public Collection<String> getMembers() {
            synchronized (members) {
                return new ArrayList<String>(members);
            }
        }

        @Override
        public void invite(String... jids) throws RyXMPPException {
            XmlElement invite = new XmlElement("invite");
            for (String member : jids) {
                invite.add("member").attr("jid", XMPPUtils.parseBareAddress(member));
            }
            // Members are added locally only after the invite request returns.
            request(jid, IQ.Type.SET, invite);
            for (String member : jids) {
                addMember(member);
            }
        }

        @Override
        public void quit() throws RyXMPPException {
            // The quit request goes first; the local entry, row and dictionary entry are dropped
            // afterwards.
            request(jid, IQ.Type.SET, new XmlElement("quit"));
            online = false;
            remove(jid);
        }

        @Override
        public void login() throws RyXMPPException {
            XmlElement result = request(jid, IQ.Type.GET, new XmlElement("members"));
            XmlElement discussion = result == null ? null : result.getChild("discussion");
            if (discussion != null) {
                setMembers(discussion);
                String newSubject = discussion.getAttribute("subject");
                // setSubject() runs only when the subject really changed, which avoids a needless
                // write and event.
                if (newSubject != null && !newSubject.equals(subject)) {
                    setSubject(newSubject);
                }
            }
            // Online is set even when the reply has no discussion element, in which case members
            // and subject stay as they were.
            online = true;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public void changeSubject(String subject) throws RyXMPPException {
            // The new subject is applied locally only after the request returns.
            request(jid, IQ.Type.SET, new XmlElement("subject").setText(subject));
            setSubject(subject);
        }
    }
}
