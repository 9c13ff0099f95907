/*
 * Keeps multi-user chat rooms in memory and answers the presences, messages and owner, admin and
 * register IQs sent to the group chat domain, along with disco info and items for it. A room is
 * created by the first available presence to an unknown room address, and its sender becomes
 * owner. Affiliations, keyed by bare jid, decide who may join, invite, configure or approve.
 * Occupants, keyed by full jid, receive the presences and groupchat messages. All room state is
 * guarded by the instance monitor: the stanza handler, the unbound callback and the disco methods
 * are synchronized, and the IQ handlers lock the instance before calling in. Groupchat messages
 * that carry a body also go to the archive.
 */
package standin.xmpp;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Feature;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Identity;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoDataForm;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoElement;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoRequest;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Item;
import org.apache.vysper.xmpp.modules.servicediscovery.management.ItemRequestListener;
import org.apache.vysper.xmpp.modules.servicediscovery.management.ServiceDiscoveryRequestException;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.PresenceStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;
import org.apache.vysper.xmpp.stanza.dataforms.DataForm;
import org.apache.vysper.xmpp.stanza.dataforms.DataFormEncoder;
import org.apache.vysper.xmpp.stanza.dataforms.Field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Users;

/**
 * XEP-0045 group chats on groupchat.im.company.example, as the app uses them (part of the XMPP stand-in;
 * the messenger's XMPP server can't be had here). Vysper 0.7 ships no MUC in vysper-core, and its
 * separate MUC module has neither room configuration nor registration, so the rooms live here:
 * persistent, non-anonymous, open or members-only with the join type x-rooyee#jointype
 * (allowAnyone, disableAnyone, joinByConfirm), mediated invitations that make the invitee a member,
 * applications by registration with approval by owners and admins, the user's rooms at the disco
 * node urn:xmpp:rooyee:muc:joined, destroy and leave for good. Room messages go to the occupants
 * (the sender too, same id) and into the archive.
 */
final class Muc extends Service implements ItemRequestListener, Binding.Listener {

    static final String SERVICE = "groupchat." + Users.DOMAIN;
    static final String MUC = "http://jabber.org/protocol/muc";
    static final String MUC_USER = "http://jabber.org/protocol/muc#user";
    static final String MUC_ADMIN = "http://jabber.org/protocol/muc#admin";
    static final String MUC_OWNER = "http://jabber.org/protocol/muc#owner";
    static final String REGISTER = "jabber:iq:register";
    static final String JOINED_NODE = "urn:xmpp:rooyee:muc:joined";

    private static final String ROOM_INFO = "http://jabber.org/protocol/muc#roominfo";
    private static final String REGISTER_FORM = "http://jabber.org/protocol/muc#register";
    private static final String JOIN_TYPE = "x-rooyee#jointype";
    private static final String TAGS = "x-rooyee#tags";
    private static final String APPLICANT = "x-rooyee#jid";

    private static final class Occupant {
        final Entity jid;
        final String nick;

        Occupant(Entity jid, String nick) {
            this.jid = jid;
            this.nick = nick;
        }
    }

    private static final class Room {
        final String jid;
        String name;
        String description = "";
        String tags;
        String joinType = "allowAnyone";
        boolean membersOnly;
        boolean persistent = true;
        /** bare jid -> owner, admin, member or outcast */
        final Map<String, String> affiliations = new LinkedHashMap<String, String>();
        /** full jid -> occupant */
        final Map<String, Occupant> occupants = new LinkedHashMap<String, Occupant>();

        Room(String jid) {
            this.jid = jid;
            this.name = jid.substring(0, jid.indexOf('@'));
        }

        String affiliation(String user) {
            String affiliation = affiliations.get(user);
            return affiliation == null ? "none" : affiliation;
        }

        boolean isMember(String user) {
            String affiliation = affiliation(user);
            return "owner".equals(affiliation) || "admin".equals(affiliation) || "member".equals(affiliation);
        }

        boolean isAdmin(String user) {
            String affiliation = affiliation(user);
            return "owner".equals(affiliation) || "admin".equals(affiliation);
        }

