/*
 * Loads the list of light apps, their configs and passports from the service that the feature
 * manager reports. It keeps the list in the local "application" table and reads it back for the
 * UI. After each connect, refreshApplications replaces the table inside one transaction and keeps
 * the user's own location choice per app id. loadConfigs then fills an in-memory map. Every lookup
 * method goes through query, which turns rows back into application objects.
 * modifyApplicationLocationType writes the user's favourite or discovery choice, which the next
 * refresh preserves.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lannonix.unicorn.logs.RyLog;
import com.lannonix.unicorn.tools.JavaUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyRTPApplication;
import com.lannonix.unicorn.xmpp.interfaces.RyRTPManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.lannonix.unicorn.xmpp.protocol.packet.ElementIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;
import com.lannonix.unicorn.xmpp.protocol.rtp.RtpSdk;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Light applications of the third-party apps service (urn:xmpp:rooyee:rtp:v1): the list, the
 * configs and the passport that replaces {rtp_token} in cloud app urls. The list is kept in the
 * application table of other.db.
 */
public class RyXMPPRTPManager extends RyXMPPBaseObject implements RyRTPManager {

    public static final String NAMESPACE = "urn:xmpp:rooyee:rtp:v1";

    private RyDatabaseHelper databaseHelper;

    /**
     * Config names mapped to values from the last loadConfigs call. They are guarded by
     * synchronizing on the map itself, and only copies are handed out.
     */
    private final Map<String, String> configs = new HashMap<String, String>();

    public RyXMPPRTPManager(RyXMPPConnection connection, RyDatabaseHelper databaseHelper) {
        super(connection);
        this.databaseHelper = databaseHelper;
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
        // Nothing is loaded when the server announced no app service. A failed refresh also skips
        // loadConfigs, because both run in the same try block.
        if (getService() == null) {
            return;
        }
        try {
            refreshApplications();
            loadConfigs();
        } catch (RyXMPPException e) {
            RyLog.e("applications: %s", e.getMessage());
        }
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
    }

    private String getService() {
        RyXMPPFeatureManager featureManager = connection.getObject(RyXMPPFeatureManager.class);
        return featureManager == null ? null : featureManager.getThirdPartyApps();
    }

    /**
     * @return the SDK of the light-app platform, null when no proxy server is known
     */
    public RtpSdk getSdk() {
        // A new SDK object is built on every call from the current proxy server. Nothing is
        // cached.
        RyXMPPFeatureManager featureManager = connection.getObject(RyXMPPFeatureManager.class);
        String proxy = featureManager == null ? null : featureManager.getProxyServer();
        return TextUtils.isEmpty(proxy) ? null : new RtpSdk(proxy);
    }

    /**
     * Sends a GET of query/child in the rtp namespace to the app service. It returns the reply's
     * element, or null when the reply is not an element IQ. It throws when no service is known.
     */
    private XmlElement request(String child) throws RyXMPPException {
        String service = getService();
        if (service == null) {
            throw new RyXMPPException("no application service", "service-unavailable");
        }
        XmlElement query = new XmlElement("query", NAMESPACE);
        query.add(child);
        Packet reply = getReply(new ElementIQ(query, IQ.Type.GET, service));
        return reply instanceof ElementIQ ? ((ElementIQ) reply).getElement() : null;
    }

