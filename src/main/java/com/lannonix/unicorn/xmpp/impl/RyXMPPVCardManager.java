/*
 * Gives access to a user's standard vCard and to the user's organization vCard. Each is cached in
 * memory per lower-cased bare jid and persisted as raw XML in the system database. The first get
 * for a jid builds the object from the stored XML without any network traffic. load then fetches a
 * fresh copy from the server, swaps it in, writes it to disk and posts an event. The standard
 * vCard can also be edited locally through setAvatar and published with save. Both kinds share one
 * database row per jid, in the columns "normal" and "org".
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyOrgVCard;
import com.lannonix.unicorn.xmpp.interfaces.RyVCard;
import com.lannonix.unicorn.xmpp.interfaces.RyVCardManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.lannonix.unicorn.xmpp.protocol.packet.ElementIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * vCards (XEP-0054 vcard-temp) and organization vCards
 * (&lt;vcard xmlns="urn:xmpp:rooyee:orgvcard:v1" jid="..."/&gt; to the domain). The last loaded
 * XML of both is kept in the vcard table of system.db (columns normal and org).
 */
public class RyXMPPVCardManager extends RyXMPPBaseObject implements RyVCardManager {

    public static final String VCARD_NAMESPACE = "vcard-temp";
    public static final String ORG_VCARD_NAMESPACE = "urn:xmpp:rooyee:orgvcard:v1";

    private RyDatabaseHelper databaseHelper;

    /**
     * Caches that are never cleared here. Once created, the same object is returned for a jid,
     * including one built while no XML was stored.
     */
    private final Map<String, RyXMPPVCard> vCards = new HashMap<String, RyXMPPVCard>();
    private final Map<String, RyXMPPOrgVCard> orgVCards = new HashMap<String, RyXMPPOrgVCard>();

    public RyXMPPVCardManager(RyXMPPConnection connection, RyDatabaseHelper databaseHelper) {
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
    public RyVCard getVCard(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return null;
        }
        String bare = XMPPUtils.parseBareAddress(jid).toLowerCase();
        synchronized (vCards) {
            RyXMPPVCard vCard = vCards.get(bare);
            if (vCard == null) {
                // The first request for a jid reads only the stored copy. Callers that need
                // current data must call load on the returned object.
                vCard = new RyXMPPVCard(bare, XmlElementParser.parse(read(bare, "normal")));
                vCards.put(bare, vCard);
            }
            return vCard;
        }
    }

