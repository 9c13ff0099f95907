/*
 * Serves two GET calls under ROOT. The token call checks the version, the platId and the caller's
 * wallet role, then issues a random token kept in memory with its issue time. The req call accepts
 * that token only for the same loginName and within TOKEN_MINUTES, and returns an HTML page with
 * the user's real name; otherwise it answers 403.
 */
package standin.out;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Shenzhou wallet (root /shenzhou, in place of its token host and its web host):
 * - GET /widget/wallet/pay1pay/{version}/auth/token?platId&loginName&ip&imei&mac -> a login token
 *   for a wallet user (loginName = the ESB employeeId of a user with the MideaLink_wallet role):
 *   {code: "0", msg, data: {token, token_time}}, else {code, msg}.
 * - GET /widget/wallet/pay1pay/{version}/auth/req?platId&loginName&token&...&tokenTime -> the wallet's
 *   start page for a valid, unexpired token (10 minutes), else 403.
 */
final class Shenzhou implements HttpHandler {

    static final String ROOT = "/shenzhou";
    private static final String VERSION = "2.0.0.0";
    private static final String PLAT_ID = "3";
    private static final long TOKEN_MINUTES = 10;
    private static final Pattern PATH = Pattern.compile("/widget/wallet/pay1pay/([^/]+)/auth/(token|req)");

    private final OutWallet wallet;
    /** token -> {loginName, issued millis} */
    private final Map<String, Object[]> tokens = new HashMap<String, Object[]>();

    Shenzhou(OutWallet wallet) {
        this.wallet = wallet;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher m = PATH.matcher(Http.path(exchange, ROOT));
        Map<String, String> q = Http.query(exchange);
        if (!m.matches()) {
            Http.json(exchange, 404, reply("404", "no such call"));
            return;
        }
        boolean known = VERSION.equals(m.group(1)) && PLAT_ID.equals(q.get("platId"));
        OutWallet.Account a = wallet.byEmployeeId(q.get("loginName"));
        if (m.group(2).equals("token")) {
            if (!known) {
                Http.json(exchange, 200, reply("1001", "平台或版本不正确"));
            } else if (a == null || !OutWallet.hasRole(a.user, "MideaLink_wallet")) {
                Http.json(exchange, 200, reply("1002", "该用户未开通钱包"));
            } else {
                String token = OutWallet.random(16);
                long now = System.currentTimeMillis();
                synchronized (tokens) {
                    tokens.put(token, new Object[]{a.employeeId, now});
                }
                Map<String, Object> r = reply("0", "成功");
                Map<String, String> data = new LinkedHashMap<String, String>();
                data.put("token", token);
                data.put("token_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now)));
                r.put("data", data);
                Http.json(exchange, 200, r);
            }
            return;
        }
        Object[] t;
        synchronized (tokens) {
            t = tokens.get(q.get("token"));
        }
        if (!known || a == null || t == null || !t[0].equals(a.employeeId)
                || System.currentTimeMillis() - (Long) t[1] > TOKEN_MINUTES * 60 * 1000) {
            Http.send(exchange, 403, "text/html;charset=UTF-8",
                    "<html><body><p>登录已失效，请重新进入钱包。</p></body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String page = "<html><head><meta charset=\"utf-8\"><title>钱包</title></head><body>"
                + "<h1>钱包</h1><p id=\"user\">" + a.realName + "</p></body></html>";
        Http.send(exchange, 200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> reply(String code, String msg) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("code", code);
        r.put("msg", msg);
        return r;
    }
}
