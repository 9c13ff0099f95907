/*
 * Keeps the service accounts, subscriptions, push switches, per-device delivery marks and
 * page-view statistics in the fields of one instance, all lost when the JVM ends. The constructor
 * seeds three accounts with menus, keyword replies and sample pushes, and subscribes every user
 * from Users.all to account "1". handle passes each request to the synchronized route, which
 * accepts POST /stat without a session. Every other path needs a live session key, and a uid
 * field, when present, must name the session's user. A null from route becomes 404, and any
 * RuntimeException becomes a JSON failure with code 500. Push ids come from one counter shared by
 * all accounts. fetch and confirm compare a device's lastId against these ids, which grow with
 * each push.
 */
package standin.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.Users;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * base_mxp (ServiceRestClient): service accounts, the users' subscriptions and push switches,
 * menus, keyword replies, the messages the accounts pushed, their delivery per device, and page
 * view statistics.
 */
final class MxpRoot implements HttpHandler {

    static final String ROOT = "/mxp";
    private static final int HISTORY_PAGE = 10;

    private static final class Service {
        final String id;
        final String name;
        final String type;
        final String summary;
        final String category;
        final String icon;
        final String welcome;
        final JsonArray menus = new JsonArray();
        /** keyword -> reply {type, result} */
        final Map<String, JsonObject> replies = new LinkedHashMap<String, JsonObject>();
        final List<JsonObject> pushes = new ArrayList<JsonObject>();

        Service(String id, String name, String type, String summary, String category, int colour, String welcome) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.summary = summary;
            this.category = category;
            this.icon = Files.put("service-" + id + ".png", "image/png", Files.png(96, 96, colour));
            this.welcome = welcome;
        }

