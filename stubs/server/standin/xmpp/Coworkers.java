package standin.xmpp;

import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * The coworker feed (urn:xmpp:rooyee:coworkers:v1) on coworkers.im.company.example, part of the XMPP
 * stand-in (the messenger's XMPP server can't be had here): posts ("dynamics") with pictures,
 * reminded users and a location, praises, comments, a background picture per user and the follow
 * list. The feed is paged by time stamps with an XEP-0059 set; the posts of a page and the
 * comments of a post arrive as result messages before the IQ result. Praises, comments and
 * reminders are announced to the users concerned by remind messages.
 */
final class Coworkers extends Service {

    static final String NAMESPACE = "urn:xmpp:rooyee:coworkers:v1";

    private static final class Comment {
        final String id;
        final String from;
        final String text;
        final String target;
        final long stamp;

        Comment(String id, String from, String text, String target, long stamp) {
            this.id = id;
            this.from = from;
            this.text = text;
            this.target = target;
            this.stamp = stamp;
        }
    }

    private static final class Post {
        final String id;
        final String owner;
        final long stamp;
        String text;
        final List<String> pictures = new ArrayList<String>();
        final List<String> remind = new ArrayList<String>();
        String location;
        XMLElement pictureText;
        /** user -> time of the praise */
        final Map<String, Long> praises = new LinkedHashMap<String, Long>();
        final List<Comment> comments = new ArrayList<Comment>();

        Post(String id, String owner, long stamp) {
            this.id = id;
            this.owner = owner;
            this.stamp = stamp;
        }
    }

    /** Newest last. */
    private final List<Post> posts = new ArrayList<Post>();
    private final Map<String, String> backgrounds = new HashMap<String, String>();
    private final Map<String, Set<String>> follows = new HashMap<String, Set<String>>();
    private long lastStamp;
    private int nextPost;
    private int nextComment;

    Coworkers() {
        super("coworkers", "Coworkers", NAMESPACE);
    }

    /** A paging stamp with milliseconds, which the client hands back as the next begin. */
    private static String pageStamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Reads a stamp with or without milliseconds; -1 when it does not parse. */
    private static long parsePageStamp(String text) {
        long seconds = Stanzas.parseStamp(text);
        if (seconds < 0) {
            return -1;
        }
        if (text.length() > 20 && text.charAt(19) == '.') {
            String digits = text.substring(20).replaceAll("[^0-9].*$", "");
            if (digits.length() > 0) {
                digits = (digits + "00").substring(0, 3);
                return seconds + Integer.parseInt(digits);
            }
        }
        return seconds;
    }

    private Post find(String id) {
        for (Post post : posts) {
            if (post.id.equals(id)) {
                return post;
            }
        }
        return null;
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary) {
        dictionary.add(new NamespaceHandlerDictionary(NAMESPACE, new Stanzas.IqHandler("query", NAMESPACE) {
            @Override
            Stanza answer(IQStanza iq, Entity from, boolean set, SessionContext session) {
                synchronized (Coworkers.this) {
                    return request(iq, from, set, session);
                }
            }
        }));
    }

