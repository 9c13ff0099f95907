package standin.xmpp;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.Users;

/**
 * Discussions (urn:xmpp:rooyee:discussion:v1) on discussion.im.company.example, part of the XMPP stand-in
 * (the messenger's XMPP server can't be had here): light groups without presence. A message to a
 * discussion goes to every member, the sender too (offline members get it at their next login),
 * and into the archive; changes of the member list and subject reach the members as notices.
 */
final class Discussions extends Service {

    static final String SERVICE = "discussion." + Users.DOMAIN;
    static final String NAMESPACE = "urn:xmpp:rooyee:discussion:v1";

    private static final class Discussion {
        final String jid;
        String subject;
        String owner;
        final Set<String> members = new LinkedHashSet<String>();

        Discussion(String jid, String subject, String owner) {
            this.jid = jid;
            this.subject = subject;
            this.owner = owner;
        }
    }

    private final Map<String, Discussion> discussions = new LinkedHashMap<String, Discussion>();

    private final Archive archive;

    private long lastId;

    Discussions(Archive archive) {
        super("discussion", "Discussions", NAMESPACE);
        this.archive = archive;
    }

    synchronized boolean isMember(String discussion, String user) {
        Discussion d = discussions.get(discussion);
        return d != null && d.members.contains(user);
    }

    /** A message to a discussion: to every member, as from disc/username. */
    @Override
    synchronized void handle(Stanza stanza) {
        Entity from = stanza.getFrom();
        Entity to = stanza.getTo();
        if (!"message".equals(stanza.getName()) || from == null || to == null || !to.isNodeSet()
                || "error".equals(stanza.getAttributeValue("type"))) {
            return;
        }
        Discussion discussion = discussions.get(Stanzas.bare(to));
        String user = Stanzas.bare(from);
        if (discussion == null || !discussion.members.contains(user)) {
            StanzaBuilder error = new StanzaBuilder("message", stanza.getNamespaceURI());
            error.addAttribute("from", to.getFullQualifiedName()).addAttribute("to", from.getFullQualifiedName())
                    .addAttribute("type", "error");
            if (stanza.getAttributeValue("id") != null) {
                error.addAttribute("id", stanza.getAttributeValue("id"));
            }
            error.startInnerElement("error", stanza.getNamespaceURI()).addAttribute("type", "cancel")
                    .startInnerElement(discussion == null ? "item-not-found" : "forbidden",
                            "urn:ietf:params:xml:ns:xmpp-stanzas").endInnerElement().endInnerElement();
            Stanzas.deliverOnline(from, error.build());
            return;
        }
        Entity sender = new EntityImpl(Stanzas.jid(discussion.jid), Stanzas.userName(user));
        for (String member : discussion.members) {
            Stanzas.deliver(Stanzas.jid(member), Stanzas.readdress(stanza, sender, Stanzas.jid(member)));
        }
        if (Stanzas.child(stanza, "body") != null) {
            archive.addGroup(discussion.jid, Stanzas.readdress(stanza, sender, Stanzas.jid(discussion.jid)));
        }
    }

