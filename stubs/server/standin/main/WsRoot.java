package standin.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import standin.Users;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * base_ws (MdRestClient, SupplierRestClient, the login captcha): login and sessions, the module
 * store with each user's own choice of modules for the Apps page, release, splash ad, feedback,
 * passwords, module monitoring, user details, counts, service numbers, module mute lists,
 * voice-call accounts and the supplier directory.
 */
final class WsRoot implements HttpHandler {

    static final String ROOT = "/ws";

    /** the published release: the manifest's own version, so no update is offered */
    private static final String RELEASE_VERSION = "3.2.7";
    private static final int RELEASE_BUILD = 3207;

    private final JsonArray moduleCategories = new JsonArray();
    private final Set<String> moduleIds = new LinkedHashSet<String>();
    private final JsonArray serviceNos = new JsonArray();
    private final JsonObject release = new JsonObject();
    private final JsonObject splash = new JsonObject();
    private final Map<String, String> quickFeedback = new LinkedHashMap<String, String>();

    final List<JsonObject> feedback = new ArrayList<JsonObject>();
    private final List<JsonObject> devices = new ArrayList<JsonObject>();
    final List<JsonObject> monitor = new ArrayList<JsonObject>();
    final List<JsonObject> passwordClaims = new ArrayList<JsonObject>();
    private final Map<String, Set<String>> muted = new HashMap<String, Set<String>>();
    /** per user, per module identifier: the user's choice (favorited, favSortNum, favTime, display_type) */
    private final Map<String, Map<String, JsonObject>> chosen = new HashMap<String, Map<String, JsonObject>>();
    private final Map<String, String[]> yzx = new HashMap<String, String[]>();
    private int nextYzx = 1;

    WsRoot() {
        JsonArray office = new JsonArray();
        office.add(module("com.branoro.mip.todo", "To-do", "Open items that wait for you.", 0x2E7D32, true, 1, "SERVICE_NO==TODO001", "g-office"));
        office.add(module("com.branoro.msd.taskManagerNew", "Tasks", "Tasks and meetings you take part in.", 0x1565C0, false, 2, null, null));
        office.add(module("com.branoro.mip.schedule", "Schedule", "Your day at a glance.", 0xEF6C00, true, 3, null, null));
        office.add(module("com.branoro.mideaemail", "Mail", "Company mail.", 0x6A1B9A, false, 4, "SERVICE_NO==MAIL001", "g-office"));
        // the app page shows the modules of display type 1 or 2 (ModuleDao.queryForFavoritedBySort)
        for (int i = 0; i < 3; i++) {
            office.get(i).getAsJsonObject().addProperty("display_type", 1);
        }
        // mail is updated when its user asks for it
        office.get(3).getAsJsonObject().addProperty("autoUpdate", false);
        moduleCategories.add(category("c-office", "Office", 1, office));
        JsonArray news = new JsonArray();
        // a module's service number is the name of the jid its pushes come from (service_no==...,
        // as SessionManager and ServiceNoBean read it, upper-case)
        news.add(module("com.branoro.news", "News", "Company news.", 0xC62828, false, 1, "SERVICE_NO==NEWS001", "g-news"));
        moduleCategories.add(category("c-news", "News", 2, news));
        // the out package's modules: the guides' and salesmen's pages, the suppliers' notices
        JsonArray sales = new JsonArray();
        sales.add(module("com.branoro.msd.shoppingGuideCoNew", "Shopping guide", "Wages, attendance, points and withdrawals.", 0x00838F, false, 1, null, null));
        sales.add(module("com.branoro.msd.salesReport", "Sales report", "Reports, orders and shop visits.", 0x4E342E, false, 2, null, null));
        sales.add(module("com.branoro.connect.out.anntoshow", "Announcements", "Notices to suppliers.", 0x37474F, false, 3, null, null));
        moduleCategories.add(category("c-sales", "Sales", 3, sales));
        // the wallet home's grid (the category R.string.wallet_category_id): four native screens and one H5 module
        JsonArray wallet = new JsonArray();
        wallet.add(module("com.branoro.wallet.receipt", "Receive money", "A code to be paid by.", 0x00695C, false, 5, null, null));
        wallet.add(module("com.branoro.wallet.topup", "Mobile top-up", "Top up a phone.", 0x283593, false, 4, null, null));
        wallet.add(module("com.branoro.wallet.transfer", "Transfer", "Money to a colleague.", 0x1565C0, false, 3, null, null));
        wallet.add(module("com.branoro.wallet.luckymoney", "Red envelopes", "Red envelopes for chats.", 0xC62828, false, 2, null, null));
        wallet.add(module("com.branoro.wallet.ecard", "Campus card", "The campus card's balance and top-up.", 0x6D4C41, false, 1, null, null));
        moduleCategories.add(category("wallet", "Wallet", 3, wallet));

        // the service-number groups the Messages list gathers their modules' pushes under
        serviceNos.add(group("g-news", "公司新闻", "Company news", 0xC62828));
        serviceNos.add(group("g-office", "办公", "Office", 0x6A1B9A));

        publish(RELEASE_VERSION, RELEASE_BUILD, "Bug fixes and smaller improvements.", false);

        splash.addProperty("url", Files.put("splash.png", "image/png", Files.png(720, 1280, 0x0D47A1)));
        splash.addProperty("link", "http://127.0.0.1:18080/other/page/welcome");
        // seconds since the epoch, as the splash screen compares it
        splash.addProperty("expiredTime", System.currentTimeMillis() / 1000 + 30L * 24 * 3600);

        quickFeedback.put("q1", "The app is slow");
        quickFeedback.put("q2", "Messages arrive late");
        quickFeedback.put("q3", "A module does not open");
        quickFeedback.put("q4", "Suggestion");
    }

