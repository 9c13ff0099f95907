package standin.wallet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import standin.SsoTokens;
import standin.Users;

/**
 * Stand-in for the wallet server (root /wallet, base_wallet) and the red-envelope server (root
 * /lm, base_lm_url) on 127.0.0.1:18081. State lives in memory: one {@link Bank} holds the wallet
 * accounts, {@link LuckyMoney} the envelopes, paid from that bank.
 *
 * Wallet calls: POST form, user from the ssoToken query parameter (tokens of {@link SsoTokens}),
 * reply {success,resultCode,resultMsg,engMsg,content}. A merchant's server opens orders with POST
 * /wallet/merchant/order.json (form payer, amount in cents, goodsName; reply content {tradeNo}),
 * which the app then pays or checks through /common/trade.json. Red-envelope calls: GET getNonce/statuscode,
 * the others POST form signed with the appKey/nonce/sign/cnonce headers, reply {code,data}.
 */
public final class WalletServer {

    public static final int PORT = 18081;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static HttpServer server;

    static final Bank BANK = new Bank();
    static final LuckyMoney LUCKY_MONEY = new LuckyMoney(BANK);

    private WalletServer() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            s.createContext("/wallet", new WalletHandler());
            s.createContext("/lm", new LuckyMoneyHandler());
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
            server = s;
        } catch (BindException e) {
            // already bound: another start in this machine serves it
        } catch (IOException e) {
            throw new IllegalStateException("wallet stand-in did not start", e);
        }
    }

    /** The SMS verification code this server run sends for every SMS step. */
    public static String smsCode() {
        return Bank.SMS_CODE;
    }

    /**
     * Forgets every nonce issued so far, as the red-envelope server does when its nonces expire or
     * it restarts; a client that signs with an old nonce is then refused.
     */
    public static void expireNonces() {
        LUCKY_MONEY.expireNonces();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("wallet stand-in on 127.0.0.1:" + PORT + " (SMS code " + smsCode() + ")");
        Thread.currentThread().join();
    }

    /** /wallet/...: the wallet server API. */
    private static final class WalletHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath().substring("/wallet".length());
                Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
                String body = readBody(exchange);
                Users.User user = Users.get(SsoTokens.uid(query.get("ssoToken")));
                Object reply;
                if (path.equals("/merchant/order.json")) {
                    // a merchant's own server (an H5 module's back end) opens an order for a user
                    reply = BANK.merchantOrder(parseForm(body));
                } else if (path.equals("/payment/updateSetting.json") || path.equals("/order/submit.json")) {
                    JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                    reply = BANK.handleJson(path, user, json);
                } else {
                    reply = BANK.handle(path, user, parseForm(body));
                }
                if (reply == null) {
                    send(exchange, 404, Bank.fail("404", "没有这个接口", "No such call"));
                } else {
                    send(exchange, 200, reply);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, Bank.fail("500", "服务器内部错误", "Server error"));
            }
        }
    }

    /** /lm/...: the red-envelope server API. */
    private static final class LuckyMoneyHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath().substring("/lm".length());
                Map<String, String> form = parseForm(readBody(exchange));
                if (path.equals("/getNonce")) {
                    send(exchange, 200, LUCKY_MONEY.issueNonce());
                    return;
                }
                if (path.equals("/statuscode")) {
                    send(exchange, 200, LuckyMoney.statusCodes());
                    return;
                }
                if (!LUCKY_MONEY.checkSign(form, exchange.getRequestHeaders().getFirst("appKey"),
                        exchange.getRequestHeaders().getFirst("nonce"), exchange.getRequestHeaders().getFirst("sign"))) {
                    // the app's error handler reads a 5xx body as {code} and shows that code's text
                    send(exchange, 500, LuckyMoney.code(LuckyMoney.PARAM_ERROR));
                    return;
                }
                Object reply = LUCKY_MONEY.handle(path, form);
                if (reply == null) {
                    send(exchange, 404, LuckyMoney.code(LuckyMoney.FAILED));
                } else {
                    send(exchange, 200, reply);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, LuckyMoney.code(LuckyMoney.ERROR));
            }
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return form;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!form.containsKey(key)) {
                form.put(key, value);
            }
        }
        return form;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, Object reply) throws IOException {
        JsonElement json = reply instanceof JsonElement ? (JsonElement) reply : GSON.toJsonTree(reply);
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
