/*
 * Keeps the organization tree of departments and people in the user's organization table and
 * serves lookups from an in-memory tree built from that table. On connect it can compare the
 * server's version with the stored one and update. An update asks for changes since the local
 * version, or for everything (version 0) when forced or when the language changed. It rewrites the
 * table and two dictionary types, records version and language, drops the cached tree and posts a
 * changed event. Reads build the tree lazily for the connected jid, linking rows by parent id and
 * indexing groups by id and users by lowercase jid. A listener on server pushes posts a
 * new-version event when the pushed version is newer.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lannonix.unicorn.logs.RyLog;
import com.lannonix.unicorn.tools.JavaUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyDictionary;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganization;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganizationNode;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganizationNode.NodeType;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.lannonix.unicorn.xmpp.protocol.packet.ElementExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.ElementIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The organization tree (&lt;organization xmlns="urn:xmpp:rooyee:organization:v1"/&gt; to the
 * domain): departments and their people, kept with its version in the organization table of the
 * user's organization.db and in the dictionary (types 10 and 50).
 */
public class RyXMPPOrganization extends RyXMPPBaseObject implements RyOrganization {

    public static final String NAMESPACE = "urn:xmpp:rooyee:organization:v1";

    private static final String KEY_VERSION = "organization_version";
    private static final String KEY_LANGUAGE = "organization_language";

    /**
     * Values of the type column. When the table is read back, any value other than TYPE_USER
     * becomes a group node.
     */
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_USER = 1;

    private RyDatabaseHelper databaseHelper;

    private boolean autoUpdate;

    /**
     * Set under the lock in update but read without it by isUpdating; volatile makes the flag's
     * changes visible across threads.
     */
    private volatile boolean updating;

    /** the tree of the connected user, built from the table on first use */
    private Tree tree;

