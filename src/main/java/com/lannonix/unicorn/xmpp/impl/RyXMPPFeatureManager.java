/*
 * Keeps a map of discovered service addresses and server features, filled from the database at
 * construction and replaced after each successful connection by a fresh discovery run.
 * afterConnected runs discover, which queries the domain and each listed item, builds a new map,
 * swaps it into values under its lock and writes it back through save; only then is ready set and
 * a feature-loaded event posted. The getters read the shared map under the same lock, so until
 * discovery finishes they answer from the values saved at the previous login. afterDisconnected
 * clears ready but keeps the values.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lannonix.unicorn.logs.RyLog;
import com.lannonix.unicorn.xmpp.interfaces.RyFeatureManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.lannonix.unicorn.xmpp.protocol.packet.ElementIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the server's services by XEP-0030: disco#info of the domain (server features and the
 * proxy-server field of its extended info form), then disco#items of the domain and disco#info of
 * each item. The values are kept in the config table of system.db, so they are known before the
 * next login completes.
 */
public class RyXMPPFeatureManager extends RyXMPPBaseObject implements RyFeatureManager {

    public static final String DISCO_INFO = "http://jabber.org/protocol/disco#info";
    public static final String DISCO_ITEMS = "http://jabber.org/protocol/disco#items";

    public static final String FEATURE_DISCUSSION = "urn:xmpp:rooyee:discussion:v1";
    public static final String FEATURE_OFFLINE_FILE = "urn:xmpp:rooyee:offlinefile:v1";
    public static final String FEATURE_COWORKERS = "urn:xmpp:rooyee:coworkers:v1";
    public static final String FEATURE_MESSAGE_CENTER = "urn:xmpp:rooyee:messagecenter:v1";
    public static final String FEATURE_THIRD_PARTY_APPS = "urn:xmpp:rooyee:rtp:v1";
    public static final String FEATURE_ORGANIZATION = "urn:xmpp:rooyee:organization:v1";
    public static final String FEATURE_ORGANIZATION_VCARD = "urn:xmpp:rooyee:orgvcard:v1";
    public static final String FEATURE_MESSAGE_ROAMING = "urn:xmpp:rooyee:roaming:v1";
    public static final String FEATURE_MESSAGE_STATE = "urn:xmpp:receipts";
    public static final String FEATURE_MUC = "http://jabber.org/protocol/muc";

    private static final String SERVER_INFO_FORM = "urn:xmpp:rooyee:serverinfo";

    /**
     * Prefix of the config keys: load strips it and save adds it back, so the row key
     * feature_groupchat holds the map entry groupchat.
     */
    private static final String KEY_PREFIX = "feature_";
    private static final String GROUP_CHAT = "groupchat";
    private static final String DISCUSSION = "discussion";
    private static final String OFFLINE_FILE = "offlinefile";
    private static final String COWORKERS = "coworkers";
    private static final String MESSAGE_CENTER = "messagecenter";
    private static final String THIRD_PARTY_APPS = "rtp";
    private static final String PROXY_SERVER = "proxyserver";
    /**
     * Map key of the space-separated list of the domain's own feature vars, which serverSupports
     * searches.
     */
    private static final String SERVER_FEATURES = "server";

    /**
     * Shared between the connection callbacks and callers of the getters; every access in this
     * class goes through synchronized(values).
     */
    private final Map<String, String> values = new HashMap<String, String>();

    /**
     * Set only after a full discovery succeeds and cleared on disconnect; volatile so isReady on
     * another thread sees the change.
     */
    private volatile boolean ready;

    public RyXMPPFeatureManager(RyXMPPConnection connection) {
        super(connection);
        load();
    }

    /**
     * Reads the values found at the last login.
     */
    private void load() {
        SQLiteDatabase database = connection.getDatabaseHelper().getSystemDatabase(false);
        Cursor cursor = database.query("config", new String[] {"key", "value"}, "key like ?",
                new String[] {KEY_PREFIX + "%"}, null, null, null);
        synchronized (values) {
            while (cursor.moveToNext()) {
                // A row feature_proxyserver becomes the map key proxyserver; entries are added to
                // whatever the map already holds.
                values.put(cursor.getString(0).substring(KEY_PREFIX.length()), cursor.getString(1));
            }
        }
        cursor.close();
    }

