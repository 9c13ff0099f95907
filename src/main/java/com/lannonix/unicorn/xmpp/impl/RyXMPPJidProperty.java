/*
 * Answers display questions about a jid (name, position, phone, mobile, SIP, group, email and
 * kind) by combining live sources with a cached row in the property table. The kind is decided by
 * the jid's domain. getNickName picks a source for each kind, while the other getters try the
 * organization node before the cached row. In this class the cache is filled only from loaded
 * vCards, through EventBus handlers registered in the constructor. Those handlers, together with
 * the ones for roster, room, discussion and organization changes, post RyEventPropertyChange with
 * flags for what changed.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyContactEntry;
import com.lannonix.unicorn.xmpp.interfaces.RyContactManager;
import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyFeatureManager;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganization;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganizationNode;
import com.lannonix.unicorn.xmpp.interfaces.RyVCard;
import com.lannonix.unicorn.xmpp.interfaces.RyVCardManager;

import java.util.Arrays;
import java.util.Collection;

import de.greenrobot.event.EventBus;

/**
 * Display properties of a jid, from the group chat, discussion, roster, organization and vCard
 * in that order. The last known values of a contact (and the name the server gave for a room the
 * user is not in) are kept in the property table of system.db; a changed vCard, roster name or
 * organization posts {@link RyEventPropertyChange}.
 */
public class RyXMPPJidProperty extends RyXMPPBaseObject implements RyJidProperty {

    private Configuration configuration;
    private RyDatabaseHelper databaseHelper;
    private RyVCardManager vCardManager;
    private RyContactManager contactManager;
    private RyDiscussionManager discussionManager;
    private RyGroupChatManager groupChatManager;
    private RyOrganization organization;
    private RyFeatureManager featureManager;

    public RyXMPPJidProperty(Configuration configuration, RyXMPPConnection connection, RyDatabaseHelper databaseHelper,
            RyVCardManager vCardManager, RyContactManager contactManager, RyDiscussionManager discussionManager,
            RyGroupChatManager groupChatManager, RyOrganization organization, RyFeatureManager featureManager) {
        super(connection);
        this.configuration = configuration;
        this.databaseHelper = databaseHelper;
        this.vCardManager = vCardManager;
        this.contactManager = contactManager;
        this.discussionManager = discussionManager;
        this.groupChatManager = groupChatManager;
        this.organization = organization;
        this.featureManager = featureManager;
        // Registering with the default EventBus makes the public onEvent methods subscribers.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
    }

    /**
     * Builds a cached row from the vCard and compares it with the old one field by field. The
     * flags follow the order name, image, phone, position, group, email, and the phone flag is set
     * when either the phone or the mobile changed. A first row reports everything as changed.
     */
    public void onEvent(RyVCard.RyEventXMPPVCardLoaded event) {
        RyVCard vCard = event.getVCard();
        byte[] avatar = vCard.getAvatar();
        Row row = new Row();
        row.name = vCard.getName();
        // Stores a fingerprint instead of the image: the byte length and Arrays.hashCode joined by
        // a colon, so a 1024-byte avatar with hash h becomes 1024:h. A change in either part marks
        // the image as changed.
        row.image = avatar == null ? null : avatar.length + ":" + Arrays.hashCode(avatar);
        row.phone = vCard.getPhone(true);
        row.mobile = vCard.getMobile();
        row.position = vCard.getField("TITLE");
        row.group = vCard.getOrganizationUnit();
        row.email = vCard.getEmail();
        // The old row must be read before write overwrites it.
        Row old = read(vCard.getJid());
        write(vCard.getJid(), row);
        if (old == null) {
            postEvent(new RyEventPropertyChange(connection, vCard.getJid(), true, true, true, true, true, true));
        } else {
            postEvent(new RyEventPropertyChange(connection, vCard.getJid(), !TextUtils.equals(old.name, row.name),
                    !TextUtils.equals(old.image, row.image),
                    !TextUtils.equals(old.phone, row.phone) || !TextUtils.equals(old.mobile, row.mobile),
                    !TextUtils.equals(old.position, row.position), !TextUtils.equals(old.group, row.group),
                    !TextUtils.equals(old.email, row.email)));
        }
    }