        String role(String user) {
            return isAdmin(user) ? "moderator" : "participant";
        }

        Entity occupantJid(String nick) {
            return new EntityImpl(Stanzas.jid(jid), nick);
        }
    }

    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();

    private final Archive archive;

    Muc(Archive archive) {
        super("groupchat", "Group chats", MUC);
        this.archive = archive;
    }

    /**
     * Makes users members of an existing room (an owner stays owner), as the messenger's group
     * service does for members that the app adds over REST. False when there is no such room.
     */
    synchronized boolean addMembers(String room, Map<String, String> affiliations) {
        Room r = rooms.get(room);
        if (r == null) {
            return false;
        }
        for (Map.Entry<String, String> member : affiliations.entrySet()) {
            if (!"owner".equals(r.affiliation(member.getKey()))) {
                r.affiliations.put(member.getKey(), member.getValue());
            }
        }
        return true;
    }

    synchronized boolean isMember(String room, String user) {
        Room r = rooms.get(room);
        return r != null && r.isMember(user);
    }

    // ---- presence and messages to the rooms

    @Override
    synchronized void handle(Stanza stanza) {
        Entity from = stanza.getFrom();
        Entity to = stanza.getTo();
        if (from == null || to == null || !to.isNodeSet()) {
            return;
        }
        Room room = rooms.get(Stanzas.bare(to));
        if ("presence".equals(stanza.getName())) {
            presence(stanza, from, to, room);
        } else if ("message".equals(stanza.getName())) {
            if (room == null) {
                Stanzas.deliverOnline(from, errorStanza(stanza, to, from, "cancel", "item-not-found"));
            } else {
                message(stanza, from, room);
            }
        }
    }

    private void presence(Stanza stanza, Entity from, Entity to, Room room) {
        String type = stanza.getAttributeValue("type");
        if ("unavailable".equals(type)) {
            if (room != null) {
                leave(room, from);
            }
            return;
        }
        if (type != null) {
            return;
        }
        String nick = to.getResource();
        if (nick == null || nick.length() == 0) {
            Stanzas.deliverOnline(from, errorStanza(stanza, to, from, "modify", "jid-malformed"));
            return;
        }
        String user = Stanzas.bare(from);
        boolean created = false;
        // The new room can be used at once, and the creator gets status 201 in the self-presence.
        // XEP-0045 instead keeps a new room locked until its owner submits a configuration or
        // accepts an instant room.
        if (room == null) {
            room = new Room(Stanzas.bare(to));
            room.affiliations.put(user, "owner");
            rooms.put(room.jid, room);
            created = true;
        }
        String affiliation = room.affiliation(user);
        if ("outcast".equals(affiliation)) {
            Stanzas.deliverOnline(from, errorStanza(stanza, to, from, "auth", "forbidden"));
            return;
        }
        if (room.membersOnly && !room.isMember(user)) {
            Stanzas.deliverOnline(from, errorStanza(stanza, to, from, "auth", "registration-required"));
            return;
        }
        for (Occupant other : room.occupants.values()) {
            if (other.nick.equals(nick) && !Stanzas.bare(other.jid).equals(user)) {
                Stanzas.deliverOnline(from, errorStanza(stanza, to, from, "cancel", "conflict"));
                return;
            }
        }
        Occupant occupant = new Occupant(from, nick);
        boolean present = room.occupants.containsKey(from.getFullQualifiedName());
        room.occupants.put(from.getFullQualifiedName(), occupant);
        if (!present) {
            for (Occupant other : room.occupants.values()) {
                if (other != occupant) {
                    Stanzas.deliverOnline(from, occupantPresence(room, other, from, null, false).build());
                    Stanzas.deliverOnline(other.jid, occupantPresence(room, occupant, other.jid, null, false).build());
                }
            }
        }
        StanzaBuilder self = occupantPresence(room, occupant, from, null, true);
        if (created) {
            self.startInnerElement("status", MUC_USER).addAttribute("code", "201").endInnerElement();
        }
        // Nothing follows the self-presence here. XEP-0045 has the room send the subject next,
        // even when it is empty, after any discussion history.
        Stanzas.deliverOnline(from, self.endInnerElement().build());
    }