    /** A notice from the discussion: &lt;x xmlns="urn:xmpp:rooyee:discussion:v1"&gt; with one child. */
    private void notice(Discussion discussion, String to, String element, String text, String... attributes) {
        StanzaBuilder message = StanzaBuilder.createMessageStanza(Stanzas.jid(discussion.jid), Stanzas.jid(to),
                MessageStanzaType.NORMAL, null, null);
        message.addAttribute("id", Stanzas.nextId());
        message.startInnerElement("x", NAMESPACE).startInnerElement(element, NAMESPACE);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                message.addAttribute(attributes[i], attributes[i + 1]);
            }
        }
        if (text != null) {
            message.addText(text);
        }
        message.endInnerElement().endInnerElement();
        Stanzas.deliver(Stanzas.jid(to), message.build());
    }

    private void toAll(Discussion discussion, String element, String text, String... attributes) {
        for (String member : discussion.members) {
            notice(discussion, member, element, text, attributes);
        }
    }

    private void describe(StanzaBuilder reply, Discussion discussion, boolean members) {
        reply.startInnerElement("discussion", NAMESPACE).addAttribute("jid", discussion.jid)
                .addAttribute("subject", discussion.subject == null ? "" : discussion.subject)
                .addAttribute("owner", discussion.owner);
        if (members) {
            for (String member : discussion.members) {
                reply.startInnerElement("member", NAMESPACE).addAttribute("jid", member).endInnerElement();
            }
        }
        reply.endInnerElement();
    }

    /** The members a request names, known users only. */
    private static List<String> members(XMLElement parent) {
        List<String> members = new ArrayList<String>();
        for (XMLElement member : Stanzas.children(parent, "member")) {
            String jid = Stanzas.bare(member.getAttributeValue("jid"));
            if (Stanzas.isUser(jid) && !members.contains(jid)) {
                members.add(jid);
            }
        }
        return members;
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NAMESPACE, new Stanzas.IqHandler("query", NAMESPACE) {
            @Override
            Stanza answer(IQStanza iq, Entity from, boolean set, SessionContext session) {
                synchronized (Discussions.this) {
                    return request(iq, from, set);
                }
            }
        }));
    }

    private Stanza request(IQStanza iq, Entity from, boolean set) {
        String user = Stanzas.bare(from);
        XMLElement child = iq.getFirstInnerElement().getFirstInnerElement();
        Entity to = iq.getTo();
        if (child == null || to == null || !SERVICE.equals(to.getDomain())) {
            return Stanzas.error(iq, StanzaErrorCondition.BAD_REQUEST);
        }
        StanzaBuilder reply = Stanzas.IqHandler.reply(iq, from).startInnerElement("query", NAMESPACE);
        String name = child.getName();
        if (!to.isNodeSet()) {
            if (set && "create".equals(name)) {
                long id = Math.max(System.currentTimeMillis(), lastId + 1);
                lastId = id;
                Discussion discussion = new Discussion(id + "@" + SERVICE, child.getAttributeValue("subject"), user);
                discussion.members.add(user);
                discussion.members.addAll(members(child));
                discussions.put(discussion.jid, discussion);
                for (String member : discussion.members) {
                    if (!member.equals(user)) {
                        notice(discussion, member, "added", null, "by", user, "subject", discussion.subject);
                    }
                }
                describe(reply, discussion, true);
                return reply.endInnerElement().build();
            }
            if (!set && "list".equals(name)) {
                for (Discussion discussion : discussions.values()) {
                    if (discussion.members.contains(user)) {
                        describe(reply, discussion, false);
                    }
                }
                return reply.endInnerElement().build();
            }
            return Stanzas.error(iq, StanzaErrorCondition.BAD_REQUEST);
        }
        Discussion discussion = discussions.get(Stanzas.bare(to));
        if (discussion == null) {
            return Stanzas.error(iq, StanzaErrorCondition.ITEM_NOT_FOUND);
        }
        if (!discussion.members.contains(user)) {
            return Stanzas.error(iq, StanzaErrorCondition.FORBIDDEN);
        }
        if (!set && "members".equals(name)) {
            describe(reply, discussion, true);
        } else if (set && "invite".equals(name)) {
            for (String member : members(child)) {
                if (discussion.members.contains(member)) {
                    continue;
                }
                toAll(discussion, "joined", null, "jid", member, "by", user);
                discussion.members.add(member);
                notice(discussion, member, "added", null, "by", user, "subject", discussion.subject);
            }
        } else if (set && "quit".equals(name)) {
            toAll(discussion, "quit", null, "jid", user);
            leave(discussion, user);
        } else if (set && "kick".equals(name)) {
            String member = Stanzas.bare(child.getAttributeValue("jid"));
            if (!user.equals(discussion.owner)) {
                return Stanzas.error(iq, StanzaErrorCondition.FORBIDDEN);
            }
            if (member == null || !discussion.members.contains(member)) {
                return Stanzas.error(iq, StanzaErrorCondition.ITEM_NOT_FOUND);
            }
            toAll(discussion, "removed", null, "jid", member, "by", user);
            leave(discussion, member);
        } else if (set && "subject".equals(name)) {
            discussion.subject = Stanzas.text(child);
            toAll(discussion, "subject", discussion.subject, "by", user);
        } else {
            return Stanzas.error(iq, StanzaErrorCondition.BAD_REQUEST);
        }
        return reply.endInnerElement().build();
    }

    private void leave(Discussion discussion, String member) {
        discussion.members.remove(member);
        if (discussion.members.isEmpty()) {
            discussions.remove(discussion.jid);
            notice(discussion, member, "destroyed", null);
        } else if (member.equals(discussion.owner)) {
            discussion.owner = discussion.members.iterator().next();
        }
    }
}
