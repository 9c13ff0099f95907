package standin.out;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.Users;

/**
 * The supply-chain edition's calls.
 * - Unread counts (root /chain on this server, base_out_chain): GET /countUntreatData?userJid=
 *   -> {result: 1, data: {module identifier: open items}} for a supplier, {result: 0} otherwise.
 * - The company user search (ChainRestClient, root base_ws: mounted by the main stand-in at
 *   {@link #WS_ROOT}): POST /user/search?sessionKey= with {keyword, pageno, pagesize} ->
 *   {result, msgCode, erorrCode, content: {users: [{jid, name, position}], pagesize: the page number}}
 *   over the company's users (standin.Users without the suppliers) and the sales directory below.
 */
public final class Chain {

    /** where the main stand-in mounts {@link #userSearch} (base_ws + "/chain") */
    public static final String WS_ROOT = "/ws/chain";
    static final String ROOT = "/chain";

    /** Resolves the session key of the main back end to its user. */
    public interface Sessions {
        /** the uid of the session, or null when there is no such session */
        String uid(String sessionKey);
    }

    /** open items per supplier uid and module */
    private static final Map<String, Map<String, Integer>> UNTREATED = new HashMap<String, Map<String, Integer>>();

    /** company staff that are not app users: {uid, name, position} */
    private static final List<String[]> DIRECTORY = new ArrayList<String[]>();

    static {
        for (Users.User u : Users.all()) {
            if (OutWallet.hasRole(u, "supplier")) {
                Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
                counts.put("com.branoro.mip.todo", 2);
                counts.put("com.branoro.msd.taskManagerNew", 1);
                UNTREATED.put(u.uid, counts);
            }
        }
        String[] regions = {"North", "East", "South", "West"};
        for (int i = 1; i <= 40; i++) {
            String n = String.format("%02d", i);
            DIRECTORY.add(new String[]{"sales" + n, "Sales Rep " + n, "Sales " + regions[i % 4]});
        }
    }

    private Chain() {
    }

    /** The unread counts handler of this server's /chain root. */
    static HttpHandler unread() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!Http.path(exchange, ROOT).equals("/countUntreatData")) {
                    Http.json(exchange, 404, result(0));
                    return;
                }
                String jid = Http.query(exchange).get("userJid");
                String uid = jid == null ? null : jid.split("@")[0];
                Map<String, Integer> counts;
                synchronized (UNTREATED) {
                    counts = UNTREATED.get(uid);
                    counts = counts == null ? null : new LinkedHashMap<String, Integer>(counts);
                }
                if (counts == null) {
                    Http.json(exchange, 200, result(0));
                    return;
                }
                Map<String, Object> r = result(1);
                r.put("data", counts);
                Http.json(exchange, 200, r);
            }
        };
    }

    /** The user search handler, for the main stand-in's {@link #WS_ROOT}. */
    public static HttpHandler userSearch(final Sessions sessions) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!Http.path(exchange, WS_ROOT).equals("/user/search") || !"POST".equals(exchange.getRequestMethod())) {
                    Http.json(exchange, 404, fail("404", "no such call"));
                    return;
                }
                if (sessions.uid(Http.query(exchange).get("sessionKey")) == null) {
                    Http.json(exchange, 200, fail("401", "会话已失效，请重新登录"));
                    return;
                }
                JsonObject body;
                try {
                    JsonElement e = JsonParser.parseString(Http.body(exchange));
                    body = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                } catch (RuntimeException e) {
                    body = new JsonObject();
                }
                int pageNo = number(body, "pageno", 1);
                int pageSize = number(body, "pagesize", 30);
                if (pageNo < 1 || pageSize < 1) {
                    Http.json(exchange, 200, fail("400", "分页参数不正确"));
                    return;
                }
                String keyword = body.has("keyword") && !body.get("keyword").isJsonNull()
                        ? body.get("keyword").getAsString().trim().toLowerCase(Locale.ROOT) : "";
                List<Map<String, String>> found = new ArrayList<Map<String, String>>();
                for (Users.User u : Users.all()) {
                    if (!OutWallet.hasRole(u, "supplier")) {
                        add(found, keyword, u.uid, u.name, u.department, u.mobile);
                    }
                }
                for (String[] d : DIRECTORY) {
                    add(found, keyword, d[0], d[1], d[2], "");
                }
                int from = Math.min((pageNo - 1) * pageSize, found.size());
                Map<String, Object> content = new LinkedHashMap<String, Object>();
                content.put("users", found.subList(from, Math.min(from + pageSize, found.size())));
                content.put("pagesize", pageNo);
                Map<String, Object> r = new LinkedHashMap<String, Object>();
                r.put("result", true);
                r.put("msgCode", "success");
                r.put("erorrCode", "200");
                r.put("content", content);
                Http.json(exchange, 200, r);
            }
        };
    }

    private static void add(List<Map<String, String>> found, String keyword, String uid, String name,
                            String position, String mobile) {
        if (keyword.isEmpty() || uid.toLowerCase(Locale.ROOT).contains(keyword)
                || name.toLowerCase(Locale.ROOT).contains(keyword) || mobile.contains(keyword)) {
            Map<String, String> m = new LinkedHashMap<String, String>();
            m.put("jid", uid + "@" + Users.DOMAIN);
            m.put("name", name);
            m.put("position", position);
            found.add(m);
        }
    }

    private static int number(JsonObject o, String key, int def) {
        try {
            return o.has(key) ? Integer.parseInt(o.get(key).getAsString().trim()) : def;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Map<String, Object> result(int result) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("result", result);
        return r;
    }

    private static Map<String, Object> fail(String code, String msg) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("result", false);
        r.put("msgCode", msg);
        r.put("erorrCode", code);
        return r;
    }
}