    private Stanza request(IQStanza iq, Entity from, boolean set, SessionContext session) {
        String user = Stanzas.bare(from);
        XMLElement query = iq.getFirstInnerElement();
        String action = query.getAttributeValue("action");
        StanzaBuilder reply = Stanzas.IqHandler.reply(iq, from).startInnerElement("query", NAMESPACE);
        XMLElement dynamic = Stanzas.child(query, "dynamic");
        String dynamicId = Stanzas.childText(query, "dynamic-id");
        if (action == null || "dynamic".equals(action)) {
            if (dynamic == null) {
                return Stanzas.error(iq, StanzaErrorCondition.BAD_REQUEST);
            }
            return set ? publish(iq, user, dynamic, reply) : page(iq, from, query, dynamic, reply, session);
        }
        if ("background".equals(action)) {
            if (set) {
                String picture = Stanzas.childText(Stanzas.child(query, "background"), "picture");
                if (picture == null || picture.length() == 0) {
                    backgrounds.remove(user);
                } else {
                    backgrounds.put(user, picture);
                }
            } else {
                String whose = query.getAttributeValue("jid");
                String picture = backgrounds.get(whose == null || whose.length() == 0 ? user : Stanzas.bare(whose));
                reply.startInnerElement("background", NAMESPACE);
                if (picture != null) {
                    reply.startInnerElement("picture", NAMESPACE).addText(picture).endInnerElement();
                }
                reply.endInnerElement();
            }
            return reply.endInnerElement().build();
        }
        if ("follow".equals(action)) {
            reply.startInnerElement("follow", NAMESPACE);
            Set<String> followed = follows.get(user);
            if (followed != null) {
                for (String jid : followed) {
                    reply.startInnerElement("item", NAMESPACE).addAttribute("jid", jid).endInnerElement();
                }
            }
            return reply.endInnerElement().endInnerElement().build();
        }
        if ("comment".equals(action)) {
            XMLElement comment = Stanzas.child(query, "comment");
            Post post = find(Stanzas.childText(comment, "dynamic-id"));
            if (post == null) {
                return Stanzas.error(iq, StanzaErrorCondition.ITEM_NOT_FOUND);
            }
            String target = Stanzas.childText(comment, "target");
            target = target == null || target.length() == 0 ? null : Stanzas.bare(target);
            Comment added = new Comment("c" + (++nextComment), user, Stanzas.childText(comment, "text"), target,
                    now());
            post.comments.add(added);
            remind(post.owner, "comment", added.id, post.id, user);
            if (target != null && !target.equals(post.owner)) {
                remind(target, "comment", added.id, post.id, user);
            }
            reply.startInnerElement("com-id", NAMESPACE).addText(added.id).endInnerElement();
            return reply.endInnerElement().build();
        }
        Post post = find(dynamicId);
        if (post == null) {
            return Stanzas.error(iq, StanzaErrorCondition.ITEM_NOT_FOUND);
        }
        if ("get_dynamic".equals(action)) {
            reply.addPreparedElement(element(post));
        } else if ("praise".equals(action)) {
            if (!post.praises.containsKey(user)) {
                post.praises.put(user, now());
                remind(post.owner, "praise", null, post.id, user);
            }
        } else if ("cancel_praise".equals(action)) {
            post.praises.remove(user);
        } else if ("praise_list".equals(action)) {
            reply.startInnerElement("praise-list", NAMESPACE);
            for (Map.Entry<String, Long> praise : post.praises.entrySet()) {
                reply.startInnerElement("item", NAMESPACE).addAttribute("jid", praise.getKey())
                        .addAttribute("timestamp", Stanzas.stamp(praise.getValue())).endInnerElement();
            }
            reply.endInnerElement();
        } else if ("get_comment_list".equals(action)) {
            for (Comment comment : post.comments) {
                StanzaBuilder message = StanzaBuilder.createMessageStanza(Stanzas.jid(service()), from, null, null);
                message.addAttribute("id", Stanzas.nextId());
                message.startInnerElement("result", NAMESPACE).addAttribute("queryid", queryId(query, iq));
                message.startInnerElement("comment", NAMESPACE);
                text(message, "dynamic-id", post.id);
                text(message, "com-id", comment.id);
                text(message, "from", comment.from);
                text(message, "text", comment.text);
                if (comment.target != null) {
                    text(message, "target", comment.target);
                }
                text(message, "timestamp", Stanzas.stamp(comment.stamp));
                message.endInnerElement().endInnerElement();
                Stanzas.write(session, message.build());
            }
        } else if ("delete_comment".equals(action)) {
            String comId = Stanzas.childText(query, "com-id");
            Comment found = null;
            for (Comment comment : post.comments) {
                if (comment.id.equals(comId)) {
                    found = comment;
                }
            }
            if (found == null) {
                return Stanzas.error(iq, StanzaErrorCondition.ITEM_NOT_FOUND);
            }
            if (!found.from.equals(user) && !post.owner.equals(user)) {
                return Stanzas.error(iq, StanzaErrorCondition.FORBIDDEN);
            }
            post.comments.remove(found);
        } else if ("delete_dynamic".equals(action)) {
            if (!post.owner.equals(user)) {
                return Stanzas.error(iq, StanzaErrorCondition.FORBIDDEN);
            }
            posts.remove(post);
        } else {
            return Stanzas.error(iq, StanzaErrorCondition.BAD_REQUEST);
        }
        return reply.endInnerElement().build();
    }

    private static String queryId(XMLElement query, IQStanza iq) {
        String queryId = query.getAttributeValue("queryId");
        return queryId == null ? iq.getID() : queryId;
    }

    /** A time that grows with every call, so posts and comments have distinct stamps. */
    private long now() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private Stanza publish(IQStanza iq, String user, XMLElement dynamic, StanzaBuilder reply) {
        Post post = new Post("d" + (++nextPost), user, now());
        post.text = Stanzas.childText(dynamic, "text");
        for (XMLElement picture : Stanzas.children(Stanzas.child(dynamic, "pictures"), "picture")) {
            post.pictures.add(Stanzas.text(picture));
        }
        for (XMLElement jid : Stanzas.children(Stanzas.child(dynamic, "remind"), "jid")) {
            String reminded = Stanzas.bare(Stanzas.text(jid));
            if (reminded.length() > 0 && !post.remind.contains(reminded)) {
                post.remind.add(reminded);
            }
        }
        post.location = Stanzas.childText(dynamic, "location");
        post.pictureText = Stanzas.child(dynamic, "picturetext");
        posts.add(post);
        for (String reminded : post.remind) {
            remind(reminded, "remind", null, post.id, user);
        }
        reply.startInnerElement("dynamic-id", NAMESPACE).addText(post.id).endInnerElement();
        return reply.endInnerElement().build();
    }