    /**
     * A presence of an occupant, from room/nick to a receiver, with the item (affiliation, role,
     * real jid); for the occupant himself with status 110 and 100. The x element is left open when
     * self is true, so the caller may add to it.
     */
    private StanzaBuilder occupantPresence(Room room, Occupant occupant, Entity receiver, PresenceStanzaType type,
            boolean self) {
        String user = Stanzas.bare(occupant.jid);
        StanzaBuilder presence = StanzaBuilder.createPresenceStanza(room.occupantJid(occupant.nick), receiver, null,
                type, null, null);
        presence.startInnerElement("x", MUC_USER).startInnerElement("item", MUC_USER)
                .addAttribute("affiliation", room.affiliation(user))
                .addAttribute("role", type == null ? room.role(user) : "none")
                .addAttribute("jid", occupant.jid.getFullQualifiedName()).endInnerElement();
        if (self) {
            presence.startInnerElement("status", MUC_USER).addAttribute("code", "110").endInnerElement();
            presence.startInnerElement("status", MUC_USER).addAttribute("code", "100").endInnerElement();
            return presence;
        }
        return presence.endInnerElement();
    }

    private void leave(Room room, Entity jid) {
        Occupant occupant = room.occupants.remove(jid.getFullQualifiedName());
        if (occupant == null) {
            return;
        }
        for (Occupant other : room.occupants.values()) {
            Stanzas.deliverOnline(other.jid,
                    occupantPresence(room, occupant, other.jid, PresenceStanzaType.UNAVAILABLE, false).build());
        }
        Stanzas.deliverOnline(jid, occupantPresence(room, occupant, jid, PresenceStanzaType.UNAVAILABLE, true)
                .endInnerElement().build());
    }

    /** A connection went away: its occupants leave their rooms. */
    public synchronized void unbound(Entity fullJid) {
        for (Room room : rooms.values()) {
            leave(room, fullJid);
        }
    }

    /** Ends the occupancy of a user who is no member any more (XEP-0045 9.4). */
    private void removed(Room room, String user) {
        List<Occupant> gone = new ArrayList<Occupant>();
        for (Occupant occupant : room.occupants.values()) {
            if (Stanzas.bare(occupant.jid).equals(user)) {
                gone.add(occupant);
            }
        }
        for (Occupant occupant : gone) {
            room.occupants.remove(occupant.jid.getFullQualifiedName());
            for (Occupant other : room.occupants.values()) {
                Stanzas.deliverOnline(other.jid,
                        occupantPresence(room, occupant, other.jid, PresenceStanzaType.UNAVAILABLE, false).build());
            }
        }
        // the user's clients (in the room or not) drop the room on this self-presence
        Occupant self = new Occupant(Stanzas.jid(user), Stanzas.userName(user));
        StanzaBuilder presence = occupantPresence(room, self, Stanzas.jid(user), PresenceStanzaType.UNAVAILABLE,
                true);
        // This code 321 goes out both when the user's affiliation is set to none and when it is
        // set to outcast. XEP-0045 marks a ban with status 301 instead.
        presence.startInnerElement("status", MUC_USER).addAttribute("code", "321").endInnerElement();
        Stanzas.deliverOnline(Stanzas.jid(user), presence.endInnerElement().build());
    }

