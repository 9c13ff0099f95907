package standin.xmpp;

import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLFragment;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;
import org.apache.vysper.xmpp.stanza.StanzaErrorType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import standin.Users;

/**
 * Helpers of the XMPP stand-in (the messenger's XMPP server can't be had here): reading and
 * building elements, time stamps, IQ errors, and handing stanzas of the stand-in's services
 * straight to a user's sessions (in order), or to the offline store when the user is away.
 */
final class Stanzas {

    static final String DELAY = "urn:xmpp:delay";
    static final String DATA_FORM = "jabber:x:data";
    static final String RSM = "http://jabber.org/protocol/rsm";

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    private static volatile ServerRuntimeContext context;

    private static volatile Offline offline;

    private Stanzas() {
    }

    static void init(ServerRuntimeContext serverContext, Offline offlineStore) {
        context = serverContext;
        offline = offlineStore;
    }

    static ServerRuntimeContext context() {
        return context;
    }

    /** A new id for a stanza or an object of the stand-in. */
    static String nextId() {
        return Long.toString(IDS.incrementAndGet(), 36);
    }

    static Entity jid(String text) {
        return text == null || text.length() == 0 ? null : EntityImpl.parseUnchecked(text);
    }

    /** The bare jid, lower-case (the app compares jids case-insensitively). */
    static String bare(Entity entity) {
        return entity == null ? null : entity.getBareJID().getFullQualifiedName().toLowerCase();
    }

