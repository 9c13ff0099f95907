package standin.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.Users;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * base_ws/group (GroupRestClient): the read state of @-mention messages in group chats, and group
 * membership added through the app (the members join the group chat on the XMPP stand-in).
 */
final class GroupRoot implements HttpHandler {

    static final String ROOT = "/ws/group";

    private static final class Mention {
        final String id;
        final String packet;
        final String jid;
        final String from;
        /** mentioned uid -> 0 unread, 1 read */
        final Map<String, Integer> confirms = new LinkedHashMap<String, Integer>();

        Mention(String id, String packet, String jid, String from) {
            this.id = id;
            this.packet = packet;
            this.jid = jid;
            this.from = from;
        }
    }

    private static final Map<String, Mention> MENTIONS = new LinkedHashMap<String, Mention>();
    /** group jid -> member jid -> affiliation */
    private static final Map<String, Map<String, String>> MEMBERS = new HashMap<String, Map<String, String>>();
    private static int next = 1;

    /** How many mentions of the user are unread. */
    static synchronized int unreadMentions(String uid) {
        int n = 0;
        for (Mention m : MENTIONS.values()) {
            Integer read = m.confirms.get(uid);
            if (read != null && read == 0) {
                n++;
            }
        }
        return n;
    }

    /** The members added to a group through the app (member jid -> affiliation). */
    static synchronized Map<String, String> members(String groupJid) {
        Map<String, String> m = MEMBERS.get(groupJid);
        return m == null ? new HashMap<String, String>() : new HashMap<String, String>(m);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Call c = new Call(exchange, ROOT);
        try {
            JsonObject answer = route(c);
            if (answer == null) {
                c.notFound();
            } else {
                c.json(answer);
            }
        } catch (RuntimeException e) {
            c.json(Call.fail("500", "server error: " + e));
        }
    }

    private static synchronized JsonObject route(Call c) throws IOException {
        Accounts.Session s = Accounts.session(c.q("sessionKey"));
        if (s == null) {
            return Call.fail("401", "The session has ended, please log in again");
        }
        String uid = s.user.uid;
        if (c.isPost() && c.path.equals("/message")) {
            return send(uid, c.json());
        }
        if (c.isPost() && c.path.equals("/message/feedback")) {
            return feedback(uid, c.json());
        }
        if (c.isGet() && c.path.equals("/message")) {
            Mention m = visible(uid, c.q("id"));
            return m == null ? Call.fail("404", "No such message") : Call.ok(content(m));
        }
        if (c.isGet() && c.path.equals("/message/read")) {
            Mention m = visible(uid, c.q("confirmId"));
            if (m == null) {
                return Call.fail("404", "No such message");
            }
            int read = 0;
            for (int r : m.confirms.values()) {
                read += r != 0 ? 1 : 0;
            }
            JsonObject o = new JsonObject();
            o.addProperty("totalCount", m.confirms.size());
            o.addProperty("readCount", read);
            return Call.ok(o);
        }
        if (c.isPost() && c.path.equals("/member")) {
            return addMember(c.json());
        }
        return null;
    }

    private static JsonObject send(String uid, JsonObject b) {
        String jid = string(b, "jid");
        if (!uid.equals(string(b, "from")) || jid == null || !jid.contains("@")) {
            return Call.fail("400", "The sender or the group is wrong");
        }
        Mention m = new Mention("m" + (next++), string(b, "packet"), jid, uid);
        JsonElement list = b.get("listConfirm");
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                String user = string(e.getAsJsonObject(), "user");
                if (user != null && Users.get(user) != null) {
                    m.confirms.put(user, 0);
                }
            }
        }
        if (m.confirms.isEmpty()) {
            return Call.fail("400", "Nobody known is mentioned");
        }
        MENTIONS.put(m.id, m);
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        return Call.ok(o);
    }

    /** Users change only their own read state. */
    private static JsonObject feedback(String uid, JsonObject b) {
        Mention m = MENTIONS.get(string(b, "id"));
        if (m == null || !m.confirms.containsKey(uid)) {
            return Call.fail("404", "No such mention of you");
        }
        JsonElement list = b.get("listConfirm");
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                if (uid.equals(string(o, "user")) && o.has("read")) {
                    m.confirms.put(uid, o.get("read").getAsInt() != 0 ? 1 : 0);
                }
            }
        }
        return Call.ok(null);
    }

    /** The message, when the user sent it or is mentioned in it. */
    private static Mention visible(String uid, String id) {
        Mention m = id == null ? null : MENTIONS.get(id);
        return m != null && (m.from.equals(uid) || m.confirms.containsKey(uid)) ? m : null;
    }

    private static JsonObject content(Mention m) {
        JsonObject o = new JsonObject();
        o.addProperty("jid", m.jid);
        o.addProperty("packet", m.packet);
        o.addProperty("from", m.from);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Integer> e : m.confirms.entrySet()) {
            JsonObject x = new JsonObject();
            x.addProperty("user", e.getKey());
            x.addProperty("read", e.getValue());
            list.add(x);
        }
        o.add("listConfirm", list);
        return o;
    }

    private static JsonObject addMember(JsonObject b) {
        String group = string(b, "group");
        String server = string(b, "server");
        JsonElement list = b.get("members");
        if (group == null || server == null || list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) {
            return Call.fail("400", "Group or members missing");
        }
        Map<String, String> add = new LinkedHashMap<String, String>();
        for (JsonElement e : list.getAsJsonArray()) {
            String jid = string(e.getAsJsonObject(), "jid");
            String bare = jid == null ? "" : jid.split("/")[0];
            if (!bare.contains("@") || Users.get(bare.substring(0, bare.indexOf('@'))) == null) {
                return Call.fail("400", "Unknown member " + jid);
            }
            String affiliation = string(e.getAsJsonObject(), "affiliation");
            add.put(bare, affiliation == null ? "member" : affiliation);
        }
        String key = group + "@" + server;
        // the members of the group chat on the XMPP server
        if (!standin.xmpp.XmppServer.addGroupMembers(key, add)) {
            return Call.fail("404", "Unknown group " + key);
        }
        Map<String, String> members = MEMBERS.get(key);
        if (members == null) {
            members = new LinkedHashMap<String, String>();
            MEMBERS.put(key, members);
        }
        members.putAll(add);
        return Call.ok(null);
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