    private SQLiteDatabase database(boolean writeable) {
        return databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.other, writeable);
    }

    @Override
    public void refreshApplications() throws RyXMPPException {
        XmlElement result = request("applications");
        if (result == null) {
            return;
        }
        // The stored location_type of each app is read before the table is wiped. This way a
        // user's favourite or discovery placement survives the refresh.
        SQLiteDatabase database = database(true);
        Map<String, Integer> locations = new HashMap<String, Integer>();
        Cursor cursor = database.query("application", new String[] {"appid", "location_type"}, null, null, null, null,
                null);
        try {
            while (cursor.moveToNext()) {
                locations.put(cursor.getString(0), cursor.getInt(1));
            }
        } finally {
            cursor.close();
        }
        // The delete and all inserts share one transaction. If an insert throws, for example on an
        // unknown loadtype, the commit is never marked and the old list stays whole.
        database.beginTransaction();
        try {
            database.delete("application", null, null);
            for (XmlElement application : result.getChildren("application")) {
                String id = application.getAttribute("id");
                ContentValues values = new ContentValues();
                values.put("appid", id);
                values.put("title", application.getAttribute("title"));
                values.put("image", application.getAttribute("image"));
                values.put("url", application.getAttribute("url"));
                values.put("tags", application.getAttribute("tags"));
                // The enum is stored by ordinal and read back with values()[ordinal], so
                // reordering RyRTPApplication.LoadType would change the meaning of stored rows. A
                // missing attribute defaults to on_click.
                values.put("loadtype", RyRTPApplication.LoadType.valueOf(application.getAttribute("loadtype") == null
                        ? "on_click" : application.getAttribute("loadtype")).ordinal());
                values.put("type", "true".equals(application.getAttribute("cloud")) ? 1 : 0);
                values.put("downloadurl", application.getAttribute("downloadurl"));
                // The package and the extra text are packed into one column, separated by a
                // newline. A package "com.x" with no extra gives "com.x\n". A missing package
                // gives the text "null", which query turns back into null.
                values.put("extra", application.getAttribute("package") + "\n"
                        + (application.getAttribute("extra") == null ? "" : application.getAttribute("extra")));
                Integer location = locations.get(id);
                // The precedence is: the location kept from before, then the server's location
                // attribute, then MORE_APPLICATION_TYPE when the attribute is absent or not a
                // number.
                values.put("location_type", location != null ? location
                        : JavaUtils.parseInt(application.getAttribute("location"), MORE_APPLICATION_TYPE));
                values.put("badge", application.getAttribute("badge"));
                database.insert("application", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Both events are posted only after the transaction has ended, so listeners read the new
        // list.
        postEvent(new RyEventApplicationLoader(connection));
        postEvent(new RyEventApplicationListChange(connection));
    }

    private void loadConfigs() throws RyXMPPException {
        XmlElement result = request("configs");
        synchronized (configs) {
            // The map is cleared even when the reply has no element, so the configs become empty.
            // The loaded event is posted in both cases.
            configs.clear();
            if (result != null) {
                for (XmlElement config : result.getChildren("config")) {
                    configs.put(config.getAttribute("name"), config.getAttribute("value"));
                }
            }
        }
        postEvent(new RyEventRTPConfigsLoaded(connection));
    }

    private List<RyRTPApplication> query(String selection, String[] args) {
        List<RyRTPApplication> list = new ArrayList<RyRTPApplication>();
        SQLiteDatabase database = database(false);
        // With no user database there is an empty list, not null.
        if (database == null) {
            return list;
        }
        Cursor cursor = database.query("application", new String[] {"appid", "title", "image", "url", "tags",
                "loadtype", "type", "downloadurl", "extra", "location_type", "badge"}, selection, args, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                RyXMPPRTPApplication application = new RyXMPPRTPApplication(connection, this, cursor.getString(0),
                        cursor.getInt(6) == 1);
                application.setTitle(cursor.getString(1));
                application.setImage(cursor.getString(2) == null ? "" : cursor.getString(2));
                application.setUrl(cursor.getString(3) == null ? "" : cursor.getString(3));
                application.setTags(cursor.getString(4));
                application.setLoadType(RyRTPApplication.LoadType.values()[cursor.getInt(5)]);
                application.setDownloadUrl(cursor.getString(7));
                String extra = cursor.getString(8);
                // Splits at the first newline only. A value without a newline leaves both the
                // package name and the extra string unset.
                int newline = extra == null ? -1 : extra.indexOf('\n');
                if (newline >= 0) {
                    String packageName = extra.substring(0, newline);
                    application.setPackageName("null".equals(packageName) ? null : packageName);
                    application.setExtraStr(extra.substring(newline + 1));
                }
                int location = cursor.getInt(9);
                // A favourite is flagged as favourite only and not as discovery. Its stored value
                // is the single FAVORITE_APPLICATION_TYPE.
                application.setIsFavoriteApp(location == FAVORITE_APPLICATION_TYPE);
                application.setIsDiscoveryApp(location == DISCOVERY_APPLICATION_TYPE);
                if (cursor.getString(10) != null) {
                    application.setAppBadge(cursor.getString(10));
                }
                list.add(application);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    @Override
    public RyRTPApplication getApplication(String applicationId) {
        List<RyRTPApplication> list = query("appid = ?", new String[] {applicationId});
        // Only the first row matching the app id is used.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Collection<RyRTPApplication> getApplications() {
        return query(null, null);
    }

    @Override
    public Collection<RyRTPApplication> getDiscoveryApplications() {
        // The discovery list also contains the favourites, since both location values are
        // selected.
        return query("location_type in (?, ?)",
                new String[] {String.valueOf(DISCOVERY_APPLICATION_TYPE), String.valueOf(FAVORITE_APPLICATION_TYPE)});
    }

    @Override
    public Collection<RyRTPApplication> getMoreApplications() {
        return query("location_type = ?", new String[] {String.valueOf(MORE_APPLICATION_TYPE)});
    }

    @Override
    public Collection<RyRTPApplication> getFavoriteApplications() {
        return query("location_type = ?", new String[] {String.valueOf(FAVORITE_APPLICATION_TYPE)});
    }

    @Override
    public Collection<RyRTPApplication> searchApplications(String strSearch, String tags) {
        List<String> args = new ArrayList<String>();
        StringBuilder selection = new StringBuilder("title like ?");
        // The search text is matched anywhere in the title. A null or empty text matches every
        // title, so only the optional tags filter narrows the result.
        args.add("%" + (strSearch == null ? "" : strSearch) + "%");
        if (!TextUtils.isEmpty(tags)) {
            selection.append(" and tags like ?");
            args.add("%" + tags + "%");
        }
        return query(selection.toString(), args.toArray(new String[args.size()]));
    }

    @Override
    public Map<String, String> getConfigs() {
        synchronized (configs) {
            // A copy is returned under the lock, so callers can keep or change it freely.
            return new HashMap<String, String>(configs);
        }
    }

    @Override
    public boolean isSdkConnected() {
        // Needs both a known proxy server and a live connection.
        return getSdk() != null && connection.isConnected();
    }

    @Override
    public String getPassport() throws RyXMPPException {
        // The passport is fetched fresh on every call. A reply without a passport child gives
        // item-not-found instead of null.
        XmlElement result = request("passport");
        String passport = result == null ? null : result.getChildText("passport");
        if (passport == null) {
            throw new RyXMPPException("no passport", "item-not-found");
        }
        return passport;
    }

    @Override
    public void modifyApplicationLocationType(RyRTPApplication application) {
        // Favourite takes precedence over discovery. An app that is neither goes back to the
        // "more" list.
        int location = application.isFavoriteApp() ? FAVORITE_APPLICATION_TYPE
                : application.isDiscoveryApp() ? DISCOVERY_APPLICATION_TYPE : MORE_APPLICATION_TYPE;
        ContentValues values = new ContentValues();
        values.put("location_type", location);
        SQLiteDatabase database = database(true);
        // Without a writable database nothing is stored and no change event is posted.
        if (database != null) {
            database.update("application", values, "appid = ?", new String[] {application.getId()});
            postEvent(new RyEventApplicationListChange(connection));
        }
    }
}
