package standin.main;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request to the main stand-in and its answer: the path below the handler's root, the
 * query and form fields, the body, and helpers that write the back end's JSON envelope
 * {"result":..,"msgCode":..,"erorrCode":..,"content":..}.
 */
final class Call {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final HttpExchange exchange;
    final String method;
    /** the request path below the handler's root, e.g. "/login" */
    final String path;
    final Map<String, String> query;
    private byte[] body;

    Call(HttpExchange exchange, String root) {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        String raw = exchange.getRequestURI().getPath();
        this.path = raw.length() > root.length() ? raw.substring(root.length()) : "/";
        this.query = fields(exchange.getRequestURI().getRawQuery());
    }

    String q(String name) {
        return query.get(name);
    }

    int qInt(String name, int def) {
        try {
            return Integer.parseInt(query.get(name));
        } catch (Exception e) {
            return def;
        }
    }

    byte[] body() throws IOException {
        if (body == null) {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            body = out.toByteArray();
        }
        return body;
    }

    String bodyText() throws IOException {
        return new String(body(), StandardCharsets.UTF_8);
    }

    /** The JSON body as an object; an empty object when there is none or it is not JSON. */
    JsonObject json() throws IOException {
        try {
            JsonElement e = JsonParser.parseString(bodyText());
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    Map<String, String> form() throws IOException {
        return fields(bodyText());
    }

    boolean isGet() {
        return "GET".equals(method);
    }

    boolean isPost() {
        return "POST".equals(method);
    }

    /** Decodes "a=1&b=2" (URL-encoded, UTF-8); a key without "=" maps to "". */
    static Map<String, String> fields(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(k), decode(v));
        }
        return map;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** {"result":true,"msgCode":"success","erorrCode":"200","content":content} */
    static JsonObject ok(Object content) {
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        o.addProperty("msgCode", "success");
        o.addProperty("erorrCode", "200");
        if (content != null) {
            o.add("content", content instanceof JsonElement ? (JsonElement) content : GSON.toJsonTree(content));
        }
        return o;
    }

    /** {"result":false,"msgCode":message,"erorrCode":code} */
    static JsonObject fail(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", false);
        o.addProperty("msgCode", message);
        o.addProperty("erorrCode", code);
        return o;
    }

    void json(Object answer) throws IOException {
        String text = answer instanceof JsonElement ? GSON.toJson((JsonElement) answer) : GSON.toJson(answer);
        send(200, "application/json;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void text(int status, String text) throws IOException {
        send(status, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    void notFound() throws IOException {
        text(404, "no such resource: " + method + " " + exchange.getRequestURI().getPath());
    }
}