    @Override
    public RyOrgVCard getOrgVCard(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return null;
        }
        String bare = XMPPUtils.parseBareAddress(jid).toLowerCase();
        synchronized (orgVCards) {
            RyXMPPOrgVCard vCard = orgVCards.get(bare);
            if (vCard == null) {
                vCard = new RyXMPPOrgVCard(bare, XmlElementParser.parse(read(bare, "org")));
                orgVCards.put(bare, vCard);
            }
            return vCard;
        }
    }

    private String read(String jid, String column) {
        // The system database holds one table for all jids rather than a per-user one, so entries
        // are keyed by the bare jid alone.
        SQLiteDatabase database = databaseHelper.getSystemDatabase(false);
        Cursor cursor = database.query("vcard", new String[] {column}, "jid = ?", new String[] {jid}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private void write(String jid, String column, String xml) {
        SQLiteDatabase database = databaseHelper.getSystemDatabase(true);
        ContentValues values = new ContentValues();
        values.put(column, xml);
        // Update first, insert only if no row exists. Writing the "normal" column therefore leaves
        // a stored "org" value in place, and the reverse.
        if (database.update("vcard", values, "jid = ?", new String[] {jid}) == 0) {
            values.put("jid", jid);
            database.insert("vcard", null, values);
        }
    }

    /**
     * A user's vCard.
     */
    class RyXMPPVCard implements RyVCard {
        private String jid;
        private XmlElement element;

        RyXMPPVCard(String jid, XmlElement element) {
            this.jid = jid;
            // With nothing stored, an empty vCard element is used, so the getters return null
            // instead of failing.
            this.element = element != null ? element : new XmlElement("vCard", VCARD_NAMESPACE);
        }

        @Override
        public void load() throws RyXMPPException {
            ElementIQ iq = new ElementIQ(new XmlElement("vCard", VCARD_NAMESPACE), IQ.Type.GET,
                    XMPPUtils.sameJid(jid, connection.getJid(), false) ? null : jid);
            Packet reply = getReply(iq);
            XmlElement loaded = reply instanceof ElementIQ ? ((ElementIQ) reply).getElement() : null;
            if (loaded == null) {
                throw new RyXMPPException("item not found", "item-not-found");
            }
            // The element is swapped under the object's lock, the lock that the synchronized
            // getters use. The disk write and the event follow outside it.
            synchronized (this) {
                element = loaded;
            }
            write(jid, "normal", loaded.toXML());
            postEvent(new RyEventXMPPVCardLoaded(connection, this));
        }

        @Override
        public void save() throws RyXMPPException {
            // The element is captured under the lock, so a concurrent setAvatar cannot change what
            // is sent. The stored XML is taken from that same IQ.
            ElementIQ iq;
            synchronized (this) {
                iq = new ElementIQ(element, IQ.Type.SET, null);
            }
            getReply(iq);
            write(jid, "normal", iq.getChildElementXML());
            postEvent(new RyEventXMPPVCardLoaded(connection, this));
        }

        @Override
        public String getJid() {
            return jid;
        }

        @Override
        public synchronized String getName() {
            // The full name is preferred. When it is empty, the nickname is used.
            String name = element.getChildText("FN");
            if (TextUtils.isEmpty(name)) {
                name = element.getChildText("NICKNAME");
            }
            return name;
        }

        @Override
        public synchronized String getSex() {
            return element.getChildText("SEX");
        }

        @Override
        public synchronized String getEmail() {
            // Returns the first EMAIL entry whose USERID has text. Entries without text are
            // skipped.
            for (XmlElement email : element.getChildren("EMAIL")) {
                String value = email.getChildText("USERID");
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
            return null;
        }

        @Override
        public synchronized String getMobile() {
            // Returns the number of the first TEL entry that has a CELL marker, even if that entry
            // has no NUMBER.
            for (XmlElement tel : element.getChildren("TEL")) {
                if (tel.getChild("CELL") != null) {
                    return tel.getChildText("NUMBER");
                }
            }
            return null;
        }

        @Override
        public synchronized String getPhone(boolean work) {
            for (XmlElement tel : element.getChildren("TEL")) {
                // Mobile entries are excluded here. The first TEL entry with the requested WORK or
                // HOME marker wins.
                if (tel.getChild("CELL") == null && tel.getChild(work ? "WORK" : "HOME") != null) {
                    return tel.getChildText("NUMBER");
                }
            }
            return null;
        }

        @Override
        public synchronized String getField(String name) {
            return element.getChildText(name);
        }

        @Override
        public synchronized String getAddressField(boolean work, String name) {
            // Uses the first ADR entry with the WORK or HOME marker. A missing field in that entry
            // gives null even when a later address has it.
            for (XmlElement adr : element.getChildren("ADR")) {
                if (adr.getChild(work ? "WORK" : "HOME") != null) {
                    return adr.getChildText(name);
                }
            }
            return null;
        }

        @Override
        public synchronized String getOrganization() {
            XmlElement org = element.getChild("ORG");
            return org == null ? null : org.getChildText("ORGNAME");
        }

        @Override
        public synchronized String getOrganizationUnit() {
            XmlElement org = element.getChild("ORG");
            return org == null ? null : org.getChildText("ORGUNIT");
        }

        @Override
        public synchronized byte[] getAvatar() {
            XmlElement photo = element.getChild("PHOTO");
            String binval = photo == null ? null : photo.getChildText("BINVAL");
            if (TextUtils.isEmpty(binval)) {
                return null;
            }
            // Whitespace is stripped before decoding, because a BINVAL value may be wrapped over
            // several lines.
            return StringUtils.decodeBase64(binval.replaceAll("\\s", ""));
        }

        /**
         * Changes only the local copy. The server sees the new avatar only after save().
         */
        @Override
        public synchronized void setAvatar(byte[] avatar) {
            // Rebuilds the element with every child except PHOTO, keeping their order, and appends
            // the new PHOTO at the end. A null avatar just removes the picture.
            XmlElement updated = new XmlElement("vCard", VCARD_NAMESPACE);
            for (XmlElement child : element.getChildren()) {
                if (!"PHOTO".equals(child.getName())) {
                    updated.add(child);
                }
            }
            if (avatar != null) {
                XmlElement photo = updated.add("PHOTO");
                photo.addText("TYPE", "image/jpeg");
                photo.addText("BINVAL", StringUtils.encodeBase64(avatar));
            }
            element = updated;
        }
    }

    /**
     * A user's organization vCard.
     */
    class RyXMPPOrgVCard implements RyOrgVCard {
        private String jid;
        private XmlElement element;

        RyXMPPOrgVCard(String jid, XmlElement element) {
            this.jid = jid;
            // May be null when nothing is stored. field() checks for this.
            this.element = element;
        }

        @Override
        public void load() throws RyXMPPException {
            // The request goes to the server's domain and names the user in a jid attribute, not
            // in the to address.
            ElementIQ iq = new ElementIQ(new XmlElement("vcard", ORG_VCARD_NAMESPACE).attr("jid", jid), IQ.Type.GET,
                    connection.getServiceName());
            Packet reply = getReply(iq);
            XmlElement loaded = reply instanceof ElementIQ ? ((ElementIQ) reply).getElement() : null;
            if (loaded == null) {
                throw new RyXMPPException("item not found", "item-not-found");
            }
            synchronized (this) {
                element = loaded;
            }
            write(jid, "org", loaded.toXML());
            postEvent(new RyEventXMPPVCardOrgLoaded(connection, this));
        }

        @Override
        public String getJid() {
            return jid;
        }

        /**
         * Gives null when no element is loaded or the child is absent. A child that is present
         * always gives a Field, whatever text it holds.
         */
        private synchronized Field field(String name) {
            if (element == null || element.getChild(name) == null) {
                return null;
            }
            return new Field(element.getChildText(name));
        }

        @Override
        public Field getFullpath() {
            return field("fullpath");
        }

        @Override
        public Field getGroup() {
            return field("group");
        }

        @Override
        public Field getNumber() {
            return field("number");
        }

        @Override
        public Field getEmail() {
            return field("email");
        }

        @Override
        public Field getOrganization() {
            return field("organization");
        }
    }
}