    /** Makes this the release that /version offers, with its package in the file store. */
    synchronized void publish(String version, int build, String note, boolean force) {
        release.addProperty("version", version);
        release.addProperty("build", build);
        release.addProperty("releaseNote", note);
        release.addProperty("forceUpdate", force);
        Map<String, String> apk = new LinkedHashMap<String, String>();
        apk.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nCreated-By: " + version + "\n");
        release.addProperty("bundle", Files.put("connect-" + version + ".apk",
                "application/vnd.android.package-archive", Files.zip(apk)));
    }

    /** A module's page: its name and a note. */
    private static byte[] bundle(String name, String note) {
        Map<String, String> page = new LinkedHashMap<String, String>();
        page.put("index.html", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + name + "</title>"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head>\n<body><h1>" + name + "</h1><p>" + note
                + "</p></body></html>\n");
        return Files.zip(page);
    }

    /** Publishes a new release of a module: the store lists it with its own version, build and bundle. */
    synchronized void publishModule(String identifier, String version, int build, String note) {
        for (JsonElement c : moduleCategories) {
            for (JsonElement e : c.getAsJsonObject().getAsJsonArray("modules")) {
                JsonObject m = e.getAsJsonObject();
                if (identifier.equals(m.get("identifier").getAsString())) {
                    byte[] zip = bundle(m.get("name").getAsString(), note);
                    m.addProperty("version", version);
                    m.addProperty("build", build);
                    m.addProperty("size", zip.length);
                    m.addProperty("bundle", Files.put(identifier + "_" + version + ".zip", "application/zip", zip));
                    m.addProperty("releaseNote", note);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no module " + identifier);
    }

    private JsonObject module(String identifier, String name, String note, int colour, boolean autoFav, int weight,
                              String serviceNo, String groupId) {
        byte[] zip = bundle(name, note);
        JsonObject m = new JsonObject();
        // the app keys its stored module rows by this id (ModuleDao.update, deleteSame)
        m.addProperty("moduleId", moduleIds.size() + 1);
        m.addProperty("identifier", identifier);
        m.addProperty("name", name);
        m.addProperty("icon", Files.put(identifier + ".png", "image/png", Files.png(96, 96, colour)));
        m.addProperty("version", "1.0.0");
        m.addProperty("build", 1);
        m.addProperty("size", zip.length);
        m.addProperty("platform", "android");
        m.addProperty("bundle", Files.put(identifier + "_1.0.0.zip", "application/zip", zip));
        m.addProperty("releaseNote", note);
        m.addProperty("modifiedAt", "2024-01-01 00:00:00");
        m.addProperty("sortingWeight", weight);
        m.addProperty("autoDownload", autoFav);
        m.addProperty("autoUpdate", true);
        m.addProperty("autoFav", autoFav);
        m.addProperty("isNative", false);
        if (serviceNo != null) {
            m.addProperty("serviceNo", serviceNo);
            m.addProperty("groupId", groupId);
        }
        moduleIds.add(identifier);
        return m;
    }

    private static JsonObject group(String id, String nameCN, String nameEN, int colour) {
        JsonObject group = new JsonObject();
        group.addProperty("groupId", id);
        group.addProperty("groupNameCN", nameCN);
        group.addProperty("groupNameEN", nameEN);
        group.addProperty("image", Files.put(id + ".png", "image/png", Files.png(96, 96, colour)));
        group.addProperty("singleType", false);
        return group;
    }

    private static JsonObject category(String id, String name, int weight, JsonArray modules) {
        // each module names its category too: the app keeps it when it updates a stored module
        for (JsonElement m : modules) {
            m.getAsJsonObject().addProperty("category", id);
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("name", name);
        c.addProperty("sortingWeight", weight);
        c.add("modules", modules);
        return c;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Call c = new Call(exchange, ROOT);
        try {
            Object answer = route(c);
            if (answer == null) {
                c.notFound();
            } else if (answer instanceof byte[]) {
                c.send(200, "image/png", (byte[]) answer);
            } else if (answer instanceof String) {
                c.send(200, "text/plain;charset=UTF-8", ((String) answer).getBytes("UTF-8"));
            } else {
                c.json(answer);
            }
        } catch (RuntimeException e) {
            c.json(Call.fail("500", "server error: " + e));
        }
    }

    private synchronized Object route(Call c) throws IOException {
        String p = c.path;
        if (c.isPost()) {
            if (p.equals("/login")) return login(c, false);
            if (p.equals("/loginNew")) return login(c, true);
            if (p.equals("/secretLogin")) return secretLogin(c);
            if (p.equals("/token/update")) return updateToken(c);
            if (p.equals("/checkinsTags")) return checkinsTags(c);
            if (p.equals("/feedback")) return feedback(c);
            if (p.equals("/password/forget")) return forgetPassword(c);
            if (p.equals("/password/update")) return updatePassword(c);
            if (p.equals("/widget/monitor")) return monitorWidget(c);
            if (p.equals("/widget/mute")) return updateMute(c);
            if (p.equals("/modules/favorite")) return favorite(c);
        } else if (c.isGet()) {
            if (p.equals("/logout")) return logout(c);
            if (p.equals("/token/refresh")) return refreshToken(c);
            if (p.equals("/modules")) return modules(c, moduleCategories);
            if (p.equals("/plugins")) return modules(c, new JsonArray());
            if (p.equals("/yzxClient")) return yzxClient(c);
            if (p.equals("/version")) return version(c);
            if (p.equals("/splash")) return splash(c);
            if (p.equals("/feedback/quick")) return quickFeedback(c);
            if (p.equals("/user/detail")) return userDetail(c);
            if (p.equals("/count/person")) return personCount(c);
            if (p.equals("/count/person/text")) return Call.GSON.toJson(personCount(c));
            if (p.equals("/count/task")) return taskCount(c);
            if (p.equals("/count/task/text")) return Call.GSON.toJson(taskCount(c));
            if (p.equals("/serviceNo")) return serviceNo(c);
            if (p.equals("/widget/mute")) return mute(c);
            if (p.equals("/supplier/org")) return supplierOrg(c, false);
            if (p.equals("/supplier/org/version")) return supplierOrg(c, true);
            if (p.equals("/map/system/account/code")) {
                return Accounts.captcha(c.q("username"), c.qInt("imgW", 200), c.qInt("imgH", 80));
            }
        }
        return null;
    }

    // ---- login and session --------------------------------------------------------------------

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private JsonObject login(Call c, boolean withCode) throws IOException {
        JsonObject b = c.json();
        String appKey = str(b, "appKey");
        if (!Accounts.APP_KEY.equals(appKey)) {
            return Call.fail("1003", "Unknown app key");
        }
        String username = Accounts.name(str(b, "username"));
        String password = str(b, "password");
        if (bool(b, "encrypt") && password != null) {
            password = Accounts.decrypt(appKey, password);
        }
        if (withCode && !Accounts.checkCaptcha(username, str(b, "code"))) {
            return Call.fail("1002", "Wrong verification code");
        }
        Users.User user = Accounts.check(username, password);
        if (user == null) {
            return Call.fail("1001", "Wrong user name or password");
        }
        String deviceId = null;
        if (bool(b, "keygen")) {
            deviceId = str(b, "deviceId");
            if (empty(deviceId)) {
                return Call.fail("1004", "A device key needs the device id");
            }
        }
        return Call.ok(sessionContent(Accounts.open(user, deviceId, null)));
    }

    private JsonObject secretLogin(Call c) throws IOException {
        JsonObject b = c.json();
        if (!Accounts.APP_KEY.equals(str(b, "appKey"))) {
            return Call.fail("1003", "Unknown app key");
        }
        String secretKey = str(b, "secretKey");
        String deviceId = str(b, "deviceId");
        Users.User user = Accounts.deviceKey(secretKey, deviceId);
        if (user == null) {
            return Call.fail("1005", "The device key is not valid, please log in again");
        }
        return Call.ok(sessionContent(Accounts.open(user, deviceId, secretKey)));
    }

    private static JsonObject sessionContent(Accounts.Session s) {
        JsonObject o = new JsonObject();
        o.addProperty("sessionKey", s.key);
        o.addProperty("cookie", s.cookie);
        o.addProperty("ssoToken", s.ssoToken);
        o.addProperty("rolesTag", s.user.roles);
        if (s.secretKey != null) {
            o.addProperty("accessToken", s.accessToken);
            o.addProperty("secretKey", s.secretKey);
        }
        o.add("userInfo", userInfo(s.user));
        return o;
    }

    /** A user as model.UserInfo reads it. */
    static JsonObject userInfo(Users.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", u.uid);
        o.addProperty("cn", u.name);
        o.addProperty("nickName", u.name);
        o.addProperty("mail", u.email);
        o.addProperty("mobile", u.mobile);
        o.addProperty("telephonenumber", u.mobile);
        o.addProperty("employeenumber", u.employeeNo);
        o.addProperty("ou", u.department);
        o.addProperty("midea-departmentName", u.department);
        o.addProperty("midea-positionName", "");
        o.addProperty("uniqueIdentifier", u.employeeNo);
        o.addProperty("headicon", "");
        return o;
    }

    /** The session of the key, or null. */
    private static Accounts.Session session(Call c) {
        return Accounts.session(c.q("sessionKey"));
    }

    private static JsonObject noSession() {
        return Call.fail("401", "The session has ended, please log in again");
    }

    private JsonObject logout(Call c) {
        Accounts.Session s = session(c);
        if (s == null) {
            return noSession();
        }
        Accounts.close(s);
        return Call.ok(null);
    }

    private JsonObject updateToken(Call c) throws IOException {
        Accounts.Session s = session(c);
        if (s == null) {
            return noSession();
        }
        JsonObject b = c.json();
        String username = Accounts.name(str(b, "username"));
        String password = Accounts.decrypt(Accounts.APP_KEY, String.valueOf(str(b, "password")));
        if (!Accounts.APP_KEY.equals(str(b, "appKey")) || !s.user.uid.equals(username)
                || Accounts.check(username, password) == null) {
            return Call.fail("1001", "Wrong user name or password");
        }
        Accounts.renew(s);
        return Call.ok(tokenContent(s));
    }

    private JsonObject refreshToken(Call c) {
        Accounts.Session s = session(c);
        if (s == null) {
            return noSession();
        }
        Accounts.renew(s);
        return Call.ok(tokenContent(s));
    }

    private static JsonObject tokenContent(Accounts.Session s) {
        JsonObject o = new JsonObject();
        o.addProperty("cookie", s.cookie);
        o.addProperty("ssoToken", s.ssoToken);
        return o;
    }

    /** Registers the device for pushes under its alias; the reply is text. */
    private String checkinsTags(Call c) throws IOException {
        JsonObject b = c.json();
        String alias = str(b, "alias");
        if (!Accounts.APP_KEY.equals(str(b, "appId")) || Users.get(String.valueOf(alias)) == null
                || empty(str(b, "deviceId"))) {
            return Call.GSON.toJson(Call.fail("400", "Unknown app, alias or device"));
        }
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (str(devices.get(i), "deviceId").equals(str(b, "deviceId"))) {
                devices.remove(i);
            }
        }
        devices.add(b);
        JsonObject content = new JsonObject();
        content.addProperty("alias", alias);
        content.add("tags", b.get("tags"));
        return Call.GSON.toJson(Call.ok(content));
    }

    // ---- module store, release, splash --------------------------------------------------------

    /** The session must be the user's own. */
    private static Accounts.Session own(Call c, String uid) {
        Accounts.Session s = session(c);
        return s != null && s.user.uid.equals(Accounts.name(uid)) ? s : null;
    }

    private JsonObject modules(Call c, JsonArray categories) {
        if (own(c, c.q("uid")) == null) {
            return noSession();
        }
        if (!Accounts.APP_KEY.equals(c.q("appKey"))) {
            return Call.fail("1003", "Unknown app key");
        }
        JsonArray copy = categories.deepCopy();
        Map<String, JsonObject> mine = chosen.get(Accounts.name(c.q("uid")));
        if (mine != null) {
            for (JsonElement category : copy) {
                for (JsonElement e : category.getAsJsonObject().getAsJsonArray("modules")) {
                    JsonObject choice = mine.get(e.getAsJsonObject().get("identifier").getAsString());
                    if (choice != null) {
                        for (Map.Entry<String, JsonElement> field : choice.entrySet()) {
                            e.getAsJsonObject().add(field.getKey(), field.getValue());
                        }
                    }
                }
            }
        }
        JsonObject content = new JsonObject();
        content.add("category", copy);
        return Call.ok(content);
    }

    /**
     * Keeps the user's choice for each module of the body (a list of modules as /modules gives
     * them): /modules answers it from then on, and a module the user chose for is no longer
     * favoured automatically.
     */
    private JsonObject favorite(Call c) throws IOException {
        Accounts.Session s = own(c, c.q("uid"));
        if (s == null) {
            return noSession();
        }
        if (!Accounts.APP_KEY.equals(c.q("appKey"))) {
            return Call.fail("1003", "Unknown app key");
        }
        JsonElement body = JsonParser.parseString(c.bodyText());
        if (!body.isJsonArray()) {
            return Call.fail("400", "A list of modules is expected");
        }
        Map<String, JsonObject> choices = new LinkedHashMap<String, JsonObject>();
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject m = e.getAsJsonObject();
            String identifier = str(m, "identifier");
            if (!moduleIds.contains(identifier)) {
                return Call.fail("400", "Unknown module " + identifier);
            }
            JsonObject choice = new JsonObject();
            for (String field : new String[]{"favorited", "favSortNum", "favTime", "display_type"}) {
                if (m.has(field)) {
                    choice.add(field, m.get(field));
                }
            }
            choice.addProperty("autoFav", false);
            choices.put(identifier, choice);
        }
        if (!chosen.containsKey(s.user.uid)) {
            chosen.put(s.user.uid, new HashMap<String, JsonObject>());
        }
        chosen.get(s.user.uid).putAll(choices);
        return Call.ok(null);
    }

    private JsonObject version(Call c) {
        if (own(c, c.q("uid")) == null) {
            return noSession();
        }
        if (!Accounts.APP_KEY.equals(c.q("appKey")) || !"android".equals(c.q("platform"))) {
            return Call.fail("404", "No release for this app and platform");
        }
        return Call.ok(release.deepCopy());
    }

    private JsonObject splash(Call c) {
        if (!Accounts.APP_KEY.equals(c.q("appKey"))) {
            return Call.fail("1003", "Unknown app key");
        }
        if (splash.get("expiredTime").getAsLong() < System.currentTimeMillis() / 1000) {
            return Call.ok(null);
        }
        return Call.ok(splash.deepCopy());
    }

    // ---- feedback and passwords ---------------------------------------------------------------

    private JsonObject quickFeedback(Call c) {
        if (session(c) == null) {
            return noSession();
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> e : quickFeedback.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", e.getKey());
            o.addProperty("content", e.getValue());
            list.add(o);
        }
        return Call.ok(list);
    }

    private JsonObject feedback(Call c) throws IOException {
        Accounts.Session s = session(c);
        if (s == null) {
            return noSession();
        }
        JsonObject b = c.json();
        String quickId = str(b, "quickId");
        if (quickId != null && !quickFeedback.containsKey(quickId)) {
            return Call.fail("400", "Unknown feedback option");
        }
        if (quickId == null && empty(str(b, "content"))) {
            return Call.fail("400", "Please write your feedback");
        }
        b.addProperty("userName", s.user.uid);
        b.addProperty("time", now());
        feedback.add(b);
        return Call.ok(null);
    }

    /**
     * A claim is accepted when user name (or, for a card-only form, the card number), card number
     * and mobile all belong to one user; the reset notice then goes to that mobile.
     */
    private JsonObject forgetPassword(Call c) throws IOException {
        JsonObject b = c.json();
        String username = Accounts.name(str(b, "username"));
        String cardno = str(b, "cardno");
        String mobile = str(b, "mobile");
        for (Users.User u : Users.all()) {
            if ((u.uid.equals(username) || u.employeeNo.equalsIgnoreCase(String.valueOf(username)))
                    && u.employeeNo.equalsIgnoreCase(String.valueOf(cardno)) && u.mobile.equals(mobile)) {
                JsonObject claim = new JsonObject();
                claim.addProperty("uid", u.uid);
                claim.addProperty("mobile", u.mobile);
                claim.addProperty("time", now());
                passwordClaims.add(claim);
                return Call.ok(null);
            }
        }
        return Call.fail("1006", "User name, card number and mobile do not match");
    }

    private JsonObject updatePassword(Call c) throws IOException {
        Accounts.Session s = session(c);
        if (s == null) {
            return noSession();
        }
        JsonObject b = c.json();
        String newPwd = str(b, "newPwd");
        if (!s.user.uid.equals(Accounts.name(str(b, "username")))
                || Accounts.check(s.user.uid, str(b, "oldPwd")) == null) {
            return Call.fail("1001", "The old password is wrong");
        }
        if (newPwd == null || newPwd.length() < 4 || !newPwd.equals(str(b, "confirmPwd"))) {
            return Call.fail("1007", "The new passwords differ or are shorter than 4 characters");
        }
        Accounts.setPassword(s.user.uid, newPwd);
        return Call.ok(null);
    }

    // ---- module monitoring, mute list, service numbers ----------------------------------------

    private JsonObject monitorWidget(Call c) throws IOException {
        Accounts.Session s = session(c);
        if (s == null) {
            return noSession();
        }
        JsonObject b = c.json();
        String action = str(b, "action");
        if (!moduleIds.contains(str(b, "identifier")) || !("login".equals(action) || "logout".equals(action))) {
            return Call.fail("400", "Unknown module or action");
        }
        b.addProperty("username", s.user.uid);
        b.addProperty("time", now());
        monitor.add(b);
        return Call.ok(null);
    }

    private Set<String> muted(String uid) {
        Set<String> set = muted.get(uid);
        if (set == null) {
            set = new LinkedHashSet<String>();
            muted.put(uid, set);
        }
        return set;
    }

    private JsonObject mute(Call c) {
        if (own(c, c.q("uid")) == null) {
            return noSession();
        }
        return Call.ok(Call.GSON.toJsonTree(muted(Accounts.name(c.q("uid")))));
    }

    private JsonObject updateMute(Call c) throws IOException {
        Accounts.Session s = session(c);
        if (s == null) {
            return noSession();
        }
        JsonObject b = c.json();
        if (!s.user.uid.equals(Accounts.name(str(b, "username")))) {
            return noSession();
        }
        List<String> on = strings(b.get("on"));
        List<String> off = strings(b.get("off"));
        for (String id : on) {
            if (!moduleIds.contains(id)) {
                return Call.fail("400", "Unknown module " + id);
            }
        }
        for (String id : off) {
            if (!moduleIds.contains(id)) {
                return Call.fail("400", "Unknown module " + id);
            }
        }
        muted(s.user.uid).addAll(on);
        muted(s.user.uid).removeAll(off);
        return Call.ok(null);
    }

    private static List<String> strings(JsonElement e) {
        List<String> list = new ArrayList<String>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                list.add(x.getAsString());
            }
        }
        return list;
    }