        JsonObject info() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("serviceName", name);
            o.addProperty("icon", icon);
            o.addProperty("type", type);
            o.addProperty("summary", summary);
            o.addProperty("category", category);
            return o;
        }

        int lastPushId() {
            return pushes.isEmpty() ? 0 : pushes.get(pushes.size() - 1).get("id").getAsInt();
        }
    }

    private final Map<String, Service> services = new LinkedHashMap<String, Service>();
    private final Map<String, Set<String>> subscriptions = new HashMap<String, Set<String>>();
    /** uid|sid of the users who switched an account's pushes off */
    final Set<String> pushOff = new HashSet<String>();
    /** uid|sid|deviceId -> last push id the device confirmed */
    private final Map<String, Integer> delivered = new HashMap<String, Integer>();
    final List<JsonObject> stats = new ArrayList<JsonObject>();
    private int nextPush = 1;
    private int nextArticle = 1;

    MxpRoot() {
        Service news = add(new Service("1", "Company News", "news", "News and notices of the company.", "news", 0xC62828,
                "Welcome to Company News. Send \"news\" for the latest articles."));
        news.menus.add(menu("Latest", "click", "news", null));
        JsonObject more = menu("More", "none", null, null);
        JsonArray sub = new JsonArray();
        sub.add(menu("Website", "view", null, "http://127.0.0.1:18080/other/page/news"));
        sub.add(menu("Help", "click", "help", null));
        more.add("submenu", sub);
        news.menus.add(more);
        news.replies.put("help", text("Send \"news\" for the latest articles."));
        push(news, "news", article("Quarterly results published", "Revenue grew in every region.", "2024-01-10 09:00:00"));
        push(news, "news", article("New canteen opening hours", "The canteen now opens at 7:00.", "2024-01-12 08:30:00"));
        JsonArray digest = new JsonArray();
        digest.add(article("Volunteer day", "Join the volunteer day on Friday.", "2024-01-15 10:00:00"));
        digest.add(article("Security training", "Everyone takes the yearly security training.", "2024-01-15 10:00:00"));
        push(news, "mult", digest);

        Service it = add(new Service("2", "IT Helpdesk", "service", "Help with accounts, devices and software.", "service",
                0x37474F, "Hello, this is the IT helpdesk. Send \"password\" or \"contact\"."));
        it.menus.add(menu("Password", "click", "password", null));
        it.menus.add(menu("Contact", "click", "contact", null));
        it.replies.put("password", text("Change your password under Me > Settings, or use \"Forgot password\" on the login page."));
        it.replies.put("contact", text("Call 6100 or write to helpdesk@example.com."));
        push(it, "text", text("Mail maintenance on Saturday 22:00-23:00.").get("result"));

        Service canteen = add(new Service("3", "Canteen", "service", "Menus and opening hours.", "life", 0x558B2F,
                "Welcome! Send \"menu\" for today's menu."));
        canteen.menus.add(menu("Menu", "click", "menu", null));
        canteen.replies.put("menu", text("Today: noodle soup, rice with vegetables, fruit."));

        for (Users.User u : Users.all()) {
            subscribed(u.uid).add("1");
        }
    }

    private Service add(Service s) {
        services.put(s.id, s);
        return s;
    }

    private static JsonObject menu(String tile, String type, String keyword, String url) {
        JsonObject o = new JsonObject();
        o.addProperty("tile", tile);
        o.addProperty("type", type);
        if (keyword != null) {
            o.addProperty("keyword", keyword);
        }
        if (url != null) {
            o.addProperty("url", url);
        }
        return o;
    }

    private static JsonObject text(String text) {
        JsonObject result = new JsonObject();
        result.addProperty("text", text);
        JsonObject o = new JsonObject();
        o.addProperty("type", "text");
        o.add("result", result);
        return o;
    }

    private JsonObject article(String title, String intro, String time) {
        JsonObject o = new JsonObject();
        o.addProperty("id", nextArticle++);
        o.addProperty("title", title);
        o.addProperty("intro", intro);
        String image = Files.put("article-" + title.hashCode() + ".png", "image/png", Files.png(320, 180, 0x90A4AE));
        o.addProperty("thumb_s", "http://127.0.0.1:18080/ws/mapservice/files/down/" + image);
        o.addProperty("thumb_b", "http://127.0.0.1:18080/ws/mapservice/files/down/" + image);
        o.addProperty("jumpUrl", "http://127.0.0.1:18080/other/page/news");
        o.addProperty("createTime", time);
        o.addProperty("shareRange", 2);
        return o;
    }

    /** A message the account sends to all its subscribers. */
    private void push(Service s, String type, JsonElement result) {
        JsonObject p = new JsonObject();
        p.addProperty("id", nextPush++);
        p.addProperty("type", type);
        p.add("result", result);
        p.addProperty("createTime", WsRoot.now());
        s.pushes.add(p);
    }

    private static JsonObject item(JsonObject push) {
        JsonObject o = new JsonObject();
        o.addProperty("type", push.get("type").getAsString());
        o.add("result", push.get("result").deepCopy());
        return o;
    }

    Set<String> subscribed(String uid) {
        Set<String> set = subscriptions.get(uid);
        if (set == null) {
            set = new HashSet<String>();
            subscriptions.put(uid, set);
        }
        return set;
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

    private synchronized JsonObject route(Call c) throws IOException {
        String p = c.path;
        if (c.isPost() && p.equals("/stat")) {
            return stat(c.json());
        }
        Accounts.Session s = Accounts.session(c.q("sessionKey"));
        if (s == null) {
            return Call.fail("401", "The session has ended, please log in again");
        }
        String uid = s.user.uid;
        if (c.q("uid") != null && !uid.equals(Accounts.name(c.q("uid")))) {
            return Call.fail("403", "Not your account");
        }
        if (c.isPost()) {
            JsonObject b = c.json();
            if (p.equals("/subscription/add")) return subscribe(uid, b, true);
            if (p.equals("/subscription/delete")) return subscribe(uid, b, false);
            return null;
        }
        if (!c.isGet()) {
            return null;
        }
        if (p.equals("/services")) return list(uid, c.qInt("type", 1), c.q("category"), null);
        if (p.equals("/services/search")) return list(uid, 0, null, c.q("name"));
        Service service = services.get(p.equals("/service/keyword") || p.startsWith("/push/") ? c.q("serviceId") : c.q("sid"));
        if (p.equals("/service")) return service == null ? unknown() : Call.ok(service.info());
        if (p.equals("/service/menu")) return service == null ? unknown() : Call.ok(service.menus.deepCopy());
        if (p.equals("/service/push")) return pushSwitch(uid, service, c.q("status"));
        if (p.equals("/service/keyword")) return keyword(service, c.q("keyword"));
        if (p.equals("/push/fetch")) return fetch(uid, service, c.q("deviceId"), c.qInt("lastId", 0));
        if (p.equals("/push/confirm")) return confirm(uid, service, c.q("deviceId"), c.qInt("lastId", -1));
        if (p.equals("/history")) return history(uid, service, c.qInt("page", 1));
        return null;
    }

    private static JsonObject unknown() {
        return Call.fail("404", "No such service account");
    }

    /**
     * type 1: the user's subscriptions; type 2: the accounts the user may still subscribe to;
     * a name: every account whose name contains it. category -1 (or none) means every category.
     */
    private JsonObject list(String uid, int type, String category, String name) {
        JsonArray list = new JsonArray();
        for (Service s : services.values()) {
            boolean mine = subscribed(uid).contains(s.id);
            if (name != null) {
                if (!s.name.toLowerCase().contains(name.trim().toLowerCase())) {
                    continue;
                }
            } else if (type == 1 ? !mine : mine) {
                continue;
            }
            if (category != null && !"-1".equals(category) && !category.equals(s.category)) {
                continue;
            }
            list.add(s.info());
        }
        return Call.ok(list);
    }

    private JsonObject subscribe(String uid, JsonObject b, boolean add) {
        JsonElement sid = b.get("sid");
        Service s = sid == null || sid.isJsonNull() ? null : services.get(sid.getAsString());
        JsonElement user = b.get("username");
        if (user == null || user.isJsonNull() || !uid.equals(Accounts.name(user.getAsString()))) {
            return Call.fail("403", "Not your account");
        }
        if (s == null) {
            return unknown();
        }
        if (add) {
            subscribed(uid).add(s.id);
            return Call.ok(text(s.welcome));
        }
        if (!subscribed(uid).remove(s.id)) {
            return Call.fail("400", "You do not subscribe to " + s.name);
        }
        return Call.ok(null);
    }

    private JsonObject pushSwitch(String uid, Service s, String status) {
        if (s == null) {
            return unknown();
        }
        if ("1".equals(status)) {
            pushOff.remove(uid + "|" + s.id);
        } else if ("0".equals(status)) {
            pushOff.add(uid + "|" + s.id);
        } else {
            return Call.fail("400", "status is 1 or 0");
        }
        return Call.ok(null);
    }

    /** The reply to a keyword; "news" answers with the account's latest articles. */
    private JsonObject keyword(Service s, String keyword) {
        if (s == null) {
            return unknown();
        }
        String key = keyword == null ? "" : keyword.trim().toLowerCase();
        JsonObject reply = s.replies.get(key);
        if (reply != null) {
            return Call.ok(reply.deepCopy());
        }
        if (key.equals("news")) {
            JsonArray latest = new JsonArray();
            for (int i = s.pushes.size() - 1; i >= 0 && latest.size() < 3; i--) {
                JsonObject p = s.pushes.get(i);
                if (p.get("type").getAsString().equals("news")) {
                    latest.add(p.get("result").deepCopy());
                } else if (p.get("type").getAsString().equals("mult")) {
                    for (JsonElement e : p.get("result").getAsJsonArray()) {
                        if (latest.size() < 3) {
                            latest.add(e.deepCopy());
                        }
                    }
                }
            }
            if (latest.size() > 0) {
                JsonObject o = new JsonObject();
                o.addProperty("type", "mult");
                o.add("result", latest);
                return Call.ok(o);
            }
        }
        // no reply for this keyword: a text answer without text, so the app adds no reply
        JsonObject none = new JsonObject();
        none.addProperty("type", "text");
        return Call.ok(none);
    }

    /** The account's messages after lastId, unless the user switched its pushes off. */
    private JsonObject fetch(String uid, Service s, String deviceId, int lastId) {
        if (s == null) {
            return unknown();
        }
        if (!subscribed(uid).contains(s.id)) {
            return Call.fail("400", "You do not subscribe to " + s.name);
        }
        JsonArray result = new JsonArray();
        int newLast = lastId;
        if (!pushOff.contains(uid + "|" + s.id)) {
            for (JsonObject p : s.pushes) {
                int id = p.get("id").getAsInt();
                if (id > lastId) {
                    result.add(item(p));
                    newLast = Math.max(newLast, id);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("result", result);
        o.addProperty("resultSize", result.size());
        o.addProperty("oldLastId", newLast);
        o.addProperty("isNewPhone", !delivered.containsKey(uid + "|" + s.id + "|" + deviceId));
        return Call.ok(o);
    }

    private JsonObject confirm(String uid, Service s, String deviceId, int lastId) {
        if (s == null) {
            return unknown();
        }
        if (deviceId == null || lastId < 0 || lastId > s.lastPushId()) {
            return Call.fail("400", "Unknown device or message id");
        }
        delivered.put(uid + "|" + s.id + "|" + deviceId, lastId);
        return Call.ok(null);
    }

    /** The account's messages, newest first, HISTORY_PAGE a page. */
    private JsonObject history(String uid, Service s, int page) {
        if (s == null) {
            return unknown();
        }
        if (!subscribed(uid).contains(s.id)) {
            return Call.fail("400", "You do not subscribe to " + s.name);
        }
        JsonArray list = new JsonArray();
        int from = s.pushes.size() - 1 - (Math.max(page, 1) - 1) * HISTORY_PAGE;
        for (int i = from; i >= 0 && i > from - HISTORY_PAGE; i--) {
            list.add(item(s.pushes.get(i)));
        }
        return Call.ok(list);
    }

    private JsonObject stat(JsonObject b) {
        JsonElement sid = b.get("sid");
        if (sid == null || !services.containsKey(sid.getAsString()) || !"view".equals(string(b, "type"))
                || Users.get(String.valueOf(string(b, "mip"))) == null) {
            return Call.fail("400", "Unknown account, type or user");
        }
        b.addProperty("time", WsRoot.now());
        stats.add(b);
        return Call.ok(null);
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