    private Stanza page(IQStanza iq, Entity from, XMLElement query, XMLElement dynamic, StanzaBuilder reply,
            SessionContext session) {
        String user = Stanzas.bare(from);
        String target = Stanzas.childText(dynamic, "target");
        long begin = parsePageStamp(Stanzas.childText(dynamic, "begin"));
        long end = parsePageStamp(Stanzas.childText(dynamic, "end"));
        XMLElement set = Stanzas.child(dynamic, "set");
        int max = number(Stanzas.childText(set, "max"), 10);
        int index = number(Stanzas.childText(set, "index"), 0);
        List<Post> matching = new ArrayList<Post>();
        Set<String> followed = follows.get(user);
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post post = posts.get(i);
            if (target != null && target.length() > 0) {
                if ("follow".equals(target)) {
                    if (followed == null || !followed.contains(post.owner)) {
                        continue;
                    }
                } else if (!post.owner.equals(Stanzas.bare(target))) {
                    continue;
                }
            }
            if ((begin >= 0 && post.stamp >= begin) || (end >= 0 && post.stamp < end)) {
                continue;
            }
            matching.add(post);
        }
        reply.startInnerElement("dynamic", NAMESPACE).startInnerElement("set", Stanzas.RSM);
        if (max == 0 && query.getAttributeValue("queryId") == null) {
            reply.startInnerElement("count", Stanzas.RSM).addText(String.valueOf(matching.size())).endInnerElement();
            return reply.endInnerElement().endInnerElement().endInnerElement().build();
        }
        List<Post> page = new ArrayList<Post>();
        for (int i = Math.max(index, 0); i < matching.size() && page.size() < max; i++) {
            page.add(matching.get(i));
        }
        for (Post post : page) {
            StanzaBuilder message = StanzaBuilder.createMessageStanza(Stanzas.jid(service()), from, null, null);
            message.addAttribute("id", Stanzas.nextId());
            message.startInnerElement("result", NAMESPACE).addAttribute("queryid", queryId(query, iq));
            message.addPreparedElement(element(post));
            message.endInnerElement();
            Stanzas.write(session, message.build());
        }
        if (!page.isEmpty()) {
            reply.startInnerElement("first", Stanzas.RSM).addAttribute("index", String.valueOf(Math.max(index, 0)))
                    .addText(pageStamp(page.get(0).stamp)).endInnerElement();
            reply.startInnerElement("last", Stanzas.RSM).addText(pageStamp(page.get(page.size() - 1).stamp))
                    .endInnerElement();
        }
        reply.startInnerElement("count", Stanzas.RSM).addText(String.valueOf(page.size())).endInnerElement();
        return reply.endInnerElement().endInnerElement().endInnerElement().build();
    }

    private static int number(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private XMLElement element(Post post) {
        StanzaBuilder dynamic = new StanzaBuilder("dynamic", NAMESPACE);
        text(dynamic, "dynamic-id", post.id);
        text(dynamic, "text", post.text);
        if (!post.pictures.isEmpty()) {
            dynamic.startInnerElement("pictures", NAMESPACE);
            for (String picture : post.pictures) {
                text(dynamic, "picture", picture);
            }
            dynamic.endInnerElement();
        }
        if (!post.remind.isEmpty()) {
            dynamic.startInnerElement("remind", NAMESPACE);
            for (String jid : post.remind) {
                text(dynamic, "jid", jid);
            }
            dynamic.endInnerElement();
        }
        text(dynamic, "location", post.location);
        text(dynamic, "timestamp", Stanzas.stamp(post.stamp));
        text(dynamic, "owner", post.owner);
        if (post.pictureText != null) {
            dynamic.addPreparedElement(post.pictureText);
        }
        return dynamic.build();
    }

    private static void text(StanzaBuilder builder, String name, String value) {
        if (value != null) {
            builder.startInnerElement(name, NAMESPACE).addText(value).endInnerElement();
        }
    }

    /** Tells a user (not the one who acted) of a praise, comment or reminder. */
    private void remind(String to, String type, String comId, String dynamicId, String from) {
        if (to == null || to.equals(from) || !Stanzas.isUser(to)) {
            return;
        }
        StanzaBuilder message = StanzaBuilder.createMessageStanza(Stanzas.jid(service()), Stanzas.jid(to), null,
                null);
        message.addAttribute("id", Stanzas.nextId());
        message.startInnerElement("x", NAMESPACE).startInnerElement("remind", NAMESPACE);
        text(message, "type", type);
        message.startInnerElement("com-id", NAMESPACE).addText(comId == null ? "" : comId).endInnerElement();
        text(message, "dynamic-id", dynamicId);
        text(message, "from", from);
        text(message, "stamp", Stanzas.stamp(System.currentTimeMillis()));
        message.endInnerElement().endInnerElement();
        Stanzas.deliver(Stanzas.jid(to), message.build());
    }
}