    private void message(Stanza stanza, Entity from, Room room) {
        String user = Stanzas.bare(from);
        String type = stanza.getAttributeValue("type");
        if ("groupchat".equals(type)) {
            Occupant sender = room.occupants.get(from.getFullQualifiedName());
            if (sender == null && !room.isMember(user)) {
                Stanzas.deliverOnline(from, errorStanza(stanza, Stanzas.jid(room.jid), from, "modify",
                        "not-acceptable"));
                return;
            }
            Entity nick = room.occupantJid(sender != null ? sender.nick : Stanzas.userName(user));
            for (Occupant occupant : room.occupants.values()) {
                Stanzas.deliverOnline(occupant.jid, Stanzas.readdress(stanza, nick, occupant.jid));
            }
            if (Stanzas.child(stanza, "body") != null) {
                archive.addGroup(room.jid, Stanzas.readdress(stanza, nick, Stanzas.jid(room.jid)));
            }
            return;
        }
        XMLElement x = Stanzas.child(stanza, "x", MUC_USER);
        if (x != null) {
            for (XMLElement invite : Stanzas.children(x, "invite")) {
                invite(room, user, invite);
            }
            for (XMLElement decline : Stanzas.children(x, "decline")) {
                decline(room, user, decline);
            }
            return;
        }
        XMLElement form = Stanzas.child(stanza, "x", Stanzas.DATA_FORM);
        if (form != null && "submit".equals(form.getAttributeValue("type"))) {
            Map<String, String> fields = Stanzas.formFields(form);
            if (REGISTER_FORM.equals(fields.get("FORM_TYPE")) && room.isAdmin(user)) {
                String applicant = fields.get(APPLICANT);
                if (applicant == null && fields.get("muc#register_roomnick") != null) {
                    applicant = fields.get("muc#register_roomnick") + "@" + Users.DOMAIN;
                }
                String allow = fields.get("muc#register_allow");
                if (applicant != null && ("1".equals(allow) || "true".equals(allow))
                        && !room.isMember(Stanzas.bare(applicant))) {
                    room.affiliations.put(Stanzas.bare(applicant), "member");
                }
            }
        }
    }

    private void invite(Room room, String inviter, XMLElement invite) {
        String invitee = Stanzas.bare(invite.getAttributeValue("to"));
        if (invitee == null || !room.isMember(inviter) || "outcast".equals(room.affiliation(invitee))) {
            return;
        }
        if (!room.isMember(invitee)) {
            room.affiliations.put(invitee, "member");
        }
        StanzaBuilder message = StanzaBuilder.createMessageStanza(Stanzas.jid(room.jid), Stanzas.jid(invitee), null,
                null);
        message.addAttribute("id", Stanzas.nextId());
        message.startInnerElement("x", MUC_USER).startInnerElement("invite", MUC_USER).addAttribute("from", inviter);
        String reason = Stanzas.childText(invite, "reason");
        if (reason != null) {
            message.startInnerElement("reason", MUC_USER).addText(reason).endInnerElement();
        }
        message.endInnerElement().endInnerElement();
        Stanzas.deliver(Stanzas.jid(invitee), message.build());
    }

    private void decline(Room room, String user, XMLElement decline) {
        if ("member".equals(room.affiliation(user))) {
            room.affiliations.remove(user);
        }
        String to = Stanzas.bare(decline.getAttributeValue("to"));
        if (to == null) {
            return;
        }
        StanzaBuilder message = StanzaBuilder.createMessageStanza(Stanzas.jid(room.jid), Stanzas.jid(to), null, null);
        message.addAttribute("id", Stanzas.nextId());
        message.startInnerElement("x", MUC_USER).startInnerElement("decline", MUC_USER).addAttribute("from", user);
        String reason = Stanzas.childText(decline, "reason");
        if (reason != null) {
            message.startInnerElement("reason", MUC_USER).addText(reason).endInnerElement();
        }
        message.endInnerElement().endInnerElement();
        Stanzas.deliver(Stanzas.jid(to), message.build());
    }

    /** An error reply to a message or presence, from the room (or occupant jid) to the sender. */
    private static Stanza errorStanza(Stanza stanza, Entity from, Entity to, String type, String condition) {
        StanzaBuilder error = new StanzaBuilder(stanza.getName(), stanza.getNamespaceURI());
        error.addAttribute("from", from.getFullQualifiedName());
        error.addAttribute("to", to.getFullQualifiedName());
        error.addAttribute("type", "error");
        if (stanza.getAttributeValue("id") != null) {
            error.addAttribute("id", stanza.getAttributeValue("id"));
        }
        if ("presence".equals(stanza.getName())) {
            error.startInnerElement("x", MUC).endInnerElement();
        }
        error.startInnerElement("error", stanza.getNamespaceURI()).addAttribute("type", type)
                .startInnerElement(condition, "urn:ietf:params:xml:ns:xmpp-stanzas").endInnerElement()
                .endInnerElement();
        return error.build();
    }

