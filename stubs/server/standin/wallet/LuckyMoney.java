/*
 * Keeps red envelopes in memory and answers requests by path. handle, which is synchronized, sends
 * each path to generate, the statistics and paging methods, or the per-envelope actions; it
 * returns null for a path it does not know. generate checks the sender's sso token and the amount
 * and quantity limits, then charges the sender through Bank. It fixes every share amount up front
 * with splitAmounts, then stores the envelope under an increasing rid. rob reserves the next fixed
 * amount for a receiver, and split opens that share and credits it through Bank; split first calls
 * rob when the receiver holds no share yet. Before any per-envelope action, refundIfExpired pays
 * the unopened rest back to the sender once the envelope is 24 hours old, and only the first time.
 * checkSign accepts only a nonce that issueNonce gave out in the last two hours; handle never
 * calls it.
 */
package standin.wallet;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import standin.SsoTokens;
import standin.Users;

/**
 * Red envelopes: generated and paid through the wallet {@link Bank} (balance or card, pay
 * password), sent to chats or people, robbed (a share is reserved) and split (the share is opened
 * and credited to the receiver's balance). Lucky envelopes are split at random, Common and Direct
 * ones evenly; Direct ones only for the chosen receivers. Unopened money goes back to the sender
 * once an envelope has expired (24 hours). Amounts are yuan on the wire, cents inside.
 */
final class LuckyMoney {

    static final int SUCCESS = 1;
    static final int FAILED = 2;
    static final int ERROR = 3;
    static final int PARAM_ERROR = 4;
    static final int GONE = 10;
    static final int GRABBED = 11;
    static final int ALREADY_GRABBED = 12;
    static final int OPENED = 14;
    static final int ALREADY_OPENED = 15;
    static final int NO_PRIZE = 16;
    static final int EXPIRED = 17;
    static final int BAD_AMOUNT = 20;
    static final int BAD_QUANTITY = 21;
    static final int NOT_ENOUGH = 22;
    static final int TOO_MUCH = 23;
    static final int PAY_FAILED = 31;
    static final int SOLD_OUT = 40001;

    /** base_appkey */
    static final String APP_KEY = "connect-appkey";
    private static final long NONCE_LIFE_MS = 2L * 60 * 60 * 1000;
    private static final long EXPIRY_MS = 24L * 60 * 60 * 1000;
    private static final int LUCKY = 1;
    private static final int DIRECT = 3;

    private final Bank bank;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Long> nonces = new ConcurrentHashMap<String, Long>();
    private final Map<Integer, Envelope> envelopes = new LinkedHashMap<Integer, Envelope>();
    private int nextRid = 1;
    private int nextSendRecordId = 1;

    private static final class Share {
        String jid;
        long amount;
        boolean opened;
        long openTime;
        String message = "";
    }

    private static final class Envelope {
        int rid;
        Users.User sender;
        int type;
        String message;
        int quantity;
        long total;
        long created = System.currentTimeMillis();
        /** the amounts of the shares, fixed when the envelope is made */
        List<Long> amounts;
        /** shares robbed, in order */
        final List<Share> shares = new ArrayList<Share>();
        /** Direct: the chosen receivers */
        final Set<String> directReceivers = new LinkedHashSet<String>();
        /** single contacts it was sent to; anyone may rob once it went to a group */
        final Set<String> contacts = new LinkedHashSet<String>();
        boolean sentToGroup;
        int sendRecordId;
        boolean refunded;

        Share shareOf(String jid) {
            for (Share share : shares) {
                if (share.jid.equals(jid)) {
                    return share;
                }
            }
            return null;
        }

        int openedCount() {
            int n = 0;
            for (Share share : shares) {
                if (share.opened) {
                    n++;
                }
            }
            return n;
        }

        long openedAmount() {
            long sum = 0;
            for (Share share : shares) {
                if (share.opened) {
                    sum += share.amount;
                }
            }
            return sum;
        }

        boolean splitOver() {
            return openedCount() == quantity;
        }

        boolean expired() {
            return System.currentTimeMillis() - created > EXPIRY_MS;
        }
    }

    LuckyMoney(Bank bank) {
        this.bank = bank;
    }

    // ---------------------------------------------------------------- replies