    private JsonObject serviceNo(Call c) {
        if (session(c) == null) {
            return noSession();
        }
        return Call.ok(serviceNos.deepCopy());
    }

    // ---- people -------------------------------------------------------------------------------

    private JsonObject userDetail(Call c) {
        if (Accounts.bySsoToken(c.q("ssoToken")) == null) {
            return noSession();
        }
        String jid = String.valueOf(c.q("jid"));
        Users.User u = Users.get(jid.contains("@") ? jid.substring(0, jid.indexOf('@')) : jid);
        if (u == null) {
            return Call.fail("404", "No such user");
        }
        JsonObject o = new JsonObject();
        // short dialling numbers: the last four digits of the mobile inside the site, the
        // employee number's digits across the company
        o.addProperty("insideCornet", "6" + u.mobile.substring(u.mobile.length() - 4));
        o.addProperty("mideaCornet", "8" + u.employeeNo.replaceAll("\\D", ""));
        o.addProperty("address", u.department + " department, building " + (1 + Math.abs(u.department.hashCode()) % 5));
        return Call.ok(o);
    }

    /** Voice-call client account of the user, made on first request. */
    private JsonObject yzxClient(Call c) {
        Accounts.Session s = session(c);
        String jid = String.valueOf(c.q("jid"));
        if (s == null || !s.user.uid.equals(Accounts.name(jid.contains("@") ? jid.substring(0, jid.indexOf('@')) : jid))) {
            return noSession();
        }
        String[] account = yzx.get(s.user.uid);
        if (account == null) {
            account = new String[]{String.format("7%011d", nextYzx++), Accounts.random(8)};
            yzx.put(s.user.uid, account);
        }
        JsonObject o = new JsonObject();
        o.addProperty("clientNumber", account[0]);
        o.addProperty("clientPwd", account[1]);
        return Call.ok(o);
    }

