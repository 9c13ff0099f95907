package standin.xmpp;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.MessageHandler;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;
import org.apache.vysper.xmpp.stanza.StanzaErrorType;
import org.apache.vysper.xmpp.stanza.XMPPCoreStanza;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Users;

/**
 * Message roaming (urn:xmpp:rooyee:roaming:v1) of the XMPP stand-in (the messenger's XMPP server
 * can't be had here): a server-side archive of every routed message with a body. One-to-one
 * messages are kept under both users (conversation = the peer), room and discussion messages
 * under the room or discussion (visible to its members). A search sends one result message per
 * hit, newest first, wrapping the original stanza in an XEP-0297 forwarded element, and then the
 * IQ result with the XEP-0059 set of the page.
 */
final class Archive extends DefaultModule {

    static final String NAMESPACE = "urn:xmpp:rooyee:roaming:v1";
    static final String FORWARD = "urn:xmpp:forward:0";

    private static final int DEFAULT_MAX = 50;

    /** One archived message. */
    private static final class Entry {
        final String id;
        final long stamp;
        final Stanza stanza;

        Entry(String id, long stamp, Stanza stanza) {
            this.id = id == null ? "" : id;
            this.stamp = stamp;
            this.stanza = stanza;
        }
    }

    /** user -> peer -> messages, oldest first */
    private final Map<String, Map<String, List<Entry>>> chats = new HashMap<String, Map<String, List<Entry>>>();
    /** the stamp of the newest entry */
    private long last;

    /** room or discussion -> messages, oldest first */
    private final Map<String, List<Entry>> groups = new HashMap<String, List<Entry>>();

    private Muc muc;

    private Discussions discussions;

    void setRooms(Muc muc, Discussions discussions) {
        this.muc = muc;
        this.discussions = discussions;
    }