    static Map<String, Object> code(int code) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("code", code);
        return reply;
    }

    private static Map<String, Object> data(int code, Object data) {
        Map<String, Object> reply = code(code);
        reply.put("data", data);
        return reply;
    }

    static Map<String, Object> statusCodes() {
        Map<String, String> codes = new LinkedHashMap<String, String>();
        codes.put("1", "成功");
        codes.put("2", "失败");
        codes.put("3", "异常");
        codes.put("4", "参数错误");
        codes.put("10", "手慢了,红包派完了");
        codes.put("11", "抢到了");
        codes.put("12", "抢过了");
        codes.put("13", "手慢了,红包派完了");
        codes.put("14", "拆到了");
        codes.put("15", "拆过了");
        codes.put("16", "抱歉，您没有得奖，请继续努力");
        codes.put("17", "手慢了,红包过期了");
        codes.put("20", "金额数据不对，最多保留两位小数！");
        codes.put("21", "数量不对！");
        codes.put("22", "人数太多，钱不够分！");
        codes.put("23", "钱太多了！");
        codes.put("31", "支付失败");
        codes.put("40001", "红包已经抢完，不能继续发此红包！");
        return data(SUCCESS, codes);
    }

    // ---------------------------------------------------------------- signing

    Map<String, Object> issueNonce() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder nonce = new StringBuilder();
        for (byte x : b) {
            nonce.append(String.format("%02x", x & 0xff));
        }
        nonces.put(nonce.toString(), System.currentTimeMillis());
        return data(SUCCESS, nonce.toString());
    }

    void expireNonces() {
        nonces.clear();
    }

    /**
     * sign = upper(md5("k=v&" for every non-empty field in key order + "appKey=KEY&nonce=NONCE")),
     * with the app key and a nonce this server issued in the last two hours.
     */
    boolean checkSign(Map<String, String> form, String appKey, String nonce, String sign) {
        Long issued = nonce == null ? null : nonces.get(nonce);
        if (!APP_KEY.equals(appKey) || issued == null || System.currentTimeMillis() - issued > NONCE_LIFE_MS
                || sign == null) {
            return false;
        }
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(form).entrySet()) {
            if (!e.getValue().isEmpty()) {
                content.append(e.getKey()).append("=").append(e.getValue()).append("&");
            }
        }
        content.append("appKey=").append(appKey).append("&nonce=").append(nonce);
        return sign.equals(Bank.md5(content.toString()).toUpperCase());
    }

    // ---------------------------------------------------------------- calls

    synchronized Object handle(String path, Map<String, String> f) {
        if (path.equals("/generateRedEnvelope")) {
            return generate(f);
        }
        if (path.equals("/getRedEnvelopeStatisticalByJid")) {
            return statistics(f, true);
        }
        if (path.equals("/getRedEnvelopeStatisticalByReceivedId")) {
            return statistics(f, false);
        }
        if (path.equals("/getRedEnvelopeByJid")) {
            return sentPage(f);
        }
        if (path.equals("/getRedEnvelopeByReceivedId")) {
            return receivedPage(f);
        }
        if (!path.equals("/getRedEnvelope") && !path.equals("/robRedEnvelope") && !path.equals("/splitRedEnvelope")
                && !path.equals("/saveMessage") && !path.equals("/sendRedEnvelope")) {
            return null;
        }
        Envelope e = envelope(f.get("rid"));
        if (e == null) {
            return code(FAILED);
        }
        refundIfExpired(e);
        if (path.equals("/getRedEnvelope")) {
            return data(SUCCESS, detail(e, f));
        } else if (path.equals("/robRedEnvelope")) {
            return code(rob(e, jid(f.get("jid"))));
        } else if (path.equals("/splitRedEnvelope")) {
            return split(e, jid(f.get("jid")));
        } else if (path.equals("/saveMessage")) {
            Share share = e.shareOf(jid(f.get("jid")));
            if (share == null || !share.opened) {
                return code(FAILED);
            }
            share.message = f.containsKey("msg") ? f.get("msg") : "";
            return code(SUCCESS);
        } else {
            // /sendRedEnvelope
            if (e.expired()) {
                return code(EXPIRED);
            }
            if (e.splitOver()) {
                return code(SOLD_OUT);
            }
            if (e.type == DIRECT) {
                Set<String> receivers = new LinkedHashSet<String>(e.directReceivers);
                receivers.addAll(jids(f.get("received_ids")));
                if (receivers.size() > e.quantity) {
                    return code(BAD_QUANTITY);
                }
                e.directReceivers.addAll(receivers);
            }
            addReceiver(e, f.get("received_id"));
            e.sendRecordId = nextSendRecordId++;
            Map<String, Object> d = new LinkedHashMap<String, Object>();
            d.put("sendRecordId", e.sendRecordId);
            return data(SUCCESS, d);
        }
    }

    private Object generate(Map<String, String> f) {
        Users.User sender = Users.get(uid(f.get("jid")));
        String ssoToken = f.containsKey("ssoToken") ? decode(f.get("ssoToken")) : null;
        if (sender == null || !sender.uid.equals(SsoTokens.uid(ssoToken))) {
            return code(PARAM_ERROR);
        }
        int type;
        int quantity;
        long total;
        try {
            type = Integer.parseInt(f.get("type"));
            quantity = Integer.parseInt(f.get("quantity"));
        } catch (NumberFormatException ex) {
            return code(PARAM_ERROR);
        }
        if (type < LUCKY || type > DIRECT) {
            return code(PARAM_ERROR);
        }
        try {
            BigDecimal yuan = new BigDecimal(f.get("total_amount"));
            if (yuan.signum() <= 0 || yuan.scale() > 2) {
                return code(BAD_AMOUNT);
            }
            total = yuan.movePointRight(2).longValueExact();
        } catch (RuntimeException ex) {
            return code(BAD_AMOUNT);
        }
        if (quantity < 1 || quantity > (type == DIRECT ? 10 : 1000)) {
            return code(BAD_QUANTITY);
        }
        if (total < quantity) {
            return code(NOT_ENOUGH);
        }
        // the leader's envelope (src "mxp") has no upper limits
        if (!"mxp".equals(f.get("src"))) {
            long perShareLimit = type == DIRECT ? 100000 : 20000;
            if (total > 1000000 || total > perShareLimit * quantity) {
                return code(TOO_MUCH);
            }
        }
        String tradeNo;
        try {
            tradeNo = bank.payLuckyMoney(sender, total, f.get("payType"), f.get("bindNo"), f.get("payPwd"),
                    f.get("message"));
        } catch (Bank.WalletError ex) {
            Map<String, Object> d = new LinkedHashMap<String, Object>();
            d.put("resultCode", ex.code);
            d.put("resultMsg", ex.getMessage());
            return data(PAY_FAILED, d);
        }
        Envelope e = new Envelope();
        e.rid = nextRid++;
        e.sender = sender;
        e.type = type;
        e.message = f.containsKey("message") ? f.get("message") : "";
        e.quantity = quantity;
        e.total = total;
        e.amounts = splitAmounts(total, quantity, type == LUCKY);
        e.directReceivers.addAll(jids(f.get("received_ids")));
        addReceiver(e, f.get("received_id"));
        e.sendRecordId = nextSendRecordId++;
        envelopes.put(e.rid, e);
        System.out.println("[lm stand-in] envelope " + e.rid + " by " + sender.uid + ", paid by trade " + tradeNo);
        return data(SUCCESS, detail(e, f));
    }

    /** Lucky: each share at random between 1 cent and twice the average left; else even shares. */
    private List<Long> splitAmounts(long total, int quantity, boolean lucky) {
        List<Long> amounts = new ArrayList<Long>();
        long left = total;
        for (int i = 0; i < quantity - 1; i++) {
            int sharesLeft = quantity - i;
            long amount;
            if (lucky) {
                long upper = Math.max(1, Math.min(2 * left / sharesLeft, left - (sharesLeft - 1)));
                amount = 1 + (long) (random.nextDouble() * upper);
                amount = Math.min(amount, upper);
            } else {
                amount = total / quantity;
            }
            amounts.add(amount);
            left -= amount;
        }
        amounts.add(left);
        if (lucky) {
            Collections.shuffle(amounts, random);
        }
        return amounts;
    }

    private int rob(Envelope e, String jid) {
        Share mine = e.shareOf(jid);
        if (mine != null) {
            return mine.opened ? ALREADY_OPENED : ALREADY_GRABBED;
        }
        if (e.expired()) {
            return EXPIRED;
        }
        if (e.type == DIRECT ? !e.directReceivers.contains(jid) : !e.sentToGroup && !e.contacts.contains(jid)) {
            // the sender of an envelope to one contact sees its details
            return jid.equals(e.sender.jid()) && e.type != DIRECT ? ALREADY_OPENED : NO_PRIZE;
        }
        if (e.shares.size() >= e.quantity) {
            return GONE;
        }
        Share share = new Share();
        share.jid = jid;
        share.amount = e.amounts.get(e.shares.size());
        e.shares.add(share);
        return GRABBED;
    }

    private Object split(Envelope e, String jid) {
        Users.User receiver = Users.get(uid(jid));
        if (receiver == null) {
            return code(PARAM_ERROR);
        }
        Share mine = e.shareOf(jid);
        if (mine == null) {
            int robbed = rob(e, jid);
            if (robbed != GRABBED) {
                return code(robbed);
            }
            mine = e.shareOf(jid);
        }
        if (mine.opened) {
            return code(ALREADY_OPENED);
        }
        if (e.expired()) {
            return code(EXPIRED);
        }
        mine.opened = true;
        mine.openTime = System.currentTimeMillis();
        bank.receiveLuckyMoney(receiver, mine.amount, e.sender.name);
        Map<String, Object> d = new LinkedHashMap<String, Object>();
        d.put("rid", e.rid);
        d.put("sendRecordId", e.sendRecordId);
        d.put("jid", e.sender.jid());
        d.put("splitQuantity", e.openedCount());
        d.put("quantity", e.quantity);
        return data(OPENED, d);
    }

    private void refundIfExpired(Envelope e) {
        if (e.expired() && !e.refunded) {
            e.refunded = true;
            long left = e.total - e.openedAmount();
            if (left > 0) {
                bank.receiveLuckyMoney(e.sender, left, "红包退款");
            }
        }
    }

    private Map<String, Object> detail(Envelope e, Map<String, String> f) {
        String asker = jid(f.get("jid"));
        Map<String, Object> d = summary(e);
        Share mine = e.shareOf(asker);
        d.put("mySplitAmount", mine != null && mine.opened ? yuan(mine.amount) : 0d);
        int pageIndex = intOr(f.get("dtlPageIndex"), 1);
        int pageSize = intOr(f.get("dtlPageSize"), 10);
        List<Share> opened = new ArrayList<Share>();
        for (Share share : e.shares) {
            if (share.opened) {
                opened.add(0, share);
            }
        }
        Share best = bestLuck(e);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        int from = Math.max(0, (pageIndex - 1) * pageSize);
        for (int i = from; i < opened.size() && i < from + pageSize; i++) {
            Share share = opened.get(i);
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("jid", share.jid);
            row.put("bestLuck", share == best);
            row.put("message", share.message);
            row.put("openTime", Bank.time19(share.openTime));
            row.put("amount", yuan(share.amount));
            list.add(row);
        }
        Map<String, Object> dtls = new LinkedHashMap<String, Object>();
        dtls.put("hasNextPage", from + pageSize < opened.size());
        dtls.put("list", list);
        d.put("redEnvelopeDtls", dtls);
        return d;
    }

    private Map<String, Object> summary(Envelope e) {
        Map<String, Object> d = new LinkedHashMap<String, Object>();
        d.put("jid", e.sender.jid());
        d.put("rid", e.rid);
        d.put("type", e.type);
        d.put("message", e.message);
        d.put("sendRecordId", e.sendRecordId);
        d.put("resultCode", "0");
        d.put("resultMsg", "");
        d.put("sendee", join(e.directReceivers));
        d.put("splitOver", e.splitOver());
        d.put("quantity", e.quantity);
        d.put("totalAmount", yuan(e.total));
        d.put("splitAmount", yuan(e.openedAmount()));
        d.put("unitAmount", yuan(e.total / e.quantity));
        d.put("receivedCount", e.openedCount());
        long lastOpen = 0;
        for (Share share : e.shares) {
            lastOpen = Math.max(lastOpen, share.openTime);
        }
        d.put("duration", e.splitOver() ? lastOpen - e.created : 0);
        d.put("expiredTime", Bank.time19(e.created + EXPIRY_MS));
        d.put("createTime", Bank.time19(e.created));
        return d;
    }

    /** The largest share of a Lucky envelope once every share is opened. */
    private static Share bestLuck(Envelope e) {
        if (e.type != LUCKY || !e.splitOver()) {
            return null;
        }
        Share best = null;
        for (Share share : e.shares) {
            if (best == null || share.amount > best.amount) {
                best = share;
            }
        }
        return best;
    }

    private Object statistics(Map<String, String> f, boolean sent) {
        String jid = jid(f.get("jid"));
        long total = 0;
        int quantity = 0;
        int bestLuckQuantity = 0;
        for (Envelope e : envelopes.values()) {
            if (sent) {
                if (e.sender.jid().equals(jid) && inYear(e.created, f.get("year"))) {
                    total += e.total;
                    quantity++;
                }
            } else {
                Share mine = e.shareOf(jid);
                if (mine != null && mine.opened && inYear(mine.openTime, f.get("year"))) {
                    total += mine.amount;
                    quantity++;
                    if (mine == bestLuck(e)) {
                        bestLuckQuantity++;
                    }
                }
            }
        }
        Map<String, Object> d = new LinkedHashMap<String, Object>();
        d.put("totalAmount", yuan(total));
        d.put("quantity", quantity);
        d.put("bestLuckQuantity", bestLuckQuantity);
        return data(SUCCESS, d);
    }

    private Object sentPage(Map<String, String> f) {
        String jid = jid(f.get("jid"));
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
        for (Envelope e : envelopes.values()) {
            if (e.sender.jid().equals(jid) && inYear(e.created, f.get("year"))) {
                all.add(0, summary(e));
            }
        }
        return data(SUCCESS, page(all, f));
    }

    private Object receivedPage(Map<String, String> f) {
        String jid = jid(f.get("jid"));
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
        for (Envelope e : envelopes.values()) {
            Share mine = e.shareOf(jid);
            if (mine != null && mine.opened && inYear(mine.openTime, f.get("year"))) {
                Map<String, Object> d = summary(e);
                d.put("unitAmount", yuan(mine.amount));
                d.put("createTime", Bank.time19(mine.openTime));
                all.add(0, d);
            }
        }
        return data(SUCCESS, page(all, f));
    }

    private static Map<String, Object> page(List<Map<String, Object>> all, Map<String, String> f) {
        int pageIndex = intOr(f.get("pageIndex"), 1);
        int pageSize = intOr(f.get("pageSize"), 10);
        int from = Math.max(0, (pageIndex - 1) * pageSize);
        Map<String, Object> d = new LinkedHashMap<String, Object>();
        d.put("hasNextPage", from + pageSize < all.size());
        d.put("list", from >= all.size() ? new ArrayList<Object>()
                : all.subList(from, Math.min(all.size(), from + pageSize)));
        return d;
    }

    // ---------------------------------------------------------------- helpers

    private Envelope envelope(String rid) {
        try {
            return envelopes.get(Integer.parseInt(rid));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void addReceiver(Envelope e, String receivedId) {
        if (receivedId == null || receivedId.isEmpty()) {
            return;
        }
        String jid = jid(receivedId);
        if (Users.get(uid(jid)) != null && jid.endsWith("@" + Users.DOMAIN)) {
            e.contacts.add(jid);
        } else {
            e.sentToGroup = true;
        }
    }

    /** The bare jid: no resource. */
    private static String jid(String jid) {
        if (jid == null) {
            return "";
        }
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    private static String uid(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    private static List<String> jids(String commaSeparated) {
        List<String> jids = new ArrayList<String>();
        if (commaSeparated != null) {
            for (String jid : commaSeparated.split(",")) {
                if (!jid.trim().isEmpty()) {
                    jids.add(jid(jid.trim()));
                }
            }
        }
        return jids;
    }

    private static String join(Set<String> jids) {
        StringBuilder sb = new StringBuilder();
        for (String jid : jids) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(jid);
        }
        return sb.toString();
    }

    private static boolean inYear(long ms, String year) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return String.valueOf(c.get(Calendar.YEAR)).equals(year);
    }

    private static double yuan(long cents) {
        return cents / 100.0;
    }

    private static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