    /**
     * @param autoUpdate
     *            update after every login when the server has a newer version
     */
    public RyXMPPOrganization(RyXMPPConnection connection, RyPresenceManager presenceManager,
            RyDatabaseHelper databaseHelper, boolean autoUpdate) {
        super(connection);
        this.databaseHelper = databaseHelper;
        this.autoUpdate = autoUpdate;
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
        if (!isReconnected) {
            addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    // A missing or unparsable version attribute gives 0, which is never above the
                    // local version, so no event follows.
                    PacketExtension extension = packet.getExtension("x", NAMESPACE);
                    if (extension instanceof ElementExtension
                            && XMPPUtils.sameJid(packet.getFrom(), connection.getServiceName(), false)) {
                        int version = JavaUtils.parseInt(((ElementExtension) extension).getElement()
                                .getAttribute("version"), 0);
                        if (version > getLocalVersion()) {
                            postEvent(new RyEventXMPPOrganizationNewVersion(connection));
                        }
                    }
                }
            }, new PacketExtensionFilter("x", NAMESPACE));
        }
        // Runs on every connection, reconnects included. A failed check or update is only logged,
        // so connecting still completes.
        if (autoUpdate) {
            try {
                if (check()) {
                    update(false);
                }
            } catch (RyXMPPException e) {
                RyLog.e("organization update failed: %s", e.getMessage());
            }
        }
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
    }

    /**
     * A missing or unparsable stored version gives 0, so any positive server version counts as
     * newer.
     */
    private int getLocalVersion() {
        return JavaUtils.parseInt(RyXMPPConfig.get(databaseHelper, connection.getJid(), KEY_VERSION), 0);
    }

    private XmlElement request(int version) throws RyXMPPException {
        XmlElement organization = new XmlElement("organization", NAMESPACE).attr("version", String.valueOf(version))
                .attr("lang", connection.getLanguage());
        Packet reply = getReply(new ElementIQ(organization, IQ.Type.GET, connection.getServiceName()));
        // Any reply that is not an ElementIQ yields null, which update treats as nothing to do.
        return reply instanceof ElementIQ ? ((ElementIQ) reply).getElement() : null;
    }

    @Override
    public boolean check() throws RyXMPPException {
        // version-only asks for the version without the tree. A missing or unparsable version
        // gives 0, so check returns false.
        XmlElement organization = new XmlElement("organization", NAMESPACE).attr("version-only", "true");
        Packet reply = getReply(new ElementIQ(organization, IQ.Type.GET, connection.getServiceName()));
        XmlElement result = reply instanceof ElementIQ ? ((ElementIQ) reply).getElement() : null;
        int version = result == null ? 0 : JavaUtils.parseInt(result.getAttribute("version"), 0);
        // no event here: the screens check again on RyEventXMPPOrganizationNewVersion (the server's notice)
        return version > getLocalVersion();
    }

    @Override
    public void update(boolean force) throws RyXMPPException {
        // The check and the set happen under one lock, so only one update runs at a time. A
        // concurrent caller returns at once, without waiting and without an error.
        synchronized (this) {
            if (updating) {
                return;
            }
            updating = true;
        }
        try {
            String language = connection.getLanguage();
            // A stored language that is missing counts as "", so the first update after none was
            // stored sees a change unless the current language is also "".
            boolean languageChanged = !language.equals(RyXMPPConfig.get(databaseHelper, connection.getJid(),
                    KEY_LANGUAGE) == null ? "" : RyXMPPConfig.get(databaseHelper, connection.getJid(), KEY_LANGUAGE));
            // Version 0 asks for the full tree. For example, with local version 12, no force and
            // the same language, request(12) is sent; with force, request(0).
            int local = force || languageChanged ? 0 : getLocalVersion();
            XmlElement result = request(local);
            if (result == null) {
                return;
            }
            int version = JavaUtils.parseInt(result.getAttribute("version"), 0);
            // The same version with no children means nothing changed. Any other reply replaces
            // the stored tree wholesale, because store deletes every row before inserting.
            if (version == local && result.getChildren().isEmpty()) {
                return;
            }
            // The version and language are recorded only after store completes. If store throws,
            // the old version stays and the next update asks again.
            store(result);
            RyXMPPConfig.put(databaseHelper, connection.getJid(), KEY_VERSION, String.valueOf(version));
            RyXMPPConfig.put(databaseHelper, connection.getJid(), KEY_LANGUAGE, language);
            // Cleared under the same lock that tree() holds, so the next read rebuilds from the
            // new rows.
            synchronized (this) {
                tree = null;
            }
            postEvent(new RyEventXMPPOrganizationChanged(connection));
        } finally {
            // Reset in finally, so the early returns and any exception also let the next update
            // run.
            updating = false;
        }
    }

    /**
     * Both databases are changed in their own transactions, and each commits only if every row was
     * written. The organization rows and both dictionary types are cleared first, so the stored
     * data always matches the last reply rather than merging with it.
     */
    private void store(XmlElement result) {
        SQLiteDatabase database = databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.organization,
                true);
        SQLiteDatabase dictionary = databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.dictionary,
                true);
        database.beginTransaction();
        dictionary.beginTransaction();
        try {
            database.delete("organization", null, null);
            RyXMPPDictionary.clear(dictionary, RyDictionary.DICTIONARY_TYPE_ORGANIZATION);
            RyXMPPDictionary.clear(dictionary, RyDictionary.DICTIONARY_TYPE_ORGANIZATION_NUMBER);
            for (XmlElement group : result.getChildren("group")) {
                ContentValues values = new ContentValues();
                // Group rows keep the server's parent and id as they are; the weight defaults to 0
                // when missing or unparsable.
                values.put("parent", group.getAttribute("parent"));
                values.put("groupid", group.getAttribute("id"));
                values.put("name", group.getAttribute("name"));
                values.put("type", TYPE_GROUP);
                values.put("weight", JavaUtils.parseInt(group.getAttribute("weight"), 0));
                database.insert("organization", null, values);
            }
            for (XmlElement user : result.getChildren("user")) {
                // Lowercased so that getNodeByJid, which lowercases its key, finds the user.
                String jid = user.getAttribute("jid") == null ? null : user.getAttribute("jid").toLowerCase();
                ContentValues values = new ContentValues();
                // A user's parent and groupid are both its group attribute, and Tree links the
                // user under that group.
                values.put("parent", user.getAttribute("group"));
                values.put("jid", jid);
                values.put("groupid", user.getAttribute("group"));
                values.put("name", user.getAttribute("name"));
                values.put("type", TYPE_USER);
                // Encoded as 1 for "male", 2 for "female" and 0 otherwise. Tree maps these codes
                // back to the same strings, or to null.
                values.put("sex", "male".equals(user.getAttribute("sex")) ? 1 : "female".equals(user.getAttribute("sex"))
                        ? 2 : 0);
                values.put("sip", user.getAttribute("sip"));
                values.put("phone", user.getAttribute("phone"));
                values.put("mobile", user.getAttribute("mobile"));
                values.put("weight", JavaUtils.parseInt(user.getAttribute("weight"), 0));
                values.put("position", user.getAttribute("position"));
                values.put("email", user.getAttribute("email"));
                values.put("number", user.getAttribute("number"));
                database.insert("organization", null, values);
                String name = user.getAttribute("name");
                // When the name is empty, the dictionary's display value falls back to
                // XMPPUtils.parseName of the jid.
                RyXMPPDictionary.put(dictionary, RyDictionary.DICTIONARY_TYPE_ORGANIZATION, jid,
                        TextUtils.isEmpty(name) ? XMPPUtils.parseName(jid) : name, name);
                RyXMPPDictionary.put(dictionary, RyDictionary.DICTIONARY_TYPE_ORGANIZATION_NUMBER, jid,
                        TextUtils.isEmpty(name) ? XMPPUtils.parseName(jid) : name, user.getAttribute("number"),
                        user.getAttribute("mobile"), user.getAttribute("phone"));
            }
            database.setTransactionSuccessful();
            dictionary.setTransactionSuccessful();
        } finally {
            // The transactions are ended in the reverse of their begin order.
            dictionary.endTransaction();
            database.endTransaction();
        }
    }

    /**
     * Rebuilt when no tree is cached or when the connected jid differs from the cached one. After
     * an account switch, reads then come from the other user's table.
     */
    private synchronized Tree tree() {
        String jid = connection.getJid();
        if (tree == null || !TextUtils.equals(tree.jid, jid)) {
            tree = new Tree(jid);
        }
        return tree;
    }

    @Override
    public RyOrganizationNode getRoot() {
        return tree().root;
    }

    @Override
    public Collection<RyOrganizationNode> getNodeByJid(String jid) {
        List<RyOrganizationNode> list = new ArrayList<RyOrganizationNode>();
        if (jid != null) {
            // The key is the bare address in lower case, matching how store writes jids. The
            // result is a new list, empty for a null or unknown jid.
            List<Node> nodes = tree().users.get(XMPPUtils.parseBareAddress(jid).toLowerCase());
            if (nodes != null) {
                list.addAll(nodes);
            }
        }
        return list;
    }

    @Override
    public RyOrganizationNode getGroupNodeByGroupId(String groupId) {
        // Returns null for a null or unknown group id.
        return groupId == null ? null : tree().groups.get(groupId);
    }

    @Override
    public boolean isUpdating() {
        return updating;
    }

    /**
     * The tree read from the organization table.
     */
    private class Tree {
        private String jid;
        private Node root;
        private Map<String, Node> groups = new HashMap<String, Node>();
        private Map<String, List<Node>> users = new HashMap<String, List<Node>>();

        Tree(String jid) {
            this.jid = jid;
            // With no database, root stays null and both maps stay empty, so getRoot returns null
            // and lookups find nothing.
            SQLiteDatabase database = databaseHelper.getUserDatabase(jid, RyDatabaseHelper.Type.organization, false);
            if (database == null) {
                return;
            }
            List<Node> nodes = new ArrayList<Node>();
            // Rows come ordered by weight, then id. Each parent's children list starts in that
            // order, and the first parentless group in it becomes the root.
            Cursor cursor = database.query("organization", new String[] {"parent", "jid", "groupid", "name", "type", "sex",
                    "phone", "mobile", "weight", "position", "email", "number"}, null, null, null, null, "weight, id");
            try {
                while (cursor.moveToNext()) {
                    Node node = new Node();
                    node.parentId = cursor.getString(0);
                    node.jid = cursor.getString(1);
                    node.groupId = cursor.getString(2);
                    node.name = cursor.getString(3);
                    node.type = cursor.getInt(4) == TYPE_USER ? NodeType.user : NodeType.group;
                    int sex = cursor.getInt(5);
                    node.sex = sex == 1 ? "male" : sex == 2 ? "female" : null;
                    node.phone = cursor.getString(6);
                    node.mobile = cursor.getString(7);
                    node.weight = cursor.getInt(8);
                    node.position = cursor.getString(9);
                    node.email = cursor.getString(10);
                    node.number = cursor.getString(11);
                    nodes.add(node);
                    // Groups are indexed in this first pass so the second pass can resolve parents
                    // whatever the row order. A repeated group id keeps the later row.
                    if (node.type == NodeType.group) {
                        groups.put(node.groupId, node);
                    }
                }
            } finally {
                cursor.close();
            }
            for (Node node : nodes) {
                // An empty or unknown parent id leaves the node without a parent. Only the first
                // such group becomes root; later ones, and users without a known group, cannot be
                // reached from root.
                Node parent = TextUtils.isEmpty(node.parentId) ? null : groups.get(node.parentId);
                if (parent != null) {
                    node.parent = parent;
                    parent.children.add(node);
                } else if (node.type == NodeType.group && root == null) {
                    root = node;
                }
                // One jid can sit under several groups, so each jid maps to a list of nodes.
                if (node.type == NodeType.user && node.jid != null) {
                    List<Node> list = users.get(node.jid);
                    if (list == null) {
                        list = new ArrayList<Node>();
                        users.put(node.jid, list);
                    }
                    list.add(node);
                }
            }
        }
    }

    private static class Node implements RyOrganizationNode {
        private String parentId;
        private Node parent;
        private List<Node> children = new ArrayList<Node>();
        private String jid;
        private String groupId;
        private String name;
        private NodeType type;
        private String sex;
        private String phone;
        private String mobile;
        private int weight;
        private String position;
        private String email;
        private String number;

        @Override
        public String getJid() {
            return jid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getGroupId() {
            return groupId;
        }

        @Override
        public RyOrganizationNode getParent() {
            return parent;
        }

        /**
         * Builds a fresh list filtered to groups unless includeUsers is set, then sorts it.
         * Collections.sort is stable, so nodes of equal type and weight keep the table's weight,
         * id order.
         */
        @Override
        public List<RyOrganizationNode> getChildren(boolean includeUsers) {
            List<Node> list = new ArrayList<Node>();
            for (Node child : children) {
                if (includeUsers || child.type == NodeType.group) {
                    list.add(child);
                }
            }
            Collections.sort(list, new Comparator<Node>() {
                @Override
                public int compare(Node lhs, Node rhs) {
                    if (lhs.type != rhs.type) {
                        // departments first
                        return lhs.type == NodeType.group ? -1 : 1;
                    }
                    // Ascending weight. For example, weights 3 and 5 compare as -1, so the node
                    // with weight 3 comes first.
                    return lhs.weight < rhs.weight ? -1 : lhs.weight == rhs.weight ? 0 : 1;
                }
            });
            return new ArrayList<RyOrganizationNode>(list);
        }

        @Override
        public NodeType getType() {
            return type;
        }

        @Override
        public String getPosition() {
            return position;
        }

        @Override
        public String getMobile() {
            return mobile;
        }

        @Override
        public String getPhone() {
            return phone;
        }

        @Override
        public String getEMail() {
            return email;
        }

        @Override
        public String getNumber() {
            return number;
        }

        @Override
        public String getSex() {
            return sex;
        }
    }
}