    // ---- counts ---------------------------------------------------------------------------------

    /** todo: unread mentions of the user; task: meetings still to come; schedule: today's next one. */
    private JsonObject personCount(Call c) {
        Accounts.Session s = own(c, c.q("uid"));
        if (s == null || Accounts.bySsoToken(c.q("ssoToken")) == null) {
            return noSession();
        }
        String uid = s.user.uid;
        JsonArray list = new JsonArray();
        list.add(count("todo", GroupRoot.unreadMentions(uid), null));
        list.add(count("task", MeetingRoot.comingMeetings(uid), null));
        list.add(count("schedule", 0, MeetingRoot.nextMeetingToday(uid)));
        return Call.ok(list);
    }

    private static JsonObject count(String identify, int count, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("identify", identify);
        o.addProperty("count", count);
        if (content != null) {
            o.addProperty("content", content);
        }
        return o;
    }

    /** Per module identifier: the same counts, for the app page badges. */
    private JsonObject taskCount(Call c) {
        Accounts.Session s = own(c, c.q("uid"));
        if (s == null || Accounts.bySsoToken(c.q("ssoToken")) == null) {
            return noSession();
        }
        String uid = s.user.uid;
        JsonArray list = new JsonArray();
        JsonObject todo = new JsonObject();
        todo.addProperty("com.branoro.mip.todo", GroupRoot.unreadMentions(uid));
        list.add(todo);
        JsonObject task = new JsonObject();
        task.addProperty("com.branoro.msd.taskManagerNew", MeetingRoot.comingMeetings(uid));
        list.add(task);
        JsonObject schedule = new JsonObject();
        schedule.addProperty("com.branoro.mip.schedule", MeetingRoot.meetingsToday(uid));
        list.add(schedule);
        return Call.ok(list);
    }

