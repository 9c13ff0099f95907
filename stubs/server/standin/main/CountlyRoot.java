package standin.main;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The usage-report collector that the Countly SDK posts to ({server}/kafka-producer/actions/sendmsg):
 * form fields msgJson (one JSON object) and topic. Reports are kept per topic; the answer's
 * errorCode is "200" when one was taken.
 */
final class CountlyRoot implements HttpHandler {

    static final String ROOT = "/countly";

    private final Map<String, List<JsonObject>> topics = new LinkedHashMap<String, List<JsonObject>>();

    /** The reports taken under a topic, oldest first. */
    synchronized List<JsonObject> reports(String topic) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        if (topics.containsKey(topic)) {
            for (JsonObject o : topics.get(topic)) {
                out.add(o.deepCopy());
            }
        }
        return out;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Call c = new Call(exchange, ROOT);
        if (!c.isPost() || !c.path.equals("/kafka-producer/actions/sendmsg")) {
            c.notFound();
            return;
        }
        Map<String, String> form = c.form();
        String topic = form.get("topic");
        JsonObject message;
        try {
            message = JsonParser.parseString(String.valueOf(form.get("msgJson"))).getAsJsonObject();
        } catch (RuntimeException e) {
            message = null;
        }
        JsonObject answer = new JsonObject();
        if (message == null || topic == null || topic.isEmpty()) {
            answer.addProperty("errorCode", "400");
            answer.addProperty("errorMsg", "msgJson must be a JSON object and topic must be set");
        } else {
            synchronized (this) {
                List<JsonObject> list = topics.get(topic);
                if (list == null) {
                    list = new ArrayList<JsonObject>();
                    topics.put(topic, list);
                }
                list.add(message);
            }
            answer.addProperty("errorCode", "200");
            answer.addProperty("errorMsg", "success");
        }
        c.json(answer);
    }
}
