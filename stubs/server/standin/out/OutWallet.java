package standin.out;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import standin.Users;

/**
 * The out-package wallet (root /outwallet, base_out_wallet_url): the guides' wallet accounts with
 * real-name data, the pay password (salted MD5, checked against one-time pay keys), bound bank
 * cards, the bank list, and the withdraw tokens that the ESB's withdrawal takes.
 *
 * Every call is a POST form {charset, out_user_id, partner, service, sign_type, version, extras...,
 * sign}. The sign is the ESB's RSA signature ({@link Esb#sign}) of the lower-case MD5 of the other
 * fields sorted by name, "k1=v1&k2=v2..."; a call whose sign does not verify is refused. Replies are
 * JSON {result_code ("0000" = success), result_msg, extras...}.
 */
final class OutWallet implements HttpHandler {

    static final String ROOT = "/outwallet";
    static final String SUCCESS = "0000";

    /** role tags of the users who hold an account (guides, salesmen, the Shenzhou wallet role) */
    private static final String[] ACCOUNT_ROLES = {"shoppers", "super_DG", "mt_salesman", "salesReport", "MideaLink_wallet"};
    /** what a new guide may withdraw, in fen */
    private static final long WITHDRAWABLE = 88800;
    private static final long RESET_MINUTES = 10;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** the SMS code this run sends for every pay password reset */
    static final String SMS_CODE = String.format("%06d", RANDOM.nextInt(1000000));

    private static final Map<String, String> SERVICES = new HashMap<String, String>();

    static {
        SERVICES.put("/userCreate.json", "create_guide_user");
        SERVICES.put("/userAccQuery.json", "guide_user_acc_query");
        SERVICES.put("/userQuery.json", "guide_user_query");
        SERVICES.put("/payPwdSalt.json", "guide_salt");
        SERVICES.put("/verifyPayPwd.json", "guide_verify_pay_pwd");
        SERVICES.put("/initPayPwd.json", "guide_init_pay_pwd");
        SERVICES.put("/modifyPayPwd.json", "guide_modify_pay_pwd");
        SERVICES.put("/preResetPayPwd.json", "guide_pre_reset_pay_pwd");
        SERVICES.put("/resetPayPwd.json", "guide_reset_pay_pwd");
        SERVICES.put("/bindCard.json", "guide_bind_card");
        SERVICES.put("/deleteCard.json", "guide_delete_card");
        SERVICES.put("/queryCard.json", "guide_query_card");
        SERVICES.put("/bankList.json", "guide_bank_list");
    }

    /** The banks that take guide cards: card BIN, swift code (assets/wallet/<swift>.png), name, card type. */
    private static final String[][] BANKS = {
            {"622202", "ICBKCNBJ", "工商银行", "1"},
            {"436742", "PCBCCNBJ", "建设银行", "1"},
            {"622848", "ABOCCNBJ", "农业银行", "1"},
            {"622588", "CMBCCNBS", "招商银行", "1"},
            {"625330", "ICBKCNBJ", "工商银行", "2"},
            {"439225", "CMBCCNBS", "招商银行", "2"},
    };

    static final class Card {
        String bindNo;
        String number;
        String[] bank;
        String bindTime;

        String tail() {
            return number.substring(number.length() - 4);
        }
    }

    static final class Account {
        final Users.User user;
        final String employeeId;
        final String employeeCode;
        final String salt = random(8);
        String realName;
        String credType = "1";
        String credCode;
        String mobileNo;
        /** MD5(pay password + salt), null until the pay password is set */
        String payPwdHash;
        final Set<String> payKeys = new HashSet<String>();
        /** pp_token -> token_key of each passed pay password check, taken by one withdrawal */
        final Map<String, String> withdrawTokens = new HashMap<String, String>();
        /** reset sessionId -> time it was issued */
        final Map<String, Long> resets = new HashMap<String, Long>();
        final List<Card> cards = new ArrayList<Card>();
        long withdrawable = WITHDRAWABLE;
        final List<Map<String, String>> withdrawals = new ArrayList<Map<String, String>>();