    // ---- supplier directory ---------------------------------------------------------------------

    /** The users with the supplier role, one organisation per department under one root. */
    private JsonObject supplierOrg(Call c, boolean versionOnly) {
        if (Accounts.bySsoToken(c.q("ssoToken")) == null) {
            return noSession();
        }
        Map<String, JsonArray> byDepartment = new LinkedHashMap<String, JsonArray>();
        for (Users.User u : Users.all()) {
            if (!hasRole(u, "supplier")) {
                continue;
            }
            JsonArray users = byDepartment.get(u.department);
            if (users == null) {
                users = new JsonArray();
                byDepartment.put(u.department, users);
            }
            JsonObject o = new JsonObject();
            o.addProperty("jid", u.jid());
            o.addProperty("name", u.name);
            o.addProperty("position", "");
            o.addProperty("number", u.employeeNo);
            o.addProperty("py", u.name.toLowerCase().replace(" ", ""));
            o.addProperty("pyinitials", initials(u.name));
            o.addProperty("phone", u.mobile);
            o.addProperty("mobile", u.mobile);
            o.addProperty("email", u.email);
            users.add(o);
        }
        JsonArray children = new JsonArray();
        int n = 1;
        for (Map.Entry<String, JsonArray> e : byDepartment.entrySet()) {
            children.add(org("S" + n, e.getKey(), n, e.getValue(), new JsonArray()));
            n++;
        }
        JsonObject root = org("S0", "Suppliers", 0, new JsonArray(), children);
        if (!versionOnly) {
            return Call.ok(root);
        }
        JsonObject version = new JsonObject();
        version.addProperty("org_version", Integer.toHexString(Call.GSON.toJson(root).hashCode()));
        JsonObject content = new JsonObject();
        content.add("org_version", version);
        return Call.ok(content);
    }

    private static JsonObject org(String id, String title, int weight, JsonArray users, JsonArray children) {
        JsonObject o = new JsonObject();
        o.addProperty("org_id", id);
        o.addProperty("org_title", title);
        o.addProperty("sort_weight", String.valueOf(weight));
        o.add("users", users);
        o.add("children", children);
        return o;
    }

    static boolean hasRole(Users.User u, String role) {
        for (String r : u.roles.split(",")) {
            if (r.trim().equalsIgnoreCase(role)) {
                return true;
            }
        }
        return false;
    }

    private static String initials(String name) {
        StringBuilder s = new StringBuilder();
        for (String part : name.split(" ")) {
            if (!part.isEmpty()) {
                s.append(Character.toLowerCase(part.charAt(0)));
            }
        }
        return s.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
