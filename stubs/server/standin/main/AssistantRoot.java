package standin.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.Users;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * base_group_assistant (GroupAssistantRestClient): records the messages a user sends to many
 * recipients at once and lists them back, newest first. Answers carry code 1 on success.
 */
final class AssistantRoot implements HttpHandler {

    static final String ROOT = "/ga";

    private final List<JsonObject> messages = new ArrayList<JsonObject>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Call c = new Call(exchange, ROOT);
        JsonObject answer;
        synchronized (this) {
            if (c.isPost() && c.path.equals("/recordMsg")) {
                answer = record(c.form());
            } else if (c.isGet() && c.path.equals("/listPageLastMsg")) {
                answer = list(bare(c.q("jid")), c.qInt("page", 1), c.qInt("size", 10));
            } else {
                answer = null;
            }
        }
        if (answer == null) {
            c.notFound();
        } else {
            c.json(answer);
        }
    }

    private static String bare(String jid) {
        return jid == null ? "" : jid.split("/")[0];
    }

    private static boolean known(String jid) {
        int at = jid.indexOf('@');
        return at > 0 && Users.get(jid.substring(0, at)) != null;
    }

    private JsonObject record(Map<String, String> form) {
        String sJid = bare(form.get("sJid"));
        String rJids = form.get("rJids");
        String rNames = form.get("rNames");
        String msg = form.get("msg");
        if (!known(sJid) || rJids == null || rJids.isEmpty() || msg == null || msg.trim().isEmpty()) {
            return answer(0, "Sender, recipients or message missing", null);
        }
        String[] jids = rJids.split(",");
        if (rNames == null || rNames.split(",", -1).length != jids.length) {
            return answer(0, "Recipients and names differ in number", null);
        }
        for (String jid : jids) {
            if (!known(bare(jid))) {
                return answer(0, "Unknown recipient " + jid, null);
            }
        }
        JsonObject m = new JsonObject();
        m.addProperty("sJid", sJid);
        m.addProperty("sName", form.get("sName"));
        m.addProperty("rJids", rJids);
        m.addProperty("rNames", rNames);
        m.addProperty("msg", msg);
        m.addProperty("createTime", WsRoot.now());
        messages.add(m);
        return answer(1, "success", null);
    }

    private JsonObject list(String sJid, int page, int size) {
        if (page < 1 || size < 1) {
            return answer(0, "page and size start at 1", null);
        }
        List<JsonObject> mine = new ArrayList<JsonObject>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).get("sJid").getAsString().equals(sJid)) {
                mine.add(messages.get(i));
            }
        }
        JsonArray list = new JsonArray();
        int from = (page - 1) * size;
        for (int i = from; i < mine.size() && i < from + size; i++) {
            list.add(mine.get(i).deepCopy());
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("page", page);
        data.addProperty("hasNextPage", from + size < mine.size());
        return answer(1, "success", data);
    }

    private static JsonObject answer(int code, String msg, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }
}
