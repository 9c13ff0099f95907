package standin.out;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Users;

/**
 * The enterprise service bus (root /esb, base_out_esb); the service is chosen by the query field
 * alias:
 * - ccs.mideaout.getBerbonSign (GET, mysign, username): signs the MD5 the app made of a wallet
 *   request with the bus's RSA key -> {resSign}; the wallet checks it with the public key.
 * - ccs.mideaout.getPayEmployeeNo / getMktEmployeeCode (POST form arg0={"userId","token","sysId"})
 *   -> the user's guide account {retcode, errmsg, replyTime, employeeList:[{employeeCode, employeeId}]}.
 * - ccs.mideaout.getMktAccountWithdrawals (POST form arg0={"sysId","userId ","token","drawCash":[...]})
 *   -> pays the amounts out to the guide's bound cards {retcode, errmsg, replyTime}.
 * retcode "SUCC" is success. The employee and withdrawal answers are sent as text/html, as the bus does.
 */
final class Esb implements HttpHandler {

    static final String ROOT = "/esb";

    private static final KeyPair KEYS;

    static {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            KEYS = g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final OutWallet wallet;

    Esb(OutWallet wallet) {
        this.wallet = wallet;
    }

    static String sign(String text) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(KEYS.getPrivate());
            s.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean verify(String text, String sign) {
        if (text == null || sign == null || sign.isEmpty()) {
            return false;
        }
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(KEYS.getPublic());
            s.update(text.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getDecoder().decode(sign));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> q = Http.query(exchange);
            String alias = q.get("alias");
            if ("ccs.mideaout.getBerbonSign".equals(alias)) {
                String mysign = q.get("mysign");
                if (Users.get(q.get("username")) == null || mysign == null || !mysign.matches("[0-9a-f]{32}")) {
                    Http.json(exchange, 400, reply("FAIL", "签名参数不正确"));
                    return;
                }
                Map<String, Object> r = new LinkedHashMap<String, Object>();
                r.put("resSign", sign(mysign));
                Http.json(exchange, 200, r);
                return;
            }
            JsonObject arg0 = arg0(exchange);
            Map<String, Object> r;
            if ("ccs.mideaout.getPayEmployeeNo".equals(alias) || "ccs.mideaout.getMktEmployeeCode".equals(alias)) {
                r = employee(arg0);
            } else if ("ccs.mideaout.getMktAccountWithdrawals".equals(alias)) {
                r = withdraw(arg0);
            } else {
                r = reply("FAIL", "没有这个服务");
            }
            Http.send(exchange, 200, "text/html;charset=UTF-8", Http.GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.json(exchange, 500, reply("FAIL", "服务器内部错误"));
        }
    }

    private static JsonObject arg0(HttpExchange exchange) throws IOException {
        String raw = Http.fields(Http.body(exchange)).get("arg0");
        try {
            JsonElement e = raw == null ? null : JsonParser.parseString(raw);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** the user of the request: "userId" (or "userId " as the withdrawal spells it), which token repeats */
    private OutWallet.Account account(JsonObject arg0) {
        String uid = string(arg0, "userId");
        if (uid == null) {
            uid = string(arg0, "userId ");
        }
        if (uid == null || !uid.equals(string(arg0, "token")) || !"mmp".equals(string(arg0, "sysId"))) {
            return null;
        }
        return wallet.byUid(uid);
    }

    private Map<String, Object> employee(JsonObject arg0) {
        OutWallet.Account a = account(arg0);
        if (a == null) {
            return reply("FAIL", "未找到导购账户");
        }
        Map<String, Object> r = reply("SUCC", "");
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> e = new LinkedHashMap<String, String>();
        e.put("employeeCode", a.employeeCode);
        e.put("employeeId", a.employeeId);
        list.add(e);
        r.put("employeeList", list);
        return r;
    }

    private Map<String, Object> withdraw(JsonObject arg0) {
        OutWallet.Account a = account(arg0);
        if (a == null) {
            return reply("FAIL", "未找到导购账户");
        }
        JsonArray drawCash = arg0.has("drawCash") && arg0.get("drawCash").isJsonArray()
                ? arg0.getAsJsonArray("drawCash") : new JsonArray();
        List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
        for (JsonElement el : drawCash) {
            if (!el.isJsonObject()) {
                return reply("FAIL", "提现数据格式不正确");
            }
            Map<String, String> m = new LinkedHashMap<String, String>();
            for (Map.Entry<String, JsonElement> f : el.getAsJsonObject().entrySet()) {
                m.put(f.getKey(), f.getValue().isJsonNull() ? null : f.getValue().getAsString());
            }
            if (!a.user.uid.equals(m.get("token"))) {
                return reply("FAIL", "提现用户不符");
            }
            entries.add(m);
        }
        String refused = wallet.withdraw(a, entries);
        return refused == null ? reply("SUCC", "") : reply("FAIL", refused);
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Map<String, Object> reply(String retcode, String errmsg) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("retcode", retcode);
        r.put("errmsg", errmsg);
        r.put("replyTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return r;
    }
}