        Account(Users.User user) {
            this.user = user;
            this.employeeCode = user.employeeNo;
            this.employeeId = "W" + user.employeeNo;
            this.realName = user.name;
            this.mobileNo = user.mobile;
            this.credCode = "110101199001" + String.format("%06d", Math.abs(user.uid.hashCode()) % 1000000);
        }
    }

    private final Map<String, Account> byEmployeeId = new LinkedHashMap<String, Account>();
    private int nextBindNo = 1;

    OutWallet() {
        for (Users.User u : Users.all()) {
            for (String role : ACCOUNT_ROLES) {
                if (hasRole(u, role)) {
                    Account a = new Account(u);
                    byEmployeeId.put(a.employeeId, a);
                    break;
                }
            }
        }
    }

    static boolean hasRole(Users.User u, String role) {
        for (String r : u.roles.split(",")) {
            if (r.trim().equals(role)) {
                return true;
            }
        }
        return false;
    }

    synchronized Account byUid(String uid) {
        for (Account a : byEmployeeId.values()) {
            if (a.user.uid.equals(uid)) {
                return a;
            }
        }
        return null;
    }

    synchronized Account byEmployeeId(String employeeId) {
        return employeeId == null ? null : byEmployeeId.get(employeeId);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = Http.path(exchange, ROOT);
            if (path.equals("/berbon/getBerbonSign.do")) {
                Map<String, String> q = Http.query(exchange);
                Map<String, Object> reply = new LinkedHashMap<String, Object>();
                reply.put("resSign", String.valueOf(Esb.verify(q.get("sourceSign"), q.get("sign"))));
                Http.json(exchange, 200, reply);
                return;
            }
            String service = SERVICES.get(path);
            if (service == null || !"POST".equals(exchange.getRequestMethod())) {
                Http.json(exchange, 404, fail("404", "没有这个接口"));
                return;
            }
            Map<String, String> f = Http.fields(Http.body(exchange));
            Http.json(exchange, 200, call(service, f));
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.json(exchange, 500, fail("500", "服务器内部错误"));
        }
    }

    private synchronized Map<String, Object> call(String service, Map<String, String> f) {
        if (!service.equals(f.get("service"))) {
            return fail("1000", "接口名称不符");
        }
        if (!"MD5_RSA_TW".equals(f.get("sign_type")) || !"2.0.0.0".equals(f.get("version"))) {
            return fail("1000", "签名类型或报文版本不符");
        }
        if (!Esb.verify(signSource(f), f.get("sign"))) {
            return fail("1001", "签名错误");
        }
        Account a = byEmployeeId.get(f.get("out_user_id"));
        if (a == null) {
            return fail("1002", "钱包用户不存在");
        }
        Map<String, Object> r = ok();
        if (service.equals("guide_user_query")) {
            r.put("user_code", a.employeeId);
            r.put("real_name", a.realName);
            r.put("cred_type", a.credType);
            r.put("cred_code", mask(a.credCode, 4, 4));
            r.put("mobile_no", mask(a.mobileNo, 3, 4));
            r.put("has_pay_pwd", a.payPwdHash != null ? "1" : "0");
        } else if (service.equals("create_guide_user")) {
            for (String key : new String[]{"real_name", "cred_type", "cred_code", "mobile_no"}) {
                if (f.get(key) == null || f.get(key).isEmpty()) {
                    return fail("1000", "缺少参数 " + key);
                }
            }
            a.realName = f.get("real_name");
            a.credType = f.get("cred_type");
            a.credCode = f.get("cred_code");
            a.mobileNo = f.get("mobile_no");
            r.put("user_code", a.employeeId);
        } else if (service.equals("guide_user_acc_query")) {
            r.put("user_code", a.employeeId);
            r.put("real_name", a.realName);
            r.put("withdrawable", fen(a.withdrawable));
            r.put("withdrawals", a.withdrawals);
        } else if (service.equals("guide_salt")) {
            String payKey = random(16);
            a.payKeys.add(payKey);
            r.put("salt", a.salt);
            r.put("pay_key", payKey);
        } else if (service.equals("guide_verify_pay_pwd")) {
            Map<String, Object> refused = checkPayPwd(a, f.get("pay_pwd"), f.get("pay_key"));
            if (refused != null) {
                return refused;
            }
            String ppToken = random(16);
            String tokenKey = random(16);
            a.withdrawTokens.put(ppToken, tokenKey);
            r.put("pp_token", ppToken);
            r.put("token_key", tokenKey);
        } else if (service.equals("guide_init_pay_pwd")) {
            if (a.payPwdHash != null) {
                return fail("1004", "支付密码已设置");
            }
            Map<String, Object> refused = setPayPwd(a, f.get("pay_pwd"));
            if (refused != null) {
                return refused;
            }
        } else if (service.equals("guide_modify_pay_pwd")) {
            Map<String, Object> refused = checkPayPwd(a, f.get("orig_pay_pwd"), f.get("pay_key"));
            if (refused == null) {
                refused = setPayPwd(a, f.get("new_pay_pwd"));
            }
            if (refused != null) {
                return refused;
            }
        } else if (service.equals("guide_pre_reset_pay_pwd")) {
            String sessionId = random(12);
            a.resets.put(sessionId, System.currentTimeMillis());
            System.out.println("out stand-in: SMS to " + a.mobileNo + ": pay password reset code " + SMS_CODE);
            r.put("mobile_no", mask(a.mobileNo, 3, 4));
            r.put("sessionId", sessionId);
        } else if (service.equals("guide_reset_pay_pwd")) {
            Long issued = a.resets.get(f.get("sessionId"));
            if (issued == null || System.currentTimeMillis() - issued > RESET_MINUTES * 60 * 1000) {
                a.resets.remove(f.get("sessionId"));
                return fail("1006", "验证码已失效，请重新获取");
            }
            if (!SMS_CODE.equals(f.get("verify_code"))) {
                return fail("1007", "验证码错误");
            }
            Map<String, Object> refused = setPayPwd(a, f.get("new_pay_pwd"));
            if (refused != null) {
                return refused;
            }
            a.resets.remove(f.get("sessionId"));
        } else if (service.equals("guide_bind_card")) {
            String number = f.get("bank_card_no") == null ? "" : f.get("bank_card_no").replace(" ", "");
            if (!number.matches("[0-9]{16,19}")) {
                return fail("1010", "银行卡号格式不正确");
            }
            String[] bank = bank(number);
            if (bank == null) {
                return fail("1011", "暂不支持该银行卡");
            }
            for (Card c : a.cards) {
                if (c.number.equals(number)) {
                    return fail("1012", "该银行卡已绑定");
                }
            }
            Card c = new Card();
            c.bindNo = String.format("B%08d", nextBindNo++);
            c.number = number;
            c.bank = bank;
            c.bindTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            a.cards.add(c);
            r.put("bind_no", c.bindNo);
        } else if (service.equals("guide_delete_card")) {
            Card c = card(a, f.get("bind_no"));
            if (c == null) {
                return fail("1013", "银行卡不存在");
            }
            a.cards.remove(c);
        } else if (service.equals("guide_query_card")) {
            List<Map<String, String>> cards = new ArrayList<Map<String, String>>();
            for (Card c : a.cards) {
                Map<String, String> m = new LinkedHashMap<String, String>();
                m.put("bind_no", c.bindNo);
                m.put("card_tail", c.tail());
                m.put("card_type", c.bank[3]);
                m.put("bank_swift_code", c.bank[1]);
                m.put("bind_time", c.bindTime);
                cards.add(m);
            }
            r.put("cards", cards);
        } else if (service.equals("guide_bank_list")) {
            String cardType = f.get("card_type");
            List<Map<String, String>> banks = new ArrayList<Map<String, String>>();
            Set<String> seen = new HashSet<String>();
            for (String[] b : BANKS) {
                if ((cardType == null || cardType.isEmpty() || cardType.equals(b[3])) && seen.add(b[1] + b[3])) {
                    Map<String, String> m = new LinkedHashMap<String, String>();
                    m.put("bank_name", b[2]);
                    m.put("bank_type", b[1].substring(0, 4));
                    m.put("swift_code", b[1]);
                    m.put("card_type", b[3]);
                    banks.add(m);
                }
            }
            r.put("bank_list", banks);
        }
        return r;
    }

    /** Null when the pay password matches (its pay key is then used up), else the refusal. */
    private Map<String, Object> checkPayPwd(Account a, String payPwd, String payKey) {
        if (a.payPwdHash == null) {
            return fail("1003", "尚未设置支付密码");
        }
        if (payKey == null || !a.payKeys.remove(payKey)) {
            return fail("1008", "支付密码因子已失效，请重试");
        }
        if (!md5(a.payPwdHash + payKey).equals(payPwd)) {
            return fail("1005", "支付密码错误");
        }
        return null;
    }

    private Map<String, Object> setPayPwd(Account a, String payPwd) {
        if (payPwd == null || !payPwd.matches("[0-9]{6}")) {
            return fail("1009", "支付密码须为6位数字");
        }
        a.payPwdHash = md5(payPwd + a.salt);
        return null;
    }

    /**
     * Takes the amounts of one withdrawal (all or nothing): each entry names a card of the account
     * (bind number and tail), a pay password token pair and an amount in fen. Null when done, else
     * the reason it was refused.
     */
    synchronized String withdraw(Account a, List<Map<String, String>> entries) {
        long total = 0;
        Set<String> tokens = new HashSet<String>();
        for (Map<String, String> e : entries) {
            Card c = card(a, e.get("bindno"));
            if (c == null || !c.tail().equals(e.get("bankCardNo"))) {
                return "提现银行卡不存在";
            }
            String ppToken = e.get("ppToken");
            if (ppToken == null || !tokens.add(ppToken) || a.withdrawTokens.get(ppToken) == null
                    || !a.withdrawTokens.get(ppToken).equals(e.get("tokenKey"))) {
                return "支付密码校验已失效，请重新输入";
            }
            if (!"156".equals(e.get("currency"))) {
                return "币种不支持";
            }
            long amount;
            try {
                amount = Long.parseLong(e.get("payAmount"));
            } catch (NumberFormatException x) {
                return "提现金额不正确";
            }
            if (amount <= 0) {
                return "提现金额不正确";
            }
            total += amount;
        }
        if (entries.isEmpty()) {
            return "没有提现数据";
        }
        if (total > a.withdrawable) {
            return "可提现金额不足";
        }
        for (Map<String, String> e : entries) {
            a.withdrawTokens.remove(e.get("ppToken"));
            Map<String, String> w = new LinkedHashMap<String, String>();
            w.put("bindno", e.get("bindno"));
            w.put("payAmount", e.get("payAmount"));
            w.put("crmEntId", e.get("crmEntId"));
            w.put("setsofbooksId", e.get("setsofbooksId"));
            w.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            a.withdrawals.add(w);
        }
        a.withdrawable -= total;
        return null;
    }

    private static Card card(Account a, String bindNo) {
        for (Card c : a.cards) {
            if (c.bindNo.equals(bindNo)) {
                return c;
            }
        }
        return null;
    }

    private static String[] bank(String number) {
        for (String[] b : BANKS) {
            if (number.startsWith(b[0])) {
                return b;
            }
        }
        return null;
    }

    /** The MD5 the app signs: lower-case MD5 of every field but sign, sorted by name, k=v joined by &. */
    static String signSource(Map<String, String> f) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(f).entrySet()) {
            if (e.getKey().equals("sign")) {
                continue;
            }
            if (s.length() > 0) {
                s.append('&');
            }
            s.append(e.getKey()).append('=').append(e.getValue());
        }
        return md5(s.toString());
    }

    static Map<String, Object> ok() {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("result_code", SUCCESS);
        r.put("result_msg", "成功");
        return r;
    }

    static Map<String, Object> fail(String code, String msg) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("result_code", code);
        r.put("result_msg", msg);
        return r;
    }

    private static String mask(String s, int head, int tail) {
        if (s == null || s.length() <= head + tail) {
            return s;
        }
        StringBuilder m = new StringBuilder(s.substring(0, head));
        for (int i = head; i < s.length() - tail; i++) {
            m.append('*');
        }
        return m.append(s.substring(s.length() - tail)).toString();
    }

    private static String fen(long fen) {
        return String.format("%d.%02d", fen / 100, fen % 100);
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder s = new StringBuilder();
            for (byte x : md.digest(text.getBytes("UTF-8"))) {
                s.append(String.format("%02x", x & 0xff));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
