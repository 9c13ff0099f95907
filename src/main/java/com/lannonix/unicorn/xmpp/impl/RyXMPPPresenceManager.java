/*
 * Tracks the presences that other entities announce to this connection and announces the user's
 * own presence. Incoming available and unavailable stanzas pass through handlePresence, which
 * updates a two-level map keyed by lower-cased bare jid and then by resource. It then posts a
 * presence event. getPresence, isOnline and getResources read that map under the same lock. The
 * user's own mode and status are not kept in the map: they are read from the per-user config
 * store, both when they are sent after every login and when getPresence is asked about the user's
 * own bare jid. changePresence writes them there first and then sends them.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.text.TextUtils;

import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyPresence;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.lannonix.unicorn.xmpp.protocol.packet.ElementExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Presence (RFC 6121): keeps the available presences of every full jid, sends the own presence
 * (mode and signature, kept in the user's config table) after login. Own presences carry
 * &lt;state xmlns="urn:xmpp:rooyee:message-state:v1"/&gt; to tell that this client sends and reads
 * message receipts.
 */
public class RyXMPPPresenceManager extends RyXMPPBaseObject implements RyPresenceManager {

    /**
     * Marks a presence as coming from a client that handles message receipts. handlePresence
     * stores its presence as the messageState flag, and sendPresence adds it to every own
     * presence.
     */
    public static final String STATE_NAMESPACE = "urn:xmpp:rooyee:message-state:v1";

    /**
     * Config keys under the current user's jid. The mode is stored as the enum constant name, for
     * example "away", and the status as free text.
     */
    private static final String KEY_MODE = "presence_mode";
    private static final String KEY_STATUS = "presence_status";

    private RyDatabaseHelper databaseHelper;

    /**
     * Only filterDiscussOwner is read here. It decides whether presences that carry a discussion
     * extension are dropped.
     */
    private PresenceConfiguration configuration;

    /** bare jid -> resource -> presence */
    private final Map<String, Map<String, RyXMPPPresence>> presences = new HashMap<String, Map<String, RyXMPPPresence>>();