    // ---- IQs: owner (configuration, destroy), admin (affiliation lists), register (apply, leave)

    /** The room an IQ is sent to, null when it is not to a room of this service. */
    private Room roomOf(IQStanza iq) {
        Entity to = iq.getTo();
        if (to == null || !to.isNodeSet() || !SERVICE.equals(to.getDomain())) {
            return null;
        }
        return rooms.get(Stanzas.bare(to));
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(MUC_OWNER, new Stanzas.IqHandler("query", MUC_OWNER) {
            @Override
            Stanza answer(IQStanza iq, Entity from, boolean set, SessionContext session) {
                synchronized (Muc.this) {
                    return owner(iq, from, set);
                }
            }
        }));
        dictionary.add(new NamespaceHandlerDictionary(MUC_ADMIN, new Stanzas.IqHandler("query", MUC_ADMIN) {
            @Override
            Stanza answer(IQStanza iq, Entity from, boolean set, SessionContext session) {
                synchronized (Muc.this) {
                    return admin(iq, from, set);
                }
            }
        }));
        dictionary.add(new NamespaceHandlerDictionary(REGISTER, new Stanzas.IqHandler("query", REGISTER) {
            @Override
            Stanza answer(IQStanza iq, Entity from, boolean set, SessionContext session) {
                synchronized (Muc.this) {
                    return register(iq, from, set);
                }
            }
        }));
    }

    private Stanza owner(IQStanza iq, Entity from, boolean set) {
        Room room = roomOf(iq);
        if (room == null) {
            return Stanzas.error(iq, StanzaErrorCondition.ITEM_NOT_FOUND);
        }
        if (!"owner".equals(room.affiliation(Stanzas.bare(from)))) {
            return Stanzas.error(iq, StanzaErrorCondition.FORBIDDEN);
        }
        XMLElement query = iq.getFirstInnerElement();
        // An owner's get ends here with feature-not-implemented, so a client cannot fetch a
        // configuration form. XEP-0045 has the room answer such a get with its configuration form.
        if (!set) {
            return Stanzas.error(iq, StanzaErrorCondition.FEATURE_NOT_IMPLEMENTED);
        }
        if (Stanzas.child(query, "destroy") != null) {
            for (Occupant occupant : new ArrayList<Occupant>(room.occupants.values())) {
                StanzaBuilder presence = StanzaBuilder.createPresenceStanza(room.occupantJid(occupant.nick),
                        occupant.jid, null, PresenceStanzaType.UNAVAILABLE, null, null);
                presence.startInnerElement("x", MUC_USER).startInnerElement("item", MUC_USER)
                        .addAttribute("affiliation", "none").addAttribute("role", "none").endInnerElement();
                presence.startInnerElement("destroy", MUC_USER).addAttribute("jid", room.jid).endInnerElement();
                presence.startInnerElement("status", MUC_USER).addAttribute("code", "110").endInnerElement();
                Stanzas.deliverOnline(occupant.jid, presence.endInnerElement().build());
            }
            rooms.remove(room.jid);
            return Stanzas.IqHandler.reply(iq, from).build();
        }
        XMLElement form = Stanzas.child(query, "x", Stanzas.DATA_FORM);
        if (form != null) {
            Map<String, String> fields = Stanzas.formFields(form);
            if (fields.containsKey("muc#roomconfig_roomname") && fields.get("muc#roomconfig_roomname") != null) {
                room.name = fields.get("muc#roomconfig_roomname");
            }
            if (fields.containsKey("muc#roomconfig_roomdesc")) {
                room.description = fields.get("muc#roomconfig_roomdesc") == null ? ""
                        : fields.get("muc#roomconfig_roomdesc");
            }
            if (fields.containsKey(TAGS)) {
                room.tags = fields.get(TAGS);
            }
            if (fields.get("muc#roomconfig_persistentroom") != null) {
                room.persistent = isTrue(fields.get("muc#roomconfig_persistentroom"));
            }
            if (fields.get(JOIN_TYPE) != null) {
                room.joinType = fields.get(JOIN_TYPE);
                room.membersOnly = !"allowAnyone".equals(room.joinType);
            }
            if (fields.get("muc#roomconfig_membersonly") != null) {
                room.membersOnly = isTrue(fields.get("muc#roomconfig_membersonly"));
            }
        }
        return Stanzas.IqHandler.reply(iq, from).build();
    }

    private static boolean isTrue(String value) {
        return "1".equals(value) || "true".equals(value);
    }

    private Stanza admin(IQStanza iq, Entity from, boolean set) {
        Room room = roomOf(iq);
        if (room == null) {
            return Stanzas.error(iq, StanzaErrorCondition.ITEM_NOT_FOUND);
        }
        String user = Stanzas.bare(from);
        List<XMLElement> items = Stanzas.children(iq.getFirstInnerElement(), "item");
        if (!set) {
            if (!room.isMember(user) && !room.occupants.containsKey(from.getFullQualifiedName())) {
                return Stanzas.error(iq, StanzaErrorCondition.FORBIDDEN);
            }
            StanzaBuilder reply = Stanzas.IqHandler.reply(iq, from).startInnerElement("query", MUC_ADMIN);
            for (XMLElement item : items) {
                String wanted = item.getAttributeValue("affiliation");
                for (Map.Entry<String, String> member : room.affiliations.entrySet()) {
                    if (member.getValue().equals(wanted)) {
                        reply.startInnerElement("item", MUC_ADMIN).addAttribute("affiliation", wanted)
                                .addAttribute("jid", member.getKey())
                                .addAttribute("nick", Stanzas.userName(member.getKey())).endInnerElement();
                    }
                }
            }
            return reply.endInnerElement().build();
        }
        if (!room.isAdmin(user)) {
            return Stanzas.error(iq, StanzaErrorCondition.FORBIDDEN);
        }
        for (XMLElement item : items) {
            String affiliation = item.getAttributeValue("affiliation");
            String jid = item.getAttributeValue("jid");
            if (jid == null && item.getAttributeValue("nick") != null) {
                jid = item.getAttributeValue("nick") + "@" + Users.DOMAIN;
            }
            if (jid == null) {
                continue;
            }
            String target = Stanzas.bare(jid);
            // Items that carry only a role, such as a kick or a voice change, have a null
            // affiliation and are skipped. XEP-0045 lets moderators change roles through this same
            // admin query.
            if (affiliation == null || ("owner".equals(room.affiliation(target))
                    && !"owner".equals(room.affiliation(user)))) {
                continue;
            }
            if ("none".equals(affiliation) || "outcast".equals(affiliation)) {
                if ("outcast".equals(affiliation)) {
                    room.affiliations.put(target, affiliation);
                } else {
                    room.affiliations.remove(target);
                }
                removed(room, target);
            } else {
                room.affiliations.put(target, affiliation);
            }
        }
        return Stanzas.IqHandler.reply(iq, from).build();
    }

    private Stanza register(IQStanza iq, Entity from, boolean set) {
        Room room = roomOf(iq);
        if (room == null) {
            return Stanzas.error(iq, iq.getTo() != null && SERVICE.equals(iq.getTo().getDomain())
                    ? StanzaErrorCondition.ITEM_NOT_FOUND : StanzaErrorCondition.SERVICE_UNAVAILABLE);
        }
        // A get of the register namespace answers feature-not-implemented. XEP-0045 answers such a
        // get with the room's registration form, or tells a user who already belongs that they are
        // registered.
        if (!set) {
            return Stanzas.error(iq, StanzaErrorCondition.FEATURE_NOT_IMPLEMENTED);
        }
        String user = Stanzas.bare(from);
        XMLElement query = iq.getFirstInnerElement();
        if (Stanzas.child(query, "remove") != null) {
            room.affiliations.remove(user);
            return Stanzas.IqHandler.reply(iq, from).build();
        }
        if (room.isMember(user)) {
            return Stanzas.IqHandler.reply(iq, from).build();
        }
        if ("disableAnyone".equals(room.joinType) || "outcast".equals(room.affiliation(user))) {
            return Stanzas.error(iq, StanzaErrorCondition.NOT_ALLOWED);
        }
        if (!room.membersOnly || "allowAnyone".equals(room.joinType)) {
            room.affiliations.put(user, "member");
            return Stanzas.IqHandler.reply(iq, from).build();
        }
        // joinByConfirm: every owner and admin gets the application to decide
        Map<String, String> fields = Stanzas.formFields(Stanzas.child(query, "x", Stanzas.DATA_FORM));
        String nick = fields.get("muc#register_roomnick") != null ? fields.get("muc#register_roomnick")
                : Stanzas.userName(user);
        for (Map.Entry<String, String> member : room.affiliations.entrySet()) {
            if (!"owner".equals(member.getValue()) && !"admin".equals(member.getValue())) {
                continue;
            }
            DataForm form = new DataForm();
            form.setType(DataForm.Type.form);
            form.addField(field(Field.Type.HIDDEN, "FORM_TYPE", REGISTER_FORM));
            form.addField(field(null, "muc#register_roomnick", nick));
            form.addField(field(null, APPLICANT, user));
            form.addField(field(null, "muc#register_faqentry", fields.get("muc#register_faqentry")));
            form.addField(field(Field.Type.BOOLEAN, "muc#register_allow", "0"));
            StanzaBuilder message = StanzaBuilder.createMessageStanza(Stanzas.jid(room.jid),
                    Stanzas.jid(member.getKey()), MessageStanzaType.NORMAL, null, null);
            message.addAttribute("id", Stanzas.nextId());
            message.addPreparedElement(new DataFormEncoder().getXML(form));
            Stanzas.deliver(Stanzas.jid(member.getKey()), message.build());
        }
        return Stanzas.IqHandler.reply(iq, from).build();
    }

    private static Field field(Field.Type type, String var, String value) {
        Field field = new Field(null, type, var);
        if (value != null) {
            field.addValue(value);
        }
        return field;
    }

    // ---- disco

    @Override
    protected void addItemRequestListeners(List<ItemRequestListener> listeners) {
        listeners.add(this);
    }

    @Override
    public synchronized List<InfoElement> getComponentInfosFor(InfoRequest request)
            throws ServiceDiscoveryRequestException {
        Entity to = request.getTo();
        if (to == null || !SERVICE.equals(to.getDomain())) {
            return null;
        }
        if (!to.isNodeSet()) {
            List<InfoElement> infos = new ArrayList<InfoElement>();
            infos.add(new Identity("conference", "text", "Group chats"));
            infos.add(new Feature(MUC));
            return infos;
        }
        Room room = rooms.get(Stanzas.bare(to));
        if (room == null || to.isResourceSet()) {
            throw new ServiceDiscoveryRequestException(StanzaErrorCondition.ITEM_NOT_FOUND);
        }
        List<InfoElement> infos = new ArrayList<InfoElement>();
        infos.add(new Identity("conference", "text", room.name));
        infos.add(new Feature(MUC));
        infos.add(new Feature(room.persistent ? "muc_persistent" : "muc_temporary"));
        infos.add(new Feature(room.membersOnly ? "muc_membersonly" : "muc_open"));
        infos.add(new Feature("muc_nonanonymous"));
        DataForm form = new DataForm();
        form.setType(DataForm.Type.result);
        form.addField(field(Field.Type.HIDDEN, "FORM_TYPE", ROOM_INFO));
        form.addField(field(null, "muc#roominfo_description", room.description));
        form.addField(field(null, JOIN_TYPE, room.joinType));
        form.addField(field(null, TAGS, room.tags));
        infos.add(new InfoDataForm(form));
        return infos;
    }

    public synchronized List<Item> getItemsFor(InfoRequest request) {
        Entity to = request.getTo();
        if (to == null || !SERVICE.equals(to.getFullQualifiedName())) {
            return null;
        }
        String user = Stanzas.bare(request.getFrom());
        List<Item> items = new ArrayList<Item>();
        for (Room room : rooms.values()) {
            if (!JOINED_NODE.equals(request.getNode()) || room.isMember(user)) {
                items.add(new Item(Stanzas.jid(room.jid), room.name));
            }
        }
        return items;
    }
}