    private void save() {
        SQLiteDatabase database = connection.getDatabaseHelper().getSystemDatabase(true);
        database.beginTransaction();
        try {
            // All feature rows are deleted and rewritten inside one transaction; if an insert
            // throws, endTransaction without setTransactionSuccessful rolls back and the previous
            // rows stay.
            database.delete("config", "key like ?", new String[] {KEY_PREFIX + "%"});
            synchronized (values) {
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("key", KEY_PREFIX + entry.getKey());
                    contentValues.put("value", entry.getValue());
                    database.insert("config", null, contentValues);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
        try {
            discover();
            // ready and the event come after discover, so listeners find the new values already in
            // the map and in the database.
            ready = true;
            postEvent(new RyEventFeatureLoaded(connection));
        } catch (RyXMPPException e) {
            // On failure ready stays false and no event is posted; the values from the previous
            // login remain in use.
            RyLog.e("service discovery failed: %s", e.getMessage());
        }
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
        ready = false;
    }

    private XmlElement discoInfo(String jid) throws RyXMPPException {
        Packet reply = getReply(new ElementIQ(new XmlElement("query", DISCO_INFO), IQ.Type.GET, jid));
        // Any reply other than an ElementIQ yields null, which discover treats as no information.
        return reply instanceof ElementIQ ? ((ElementIQ) reply).getElement() : null;
    }

    private void discover() throws RyXMPPException {
        String domain = connection.getServiceName();
        Map<String, String> found = new HashMap<String, String>();

        XmlElement info = discoInfo(domain);
        if (info != null) {
            // Each var is followed by a space, so vars a and b give "a b "; serverSupports relies
            // on that trailing space.
            StringBuilder features = new StringBuilder();
            for (XmlElement feature : info.getChildren("feature")) {
                features.append(feature.getAttribute("var")).append(' ');
            }
            found.put(SERVER_FEATURES, features.toString());
            // Only data forms whose FORM_TYPE is the server info form and that carry a
            // proxy-server field set the proxy address.
            for (XmlElement form : info.getChildren("x")) {
                if (!RyXMPPGroupChatManager.DATA_FORM.equals(form.getNamespace())) {
                    continue;
                }
                Map<String, String> fields = RyXMPPGroupChatManager.readForm(form);
                if (SERVER_INFO_FORM.equals(fields.get("FORM_TYPE")) && fields.get("proxy-server") != null) {
                    found.put(PROXY_SERVER, fields.get("proxy-server"));
                }
            }
        }

        Packet reply = getReply(new ElementIQ(new XmlElement("query", DISCO_ITEMS), IQ.Type.GET, domain));
        XmlElement items = reply instanceof ElementIQ ? ((ElementIQ) reply).getElement() : null;
        if (items != null) {
            for (XmlElement item : items.getChildren("item")) {
                String jid = item.getAttribute("jid");
                XmlElement itemInfo;
                try {
                    itemInfo = discoInfo(jid);
                } catch (RyXMPPException e) {
                    // A failing item is logged and skipped, so one unreachable service does not
                    // stop discovery of the rest.
                    RyLog.w("disco#info %s failed: %s", jid, e.getMessage());
                    continue;
                }
                if (itemInfo == null) {
                    continue;
                }
                // A conference/text identity sets the group chat service even when an earlier item
                // was chosen by its MUC feature, because it overwrites the entry.
                for (XmlElement identity : itemInfo.getChildren("identity")) {
                    if ("conference".equals(identity.getAttribute("category"))
                            && "text".equals(identity.getAttribute("type"))) {
                        found.put(GROUP_CHAT, jid);
                    }
                }
                for (XmlElement feature : itemInfo.getChildren("feature")) {
                    String var = feature.getAttribute("var");
                    if (FEATURE_DISCUSSION.equals(var)) {
                        found.put(DISCUSSION, jid);
                    } else if (FEATURE_OFFLINE_FILE.equals(var)) {
                        found.put(OFFLINE_FILE, jid);
                    } else if (FEATURE_COWORKERS.equals(var)) {
                        found.put(COWORKERS, jid);
                    } else if (FEATURE_MESSAGE_CENTER.equals(var)) {
                        found.put(MESSAGE_CENTER, jid);
                    } else if (FEATURE_THIRD_PARTY_APPS.equals(var)) {
                        found.put(THIRD_PARTY_APPS, jid);
                    } else if (FEATURE_MUC.equals(var) && !found.containsKey(GROUP_CHAT)) {
                        found.put(GROUP_CHAT, jid);
                    }
                }
            }
        }
        synchronized (values) {
            // The old proxy address is read before the clear and restored if this run found none,
            // so an address from an earlier login or from setProxyServer survives a server that
            // omits the field; every other entry is replaced.
            String proxy = values.get(PROXY_SERVER);
            values.clear();
            values.putAll(found);
            if (!found.containsKey(PROXY_SERVER) && proxy != null) {
                values.put(PROXY_SERVER, proxy);
            }
        }
        // save runs outside this lock and takes it again while copying the entries.
        save();
    }

    private String get(String key) {
        synchronized (values) {
            return values.get(key);
        }
    }

    private boolean serverSupports(String feature) {
        String features = get(SERVER_FEATURES);
        // The appended space makes the match end at a var boundary: urn:xmpp:receipts matches
        // "urn:xmpp:receipts " but not "urn:xmpp:receipts:v2 ". With no feature list stored yet
        // the answer is false.
        return features != null && features.contains(feature + " ");
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public String getMessageCenter() {
        return get(MESSAGE_CENTER);
    }

    @Override
    public String getCoWorkersServer() {
        return get(COWORKERS);
    }

    @Override
    public String getProxyServer() {
        return get(PROXY_SERVER);
    }

    @Override
    public void setProxyServer(String url) {
        synchronized (values) {
            // The manual value goes into the map and the database, and discover keeps it when the
            // server reports no proxy address.
            values.put(PROXY_SERVER, url);
        }
        save();
    }

    @Override
    public String getOfflineFile() {
        return get(OFFLINE_FILE);
    }

    @Override
    public String getGroupChat() {
        return get(GROUP_CHAT);
    }

    @Override
    public String getDiscussion() {
        return get(DISCUSSION);
    }

    @Override
    public String getThirdPartyApps() {
        return get(THIRD_PARTY_APPS);
    }

    @Override
    public boolean supportOrganization() {
        return serverSupports(FEATURE_ORGANIZATION);
    }

    @Override
    public boolean supportOrganizationVCard() {
        return serverSupports(FEATURE_ORGANIZATION_VCARD);
    }

    @Override
    public boolean supportMessageCenter() {
        // Unlike the other support checks, this depends on a discovered message center item, not
        // on the domain's feature list.
        return getMessageCenter() != null;
    }

    @Override
    public boolean supportMessageRoaming() {
        return serverSupports(FEATURE_MESSAGE_ROAMING);
    }

    @Override
    public boolean supportMessageState() {
        return serverSupports(FEATURE_MESSAGE_STATE);
    }
}