    public RyXMPPPresenceManager(RyXMPPConnection connection, RyDatabaseHelper databaseHelper,
            PresenceConfiguration configuration) {
        super(connection);
        this.databaseHelper = databaseHelper;
        this.configuration = configuration;
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
        // The listener is added on the first connect only, so a reconnect does not register a
        // second one that would handle every presence twice.
        if (!isReconnected) {
            PacketFilter filter = new PacketTypeFilter(Presence.class);
            addPacketListener(new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    handlePresence((Presence) packet);
                }
            }, filter);
        }
    }

    @Override
    protected void afterAllConnected(boolean isReconnected) {
        try {
            sendPresence();
        } catch (RyXMPPException e) {
            // the connection went down again; the next login sends it
        }
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
        Collection<String> jids;
        // The jids are copied and the map is cleared under the lock, but the events are posted
        // afterwards, so no listener runs while the lock is held. Each formerly known bare jid
        // gets one event, so the UI can show that contact as offline.
        synchronized (presences) {
            jids = new ArrayList<String>(presences.keySet());
            presences.clear();
        }
        for (String jid : jids) {
            postEvent(new RyEventXMPPPresence(connection, jid));
        }
    }

    private void handlePresence(Presence presence) {
        // Subscription, probe and error presences never change the online state and are ignored.
        if (presence.getType() != Presence.Type.available && presence.getType() != Presence.Type.unavailable) {
            return;
        }
        String from = presence.getFrom();
        if (TextUtils.isEmpty(from)) {
            return;
        }
        // When the configuration asks for it, presences that carry the discussion namespace's x
        // element are skipped entirely. They are neither stored nor announced.
        if (configuration.filterDiscussOwner()
                && presence.getExtension("x", RyXMPPDiscussionManager.NAMESPACE) != null) {
            return;
        }
        // Only the bare part is lower-cased, and the resource keeps its case. For example
        // "Alice@Host/Phone" is filed under "alice@host" -> "Phone".
        String bare = XMPPUtils.parseBareAddress(from).toLowerCase();
        String resource = XMPPUtils.parseResource(from);
        synchronized (presences) {
            Map<String, RyXMPPPresence> resources = presences.get(bare);
            if (presence.getType() == Presence.Type.available) {
                if (resources == null) {
                    resources = new HashMap<String, RyXMPPPresence>();
                    presences.put(bare, resources);
                }
                // A newer available presence from the same resource replaces the older one. The
                // priority is kept so that a bare-jid lookup can choose between resources.
                resources.put(resource, new RyXMPPPresence(toMode(presence.getMode()), presence.getStatus(),
                        presence.getPriority(), presence.getExtension("state", STATE_NAMESPACE) != null));
            } else if (resources != null) {
                // An unavailable presence removes only its own resource. The bare entry goes once
                // the last resource is gone, so an absent key always means offline.
                resources.remove(resource);
                if (resources.isEmpty()) {
                    presences.remove(bare);
                }
            }
        }
        // The event is posted with the full from address, also for an unavailable presence from a
        // jid that was never stored.
        postEvent(new RyEventXMPPPresence(connection, from));
    }

    private static RyPresence.Mode toMode(Presence.Mode mode) {
        // A presence without a show element is plain available. Otherwise the constant is looked
        // up by name, so RyPresence.Mode needs a constant for each Smack mode name that arrives.
        return mode == null ? RyPresence.Mode.available : RyPresence.Mode.valueOf(mode.name());
    }

    private String getConfig(String key) {
        return RyXMPPConfig.get(databaseHelper, connection.getJid(), key);
    }

    /**
     * A stored mode of null or "available" leaves out the show element. Any other stored name must
     * match a constant of Smack's Presence.Mode.
     */
    private void sendPresence() throws RyXMPPException {
        Presence presence = new Presence(Presence.Type.available);
        String mode = getConfig(KEY_MODE);
        if (mode != null && !RyPresence.Mode.available.name().equals(mode)) {
            presence.setMode(Presence.Mode.valueOf(mode));
        }
        String status = getConfig(KEY_STATUS);
        if (!TextUtils.isEmpty(status)) {
            presence.setStatus(status);
        }
        // The state extension is always attached, so contacts learn that this client handles
        // message receipts.
        presence.addExtension(new ElementExtension(new XmlElement("state", STATE_NAMESPACE)));
        sendPacket(presence);
    }

    @Override
    public RyPresence getPresence(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return null;
        }
        // The user's own bare jid is answered from the stored config rather than from the map,
        // with priority 0 and receipts supported. A full own jid falls through to the map like any
        // other.
        if (XMPPUtils.sameJid(jid, connection.getJid(), false) && TextUtils.isEmpty(XMPPUtils.parseResource(jid))) {
            // While disconnected the user counts as offline, so isOnline is false.
            if (!connection.isConnected()) {
                return null;
            }
            String mode = getConfig(KEY_MODE);
            return new RyXMPPPresence(mode == null ? RyPresence.Mode.available : RyPresence.Mode.valueOf(mode),
                    getConfig(KEY_STATUS), 0, true);
        }
        String resource = XMPPUtils.parseResource(jid);
        synchronized (presences) {
            Map<String, RyXMPPPresence> resources = presences.get(XMPPUtils.parseBareAddress(jid).toLowerCase());
            if (resources == null) {
                return null;
            }
            // With a resource given, only that resource counts. A missing resource yields null,
            // even if other resources are online.
            if (!TextUtils.isEmpty(resource)) {
                return resources.get(resource);
            }
            // Without a resource, the highest priority wins. With phone at 5 and desktop at 1,
            // phone is returned. On equal priorities the first one in the HashMap's iteration
            // order is kept, which has no defined order.
            RyXMPPPresence best = null;
            for (RyXMPPPresence presence : resources.values()) {
                if (best == null || presence.priority > best.priority) {
                    best = presence;
                }
            }
            return best;
        }
    }

    @Override
    public boolean isOnline(String jid) {
        return getPresence(jid) != null;
    }

    @Override
    public Collection<String> getResources(String jid) {
        synchronized (presences) {
            Map<String, RyXMPPPresence> resources = presences.get(XMPPUtils.parseBareAddress(jid).toLowerCase());
            // A copy is returned so that the caller can iterate without holding the lock. An
            // unknown jid gives an empty list, not null.
            return resources == null ? new ArrayList<String>() : new ArrayList<String>(resources.keySet());
        }
    }

    @Override
    public void changePresence(RyPresence.Mode mode, String status) throws RyXMPPException {
        if (mode != null) {
            RyXMPPConfig.put(databaseHelper, connection.getJid(), KEY_MODE, mode.name());
        }
        if (status != null) {
            RyXMPPConfig.put(databaseHelper, connection.getJid(), KEY_STATUS, status);
        }
        sendPresence();
        // The event carries the own full jid, so listeners of the user's own presence refresh the
        // same way as for a contact.
        postEvent(new RyEventXMPPPresence(connection, connection.getFullJid()));
    }

    @Override
    public void probePresence(String jid) throws RyXMPPException {
        // Smack 3.2.1 has no probe type, so the stanza is written here
        final String to = XMPPUtils.parseBareAddress(jid);
        sendPacket(new Packet() {
            @Override
            public String toXML() {
                return "<presence type=\"probe\" to=\"" + StringUtils.escapeForXML(to) + "\" id=\""
                        + getPacketID() + "\"/>";
            }
        });
    }

    /**
     * The plain priority field is read directly by getPresence to pick the best resource. It has
     * no getter in this class.
     */
    static class RyXMPPPresence implements RyPresence {
        private Mode mode;
        private String status;
        private int priority;
        /**
         * True when the presence carried the message-state extension.
         */
        private boolean messageState;

        RyXMPPPresence(Mode mode, String status, int priority, boolean messageState) {
            this.mode = mode;
            this.status = status;
            this.priority = priority;
            this.messageState = messageState;
        }

        @Override
        public Mode getMode() {
            return mode;
        }

        @Override
        public String getStatus() {
            return status;
        }

        @Override
        public boolean supportMessageState() {
            return messageState;
        }
    }
}