    static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).toLowerCase();
    }

    /** Whether the jid names a user of {@link Users}. */
    static boolean isUser(String bareJid) {
        if (bareJid == null || !bareJid.endsWith("@" + Users.DOMAIN)) {
            return false;
        }
        return Users.get(bareJid.substring(0, bareJid.indexOf('@'))) != null;
    }

    static String userName(String bareJid) {
        int at = bareJid.indexOf('@');
        return at < 0 ? bareJid : bareJid.substring(0, at);
    }

    /** The sender of a stanza: its from, or the session's full jid. */
    static Entity sender(Stanza stanza, SessionContext session) {
        if (stanza.getFrom() != null) {
            return stanza.getFrom();
        }
        String resource = session.getServerRuntimeContext().getResourceRegistry().getUniqueResourceForSession(session);
        return new EntityImpl(session.getInitiatingEntity(), resource);
    }

    static XMLElement child(XMLElement element, String name) {
        if (element == null) {
            return null;
        }
        for (XMLElement child : element.getInnerElements()) {
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    static XMLElement child(XMLElement element, String name, String namespace) {
        if (element == null) {
            return null;
        }
        for (XMLElement child : element.getInnerElements()) {
            if (child.getName().equals(name) && namespace.equals(child.getNamespaceURI())) {
                return child;
            }
        }
        return null;
    }

    static List<XMLElement> children(XMLElement element, String name) {
        List<XMLElement> list = new ArrayList<XMLElement>();
        if (element != null) {
            for (XMLElement child : element.getInnerElements()) {
                if (child.getName().equals(name)) {
                    list.add(child);
                }
            }
        }
        return list;
    }

    /** The text content of an element, "" when it has none. */
    static String text(XMLElement element) {
        StringBuilder text = new StringBuilder();
        if (element != null) {
            for (XMLFragment fragment : element.getInnerFragments()) {
                if (fragment instanceof XMLText) {
                    text.append(((XMLText) fragment).getText());
                }
            }
        }
        return text.toString();
    }

    /** The text of the named child, null when there is no such child. */
    static String childText(XMLElement element, String name) {
        XMLElement child = child(element, name);
        return child == null ? null : text(child);
    }

    /** The fields of a data form: var to its first value (null when it has none). */
    static java.util.Map<String, String> formFields(XMLElement form) {
        java.util.Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
        for (XMLElement field : children(form, "field")) {
            String var = field.getAttributeValue("var");
            if (var != null) {
                fields.put(var, childText(field, "value"));
            }
        }
        return fields;
    }

    static String stamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Reads the first 19 characters of a UTC stamp; -1 when it does not parse. */
    static long parseStamp(String text) {
        if (text == null || text.length() < 19) {
            return -1;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text.substring(0, 19)).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    static Stanza error(IQStanza iq, StanzaErrorCondition condition) {
        StanzaErrorType type = condition == StanzaErrorCondition.BAD_REQUEST
                || condition == StanzaErrorCondition.NOT_ACCEPTABLE ? StanzaErrorType.MODIFY
                : condition == StanzaErrorCondition.FORBIDDEN || condition == StanzaErrorCondition.REGISTRATION_REQUIRED
                        ? StanzaErrorType.AUTH : StanzaErrorType.CANCEL;
        return ServerErrorResponses.getStanzaError(condition, iq, type, null, null, null);
    }

    /** A copy of a stanza with other from and to (null leaves the attribute as it is). */
    static Stanza readdress(Stanza stanza, Entity from, Entity to) {
        return StanzaBuilder.createForward(stanza, from, to).build();
    }

    /** A copy of a stanza with one more child element. */
    static Stanza withChild(Stanza stanza, XMLElement child) {
        StanzaBuilder builder = StanzaBuilder.createClone(stanza, true, new ArrayList<Attribute>());
        builder.addPreparedElement(child);
        return builder.build();
    }

    /** XEP-0203 delay, stamped to the millisecond (messages of one second keep their order). */
    static XMLElement delay(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new XMLElement(DELAY, "delay", null, new Attribute[] {new Attribute("from", Users.DOMAIN),
                new Attribute("stamp", format.format(new Date(millis)))}, new XMLFragment[0]);
    }

    /**
     * Hands a stanza to the sessions of its receiver: the full jid's session, or every session of
     * a bare jid (or of a full jid that is not connected, for messages). A message nobody receives
     * goes to the offline store. The stanza's own to attribute is not changed.
     *
     * @return whether a session took it
     */
    static boolean deliver(Entity to, Stanza stanza) {
        return deliver(to, stanza, true);
    }

    /** As {@link #deliver(Entity, Stanza)}, but nothing goes to the offline store. */
    static boolean deliverOnline(Entity to, Stanza stanza) {
        return deliver(to, stanza, false);
    }

    private static boolean deliver(Entity to, Stanza stanza, boolean keep) {
        List<SessionContext> sessions = sessions(to);
        boolean message = "message".equals(stanza.getName());
        if (sessions.isEmpty() && message && to.isResourceSet()) {
            sessions = sessions(to.getBareJID());
        }
        boolean delivered = false;
        for (SessionContext session : sessions) {
            if (session.getState() == SessionState.AUTHENTICATED) {
                session.getResponseWriter().write(stanza);
                delivered = true;
            }
        }
        if (!delivered && keep && message && isUser(bare(to))) {
            offline.store(bare(to), stanza);
        }
        return delivered;
    }

    /** Hands a stanza to one session (the answers to a request, before the request's result). */
    static void write(SessionContext session, Stanza stanza) {
        session.getResponseWriter().write(stanza);
    }

    static List<SessionContext> sessions(Entity to) {
        ServerRuntimeContext ctx = context;
        if (ctx == null || to == null) {
            return new ArrayList<SessionContext>();
        }
        return ctx.getResourceRegistry().getSessions(to);
    }

    /** Whether the user has a session now. */
    static boolean online(String bareJid) {
        return !sessions(jid(bareJid)).isEmpty();
    }

    /**
     * An IQ handler for one child element and namespace, answering gets and sets in one method.
     * It is registered with the server, so it runs in the requesting session, whatever the to.
     */
    abstract static class IqHandler extends DefaultIQHandler {
        private final String element;
        private final String namespace;

        IqHandler(String element, String namespace) {
            this.element = element;
            this.namespace = namespace;
        }

        @Override
        protected boolean verifyNamespace(Stanza stanza) {
            return verifyInnerNamespace(stanza, namespace);
        }

        @Override
        protected boolean verifyInnerElement(Stanza stanza) {
            return verifyInnerElementWorker(stanza, element);
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext serverRuntimeContext,
                SessionContext sessionContext) {
            return answer(stanza, sender(stanza, sessionContext), false, sessionContext);
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext serverRuntimeContext,
                SessionContext sessionContext) {
            return answer(stanza, sender(stanza, sessionContext), true, sessionContext);
        }

        /** Builds a reply from/to that swaps the request's to and the sender. */
        static StanzaBuilder reply(IQStanza iq, Entity from) {
            return StanzaBuilder.createIQStanza(iq.getTo(), from, IQStanzaType.RESULT, iq.getID());
        }

        /**
         * @param from
         *            the sender's full jid
         * @param set
         *            whether it is a set (else a get)
         * @return the reply (result or error)
         */
        abstract Stanza answer(IQStanza iq, Entity from, boolean set, SessionContext session);
    }
}