    public void onEvent(RyContactManager.RyEventXMPPContactEntryChange event) {
        // Only the name flag is set, and the jid is taken from the event as given, without
        // normalizing.
        postEvent(new RyEventPropertyChange(connection, event.getJid(), true, false, false, false, false, false));
    }

    public void onEvent(RyGroupChat.RyEventXMPPGroupChatConfigChanged event) {
        postEvent(new RyEventPropertyChange(connection, event.getGroupChat().getJid(), true, false, false, false, false,
                false));
    }

    public void onEvent(RyDiscussion.RyEventXMPPDiscussionSubjectChanged event) {
        postEvent(new RyEventPropertyChange(connection, event.getJid(), true, false, false, false, false, false));
    }

    public void onEvent(RyOrganization.RyEventXMPPOrganizationChanged event) {
        // Reported for the user's own jid, with every flag except image, and only once the
        // organization has a root.
        RyOrganizationNode root = organization.getRoot();
        if (root != null) {
            postEvent(new RyEventPropertyChange(connection, connection.getJid(), true, false, true, true, true, true));
        }
    }

    /**
     * One cached property row. image holds the fingerprint from the vCard handler, and group maps
     * to the jid_group column.
     */
    private static class Row {
        String name;
        String image;
        String phone;
        String mobile;
        String position;
        String group;
        String email;
    }

    /**
     * Returns null when the jid has no row. The match is exact, so callers pass the bare,
     * lower-cased jid.
     */
    private Row read(String jid) {
        SQLiteDatabase database = databaseHelper.getSystemDatabase(false);
        Cursor cursor = database.query("property", new String[] {"name", "image", "phone", "mobile", "position",
                "jid_group", "email"}, "jid = ?", new String[] {jid}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Row row = new Row();
            row.name = cursor.getString(0);
            row.image = cursor.getString(1);
            row.phone = cursor.getString(2);
            row.mobile = cursor.getString(3);
            row.position = cursor.getString(4);
            row.group = cursor.getString(5);
            row.email = cursor.getString(6);
            return row;
        } finally {
            cursor.close();
        }
    }