    @Override
    public String getName() {
        return "message roaming (stand-in)";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    /** Vysper's message handler, archiving what a user sends to another user. */
    MessageHandler messageHandler() {
        return new MessageHandler() {
            @Override
            protected Stanza executeCore(XMPPCoreStanza stanza, ServerRuntimeContext serverRuntimeContext,
                    boolean isOutboundStanza, SessionContext sessionContext) {
                if (isOutboundStanza && sessionContext != null && stanza.getTo() != null) {
                    String type = stanza.getAttributeValue("type");
                    String to = Stanzas.bare(stanza.getTo());
                    if (Users.DOMAIN.equals(stanza.getTo().getDomain()) && stanza.getTo().isNodeSet()
                            && !Stanzas.isUser(to) && !"error".equals(type)) {
                        // Vysper 0.7 drops a message to an unknown user without telling the sender
                        return ServerErrorResponses.getStanzaError(StanzaErrorCondition.SERVICE_UNAVAILABLE, stanza,
                                StanzaErrorType.CANCEL, null, null, null);
                    }
                    if ((type == null || "chat".equals(type) || "normal".equals(type))
                            && Stanzas.child(stanza, "body") != null && Stanzas.isUser(to)) {
                        Entity from = Stanzas.sender(stanza, sessionContext);
                        addChat(Stanzas.bare(from), to, Stanzas.readdress(stanza, from, null));
                    }
                }
                return super.executeCore(stanza, serverRuntimeContext, isOutboundStanza, sessionContext);
            }
        };
    }

    /** A chat message from one user to another, archived as if it had been routed. */
    void archiveChat(Entity from, Entity to, String body) {
        Stanza stanza = StanzaBuilder.createMessageStanza(from, to, MessageStanzaType.CHAT, null, body)
                .addAttribute("id", Stanzas.nextId()).build();
        addChat(Stanzas.bare(from), Stanzas.bare(to), stanza);
    }

    private synchronized void addChat(String from, String to, Stanza stanza) {
        Entry entry = new Entry(stanza.getAttributeValue("id"), now(), stanza);
        conversation(from, to).add(entry);
        if (!from.equals(to)) {
            conversation(to, from).add(entry);
        }
    }

    private List<Entry> conversation(String user, String peer) {
        Map<String, List<Entry>> peers = chats.get(user);
        if (peers == null) {
            peers = new HashMap<String, List<Entry>>();
            chats.put(user, peers);
        }
        List<Entry> list = peers.get(peer);
        if (list == null) {
            list = new ArrayList<Entry>();
            peers.put(peer, list);
        }
        return list;
    }

    /** Archives a message of a room or discussion, as its members received it. */
    synchronized void addGroup(String group, Stanza stanza) {
        List<Entry> list = groups.get(group);
        if (list == null) {
            list = new ArrayList<Entry>();
            groups.put(group, list);
        }
        list.add(new Entry(stanza.getAttributeValue("id"), now(), stanza));
    }

    /** The time of an entry: later than every entry before it, so the archive's order is its stamps' order. */
    private long now() {
        last = Math.max(System.currentTimeMillis(), last + 1);
        return last;
    }

    private boolean isGroup(String jid) {
        return jid.endsWith("@" + Muc.SERVICE) || jid.endsWith("@" + Discussions.SERVICE);
    }

    private boolean isMember(String group, String user) {
        return group.endsWith("@" + Muc.SERVICE) ? muc.isMember(group, user) : discussions.isMember(group, user);
    }

    /** The messages of one conversation the user may read, oldest first. */
    private synchronized List<Entry> read(String user, String with, String type) {
        List<Entry> list;
        if (isGroup(with)) {
            list = isMember(with, user) && groups.containsKey(with) ? groups.get(with) : null;
            if ("chat".equals(type)) {
                list = null;
            }
        } else {
            list = chats.containsKey(user) ? chats.get(user).get(with) : null;
            if ("groupchat".equals(type)) {
                list = null;
            }
        }
        return list == null ? new ArrayList<Entry>() : new ArrayList<Entry>(list);
    }

    /** The newest message of each conversation of the user, newest first. */
    private synchronized List<Entry> recent(String user, String type) {
        List<Entry> list = new ArrayList<Entry>();
        if (!"groupchat".equals(type) && chats.containsKey(user)) {
            for (List<Entry> conversation : chats.get(user).values()) {
                if (!conversation.isEmpty()) {
                    list.add(conversation.get(conversation.size() - 1));
                }
            }
        }
        if (!"chat".equals(type)) {
            for (Map.Entry<String, List<Entry>> group : groups.entrySet()) {
                if (!group.getValue().isEmpty() && isMember(group.getKey(), user)) {
                    list.add(group.getValue().get(group.getValue().size() - 1));
                }
            }
        }
        Collections.sort(list, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                return a.stamp < b.stamp ? 1 : a.stamp > b.stamp ? -1 : 0;
            }
        });
        return list;
    }

    private static int indexOf(List<Entry> list, String id) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (id.equals(list.get(i).id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NAMESPACE, new Stanzas.IqHandler("query", NAMESPACE) {
            @Override
            Stanza answer(IQStanza iq, Entity from, boolean set, SessionContext session) {
                XMLElement search = Stanzas.child(iq.getFirstInnerElement(), "search");
                StanzaBuilder reply = reply(iq, from).startInnerElement("query", NAMESPACE);
                if (search == null) {
                    // roaming is open for every user
                    return reply.startInnerElement("open", NAMESPACE).endInnerElement().endInnerElement().build();
                }
                return search(iq, from, search, session);
            }
        }));
    }

    private Stanza search(IQStanza iq, Entity from, XMLElement search, SessionContext session) {
        String user = Stanzas.bare(from);
        String type = search.getAttributeValue("type");
        String with = Stanzas.childText(search, "with");
        with = with == null || with.trim().length() == 0 ? null : Stanzas.bare(with.trim());
        int max = DEFAULT_MAX;
        XMLElement set = Stanzas.child(search, "set");
        String maxText = Stanzas.childText(set, "max");
        if (maxText != null) {
            try {
                max = Integer.parseInt(maxText.trim());
            } catch (NumberFormatException e) {
                max = DEFAULT_MAX;
            }
        }
        List<Entry> page = new ArrayList<Entry>();
        int count;
        if (with == null) {
            List<Entry> recent = recent(user, type);
            count = recent.size();
            page.addAll(recent.subList(0, Math.min(Math.max(max, 0), recent.size())));
        } else {
            List<Entry> all = read(user, with, type);
            count = all.size();
            int end = all.size();
            String endId = Stanzas.childText(search, "end");
            if (endId != null && endId.length() > 0) {
                int index = indexOf(all, endId);
                end = index < 0 ? all.size() : index;
            }
            int begin = 0;
            String beginId = Stanzas.childText(search, "begin");
            if (beginId != null && beginId.length() > 0) {
                int index = indexOf(all, beginId);
                begin = index < 0 ? 0 : index + 1;
            }
            for (int i = end - 1; i >= begin && page.size() < max; i--) {
                page.add(all.get(i));
            }
        }
        for (Entry entry : page) {
            StanzaBuilder message = StanzaBuilder.createMessageStanza(iq.getTo() != null ? iq.getTo()
                    : Stanzas.jid(Users.DOMAIN), from, null, null);
            message.addAttribute("id", Stanzas.nextId());
            message.startInnerElement("result", NAMESPACE).addAttribute("queryid", iq.getID());
            message.startInnerElement("forwarded", FORWARD);
            message.addPreparedElement(Stanzas.delay(entry.stamp));
            message.addPreparedElement(entry.stanza);
            message.endInnerElement().endInnerElement();
            Stanzas.write(session, message.build());
        }
        StanzaBuilder reply = Stanzas.IqHandler.reply(iq, from).startInnerElement("query", NAMESPACE)
                .startInnerElement("search", NAMESPACE).startInnerElement("set", Stanzas.RSM);
        if (!page.isEmpty()) {
            reply.startInnerElement("first", Stanzas.RSM).addText(page.get(0).id).endInnerElement();
            reply.startInnerElement("last", Stanzas.RSM).addText(page.get(page.size() - 1).id).endInnerElement();
        }
        reply.startInnerElement("count", Stanzas.RSM).addText(String.valueOf(count)).endInnerElement();
        return reply.endInnerElement().endInnerElement().endInnerElement().build();
    }
}
