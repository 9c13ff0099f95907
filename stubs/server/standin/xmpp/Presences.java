package standin.xmpp;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.core.im.handler.PresenceHandler;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.PresenceStanza;
import org.apache.vysper.xmpp.stanza.PresenceStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.XMPPCoreStanza;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What the XMPP stand-in adds to Vysper's presence handling (the messenger's XMPP server can't be
 * had here): presence probes sent by a client, which Vysper 0.7 refuses (a subscribed user gets
 * the contact's available presences, or one unavailable presence; every user of the domain may
 * probe a colleague, subscribed or not), and subscription requests not
 * yet answered, which Vysper 0.7 forgets: they come again with the user's initial presence. All
 * the rest is Vysper's.
 */
final class Presences extends PresenceHandler {

    /** "to/from": from asked to, to has not answered */
    private final Set<String> pending = new LinkedHashSet<String>();

    @Override
    protected Stanza executeCore(XMPPCoreStanza stanza, ServerRuntimeContext serverRuntimeContext,
            boolean isOutboundStanza, SessionContext sessionContext) {
        if (!isOutboundStanza || sessionContext == null) {
            return super.executeCore(stanza, serverRuntimeContext, isOutboundStanza, sessionContext);
        }
        String type = stanza.getAttributeValue("type");
        Entity from = Stanzas.sender(stanza, sessionContext);
        String user = Stanzas.bare(from);
        String to = Stanzas.bare(stanza.getTo());
        if ("probe".equals(type) && to != null) {
            probe(serverRuntimeContext, sessionContext, from, stanza.getTo().getBareJID());
            return null;
        }
        if ("subscribe".equals(type) && Stanzas.isUser(to) && !approved(serverRuntimeContext, to, user)) {
            synchronized (pending) {
                pending.add(to + "/" + user);
            }
        } else if (("subscribed".equals(type) || "unsubscribed".equals(type)) && to != null) {
            synchronized (pending) {
                pending.remove(user + "/" + to);
            }
        } else if ("unsubscribe".equals(type) && to != null) {
            synchronized (pending) {
                pending.remove(to + "/" + user);
            }
        }
        boolean initial = type == null && to == null && from.getResource() != null
                && !ResourceState.isAvailable(serverRuntimeContext.getResourceRegistry()
                        .getResourceState(from.getResource()));
        Stanza response = super.executeCore(stanza, serverRuntimeContext, isOutboundStanza, sessionContext);
        if (initial) {
            List<String> askers = new ArrayList<String>();
            synchronized (pending) {
                for (String entry : pending) {
                    if (entry.startsWith(user + "/")) {
                        askers.add(entry.substring(user.length() + 1));
                    }
                }
            }
            for (String asker : askers) {
                Stanzas.write(sessionContext, StanzaBuilder.createPresenceStanza(Stanzas.jid(asker), Stanzas.jid(user),
                        null, PresenceStanzaType.SUBSCRIBE, null, null).build());
            }
        }
        return response;
    }

    /** Whether the user already lets the contact see his presence. */
    private static boolean approved(ServerRuntimeContext context, String user, String contact) {
        try {
            RosterManager rosters = (RosterManager) context.getStorageProvider(RosterManager.class);
            RosterItem item = rosters.getContact(Stanzas.jid(user), Stanzas.jid(contact));
            return item != null && item.hasFrom();
        } catch (Exception e) {
            return false;
        }
    }

    private static void probe(ServerRuntimeContext context, SessionContext session, Entity from, Entity contact) {
        // colleagues see each other: the app probes exactly the users it is not subscribed to (ChatActivity)
        boolean subscribed = contact.equals(from.getBareJID()) || Stanzas.isUser(Stanzas.bare(from))
                || approved(context, Stanzas.bare(contact), Stanzas.bare(from));
        boolean sent = false;
        if (subscribed) {
            for (String resource : context.getResourceRegistry().getAvailableResources(contact)) {
                Entity full = new EntityImpl(contact, resource);
                PresenceStanza latest;
                try {
                    latest = context.getPresenceCache().get(full);
                } catch (Exception e) {
                    latest = null;
                }
                if (latest != null) {
                    Stanzas.write(session, Stanzas.readdress(latest, full, from));
                    sent = true;
                }
            }
        }
        if (!sent) {
            Stanzas.write(session, StanzaBuilder.createPresenceStanza(contact, from, null,
                    PresenceStanzaType.UNAVAILABLE, null, null).build());
        }
    }
}
