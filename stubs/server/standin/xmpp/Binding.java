package standin.xmpp;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.StreamErrorCondition;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Resource binding of the XMPP stand-in (the messenger's XMPP server can't be had here). Vysper
 * 0.7 binds a random resource; the app needs the one it asks for: a second login with the same
 * full jid ends the older stream with a conflict stream error, which the app reports as
 * resourceConflict. Vysper keys bound resources by the resource alone, so when another user
 * already holds the same resource text, this user gets it with a suffix (the client takes the jid
 * from the bind result).
 */
final class Binding {

    private Binding() {
    }

    /** Told when the resources of a session go away (logout, lost connection, conflict). */
    interface Listener {
        void unbound(Entity fullJid);
    }

    /** The resource registry with binding of a requested resource. */
    static final class Registry extends ResourceRegistry {

        private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

        /** user/requested resource -> the resource bound for it last */
        private final Map<String, String> requestedResources = new ConcurrentHashMap<String, String>();

        void addListener(Listener listener) {
            listeners.add(listener);
        }

        /**
         * Binds the requested resource (or a random one for null) to the session.
         *
         * @return the resource bound
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        String bind(SessionContext session, String requested) {
            Entity user = session.getInitiatingEntity().getBareJID();
            String key = user.getFullQualifiedName() + "/" + requested;
            if (requested != null && requested.length() > 0) {
                String previous = requestedResources.get(key);
                SessionContext old = previous == null ? null : getSessionContext(previous);
                if (old != null && old != session && user.equals(old.getInitiatingEntity().getBareJID())) {
                    conflict(old);
                }
            }
            synchronized (boundResources) {
                synchronized (entityResources) {
                    synchronized (sessionResources) {
                        String random = bindSession(session);
                        if (requested == null || requested.length() == 0) {
                            return random;
                        }
                        String resource = requested;
                        for (int i = 2; boundResources.containsKey(resource); i++) {
                            resource = requested + "_" + i;
                        }
                        Map raw = boundResources;
                        raw.put(resource, raw.remove(random));
                        rename(entityResources.get(user), random, resource);
                        rename(sessionResources.get(session), random, resource);
                        requestedResources.put(key, resource);
                        return resource;
                    }
                }
            }
        }

        private static void rename(List<String> list, String from, String to) {
            if (list != null) {
                int index = list.indexOf(from);
                if (index >= 0) {
                    list.set(index, to);
                }
            }
        }

        /** Ends an older session of the same full jid with the conflict stream error. */
        private void conflict(final SessionContext old) {
            unbindSession(old);
            // closing waits for the socket, which may not be done on a connection's I/O thread
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    old.getResponseWriter().write(new StanzaBuilder("error", NamespaceURIs.HTTP_ETHERX_JABBER_ORG_STREAMS,
                            "stream").startInnerElement(StreamErrorCondition.CONFLICT.value(),
                            NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_STREAMS).endInnerElement().build());
                    try {
                        // Vysper marks the session closed before MINA has written what is queued
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    old.endSession(SessionContext.SessionTerminationCause.STREAM_ERROR);
                }
            }, "xmpp-standin-conflict");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void unbindSession(SessionContext session) {
            List<Entity> gone = new ArrayList<Entity>();
            if (session != null && session.getInitiatingEntity() != null) {
                for (String resource : getResourcesForSession(session)) {
                    gone.add(new EntityImpl(session.getInitiatingEntity().getBareJID(), resource));
                }
            }
            super.unbindSession(session);
            for (Entity jid : gone) {
                for (Listener listener : listeners) {
                    listener.unbound(jid);
                }
            }
        }
    }

    /** &lt;bind/&gt; in place of Vysper's, which ignores the requested resource. */
    static final class BindHandler extends DefaultIQHandler {

        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_BIND);
        }

        @Override
        protected boolean verifyInnerElement(Stanza stanza) {
            return verifyInnerElementWorker(stanza, "bind");
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext serverRuntimeContext,
                SessionContext sessionContext) {
            XMLElement bind = stanza.getFirstInnerElement();
            String requested = Stanzas.childText(bind, "resource");
            if (requested != null) {
                requested = requested.trim();
            }
            Registry registry = (Registry) serverRuntimeContext.getResourceRegistry();
            String resource = registry.bind(sessionContext, requested);
            Entity entity = new EntityImpl(sessionContext.getInitiatingEntity(), resource);
            return StanzaBuilder.createIQStanza(null, null, IQStanzaType.RESULT, stanza.getID())
                    .startInnerElement("bind", NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_BIND)
                    .startInnerElement("jid", NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_BIND)
                    .addText(entity.getFullQualifiedName()).endInnerElement().endInnerElement().build();
        }
    }
}