    private void write(String jid, Row row) {
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("name", row.name);
        // Rows written here are always typed as contact.
        values.put("type", Type.contact.ordinal());
        values.put("image", row.image);
        values.put("phone", row.phone);
        values.put("mobile", row.mobile);
        values.put("position", row.position);
        values.put("jid_group", row.group);
        values.put("email", row.email);
        SQLiteDatabase database = databaseHelper.getSystemDatabase(true);
        // Updates first and inserts only when no row matched, so columns this class does not
        // write, such as sip, survive a refresh.
        if (database.update("property", values, "jid = ?", new String[] {jid}) == 0) {
            database.insertWithOnConflict("property", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private RyOrganizationNode orgNode(String jid) {
        Collection<RyOrganizationNode> nodes = organization.getNodeByJid(jid);
        // A jid can appear under several organization nodes; the first one the collection yields
        // is used.
        return nodes.isEmpty() ? null : nodes.iterator().next();
    }

    /**
     * Empty strings are skipped like nulls, so a blank roster name falls through to the next
     * source. Returns null when all values are empty.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String getNickName(String jid) {
        // A null or empty jid is returned unchanged.
        if (TextUtils.isEmpty(jid)) {
            return jid;
        }
        String bare = XMPPUtils.parseBareAddress(jid).toLowerCase();
        switch (getType(bare)) {
            case groupchat: {
                RyGroupChat groupChat = groupChatManager.getGroupChat(bare);
                Row row = groupChat == null ? read(bare) : null;
                // Uses the room name of a joined group chat, else a cached name, else the local
                // part. The cache is read only when the room is not known.
                return groupChat != null ? groupChat.getName() : row != null && !TextUtils.isEmpty(row.name) ? row.name
                        : XMPPUtils.parseName(bare);
            }
            case discuss: {
                RyDiscussion discussion = discussionManager.getDiscussion(bare);
                String subject = discussion == null ? null : discussion.getSubject();
                // A discussion that is not found, or has no subject, shows the configured default
                // name.
                return TextUtils.isEmpty(subject) ? configuration.getDefaultDiscussName() : subject;
            }
            default: {
                RyContactEntry entry = contactManager == null ? null : contactManager.getEntry(bare);
                // The order is roster name, organization name (only when that preference is on),
                // cached vCard name, and then the local part of the bare jid.
                RyOrganizationNode node = configuration.isPreferenceShowOrgName() ? orgNode(bare) : null;
                Row row = read(bare);
                String name = firstNonEmpty(entry == null ? null : entry.getName(), node == null ? null : node.getName(),
                        row == null ? null : row.name);
                return name == null ? XMPPUtils.parseName(bare) : name;
            }
        }
    }

    @Override
    public String getPosition(String jid) {
        RyOrganizationNode node = orgNode(jid);
        Row row = read(XMPPUtils.parseBareAddress(jid).toLowerCase());
        // The organization value wins over the vCard cache. The node lookup uses the jid as
        // passed, while the cache lookup uses the bare, lower-cased form.
        return firstNonEmpty(node == null ? null : node.getPosition(), row == null ? null : row.position);
    }

    @Override
    public String getMobile(String jid) {
        RyOrganizationNode node = orgNode(jid);
        Row row = read(XMPPUtils.parseBareAddress(jid).toLowerCase());
        return firstNonEmpty(node == null ? null : node.getMobile(), row == null ? null : row.mobile);
    }

    @Override
    public String getPhone(String jid) {
        RyOrganizationNode node = orgNode(jid);
        Row row = read(XMPPUtils.parseBareAddress(jid).toLowerCase());
        return firstNonEmpty(node == null ? null : node.getPhone(), row == null ? null : row.phone);
    }

    @Override
    public String getSip(String jid) {
        // SIP comes only from the cached row; the vCard handler here does not fill it.
        SQLiteDatabase database = databaseHelper.getSystemDatabase(false);
        Cursor cursor = database.query("property", new String[] {"sip"}, "jid = ?",
                new String[] {XMPPUtils.parseBareAddress(jid).toLowerCase()}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public String getGroup(String jid) {
        RyOrganizationNode node = orgNode(jid);
        RyOrganizationNode parent = node == null ? null : node.getParent();
        Row row = read(XMPPUtils.parseBareAddress(jid).toLowerCase());
        // The group is the name of the parent of the jid's organization node, falling back to the
        // cached organization unit.
        return firstNonEmpty(parent == null ? null : parent.getName(), row == null ? null : row.group);
    }

    @Override
    public String getEmail(String jid) {
        RyOrganizationNode node = orgNode(jid);
        Row row = read(XMPPUtils.parseBareAddress(jid).toLowerCase());
        return firstNonEmpty(node == null ? null : node.getEMail(), row == null ? null : row.email);
    }

    @Override
    public Type getType(String jid) {
        // The domain is compared case-insensitively with the group chat, discussion and message
        // center services, in that order. A jid with no domain, or with a domain matching none of
        // them, is a contact.
        String server = XMPPUtils.parseServer(jid);
        if (server != null) {
            if (server.equalsIgnoreCase(featureManager.getGroupChat() == null ? "" : featureManager.getGroupChat())) {
                return Type.groupchat;
            }
            if (server.equalsIgnoreCase(featureManager.getDiscussion() == null ? "" : featureManager.getDiscussion())) {
                return Type.discuss;
            }
            if (server.equalsIgnoreCase(featureManager.getMessageCenter() == null ? ""
                    : featureManager.getMessageCenter())) {
                return Type.customerService;
            }
        }
        return Type.contact;
    }
}
