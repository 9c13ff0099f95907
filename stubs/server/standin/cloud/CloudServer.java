package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import standin.SsoTokens;
import standin.Users;
import standin.cloud.CloudStore.CloudError;
import standin.cloud.CloudStore.Node;
import standin.cloud.CloudStore.Share;
import standin.cloud.CloudStore.Upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the cloud disk on 127.0.0.1:18090 (assets/config.properties), for one JVM's life:
 * <ul>
 * <li>the file server's JSON API (POST, JSON body whatever the Content-Type, token under "token",
 * "midea_sso_token" or "mideatest_sso_token"; 200 with "stat": "OK" or the error): /auth/api,
 * /user/api, /quota/api, /acl/api/listGroup, /group/api/getGroupByName, /fs/api (list, info,
 * folders, rename, delete, move, copy, search), /webdoc/api, /s/api (share links);</li>
 * <li>the UFA transfers: requestUpload / POST {node}/uploadPart (8 MiB parts, SHA-1 checked) /
 * commitUpload, and requestDownload / GET {downloadUrl} (exactly bytes pos..pos+len);</li>
 * <li>thumbnails (/thumbnail/api/resize, ImageIO), share downloads and thumbnails (GET);</li>
 * <li>the IM group service of CloudImGroupClient (/group/api/getPanGroup, searchGroup,
 * createIMGroup, addIMGroupUser, deleteIMGroup, removeIMGroupUser, renameGroup);</li>
 * <li>the document preview server of CloudRestClient under /pre.do and /x2pr/file (info,
 * shareInfo, and each page as a one-page PDF).</li>
 * </ul>
 * The cloud token is the SSO token the main stand-in handed out at login (standin.SsoTokens).
 */
public final class CloudServer {

    public static final int PORT = 18090;

    private static HttpServer server;

    private static final CloudStore STORE = new CloudStore();
    private static final Gson GSON = new Gson();
    private static final String[] TOKEN_KEYS = {"token", "midea_sso_token", "mideatest_sso_token"};
    private static final String[] PREVIEW_ROOTS = {"/pre.do", "/x2pr/file"};

    /** download ticket -> {fid, pos, len} */
    private static final Map<String, long[]> DOWNLOADS = new HashMap<String, long[]>();
    /** the ranges asked for by requestDownload: "name pos+len" in order */
    private static final List<String> RANGES = new ArrayList<String>();
    /** the parts received by uploadPart: "name#partNumber" in order */
    private static final List<String> PARTS = new ArrayList<String>();
    /** a download longer than this stops after so many bytes until released (a stalled network); -1: none */
    private static long sHoldAfter = -1;
    private static final Object HOLD = new Object();
    /** web view ticket -> fid */
    private static final Map<String, Long> WEB_VIEWS = new HashMap<String, Long>();
    /** preview document id -> its PDF; "fid:version" -> document id */
    private static final Map<String, byte[]> PREVIEW_DOCS = new HashMap<String, byte[]>();
    private static final Map<String, String> PREVIEW_IDS = new HashMap<String, String>();

    private CloudServer() {
    }

    /** Binds the port once per JVM; does nothing when it is already bound. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        s.createContext("/", new Handler());
        s.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-cloud");
                t.setDaemon(true);
                return t;
            }
        }));
        s.start();
        server = s;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("cloud stand-in on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    // ---- what a test sets up and reads back ----

    /** Puts a file into a user's space (gid 0: personal) under a folder (0: the root); its fid. */
    public static long putFile(String uid, long gid, long parent, String name, byte[] content) throws Exception {
        File f = File.createTempFile("standin-cloud", ".seed");
        try {
            FileOutputStream out = new FileOutputStream(f);
            try {
                out.write(content);
            } finally {
                out.close();
            }
            synchronized (STORE) {
                return STORE.putFile(Users.get(uid), gid, parent, name, false, f, null).fid;
            }
        } finally {
            f.delete();
        }
    }

    /** From now on a download stops after so many bytes until {@link #releaseDownloads()}. */
    public static void holdDownloads(long afterBytes) {
        synchronized (HOLD) {
            sHoldAfter = afterBytes;
        }
    }

    /** Lets held downloads go on, and holds no more. */
    public static void releaseDownloads() {
        synchronized (HOLD) {
            sHoldAfter = -1;
            HOLD.notifyAll();
        }
    }

    /** The byte ranges that downloads of this name asked for, in order: "pos+len". */
    public static List<String> downloadRanges(String name) {
        List<String> list = new ArrayList<String>();
        synchronized (STORE) {
            for (String r : RANGES) {
                if (r.startsWith(name + " ")) {
                    list.add(r.substring(name.length() + 1));
                }
            }
        }
        return list;
    }

    /** The part numbers that uploads of this name sent, in order. */
    public static List<Integer> uploadedParts(String name) {
        List<Integer> list = new ArrayList<Integer>();
        synchronized (STORE) {
            for (String p : PARTS) {
                if (p.startsWith(name + "#")) {
                    list.add(Integer.valueOf(p.substring(name.length() + 1)));
                }
            }
        }
        return list;
    }

    /** Makes a folder in a user's space (gid 0: personal) under a folder (0: the root); its fid. */
    public static long putFolder(String uid, long gid, long parent, String name) throws Exception {
        synchronized (STORE) {
            return STORE.createDir(Users.get(uid), gid, parent, name).fid;
        }
    }

    /** What a folder of a user's space holds: name -> content (null for a folder). */
    public static Map<String, byte[]> list(String uid, long gid, long parent) throws Exception {
        Map<String, byte[]> m = new java.util.TreeMap<String, byte[]>();
        synchronized (STORE) {
            for (Node n : STORE.visibleChildren(Users.get(uid), gid, parent)) {
                m.put(n.name, n.dir ? null : CloudPreview.read(n.blob));
            }
        }
        return m;
    }

    /** The fid of a name in a folder of a user's space, or -1. */
    public static long fid(String uid, long gid, long parent, String name) throws Exception {
        synchronized (STORE) {
            Node n = STORE.child(STORE.space(Users.get(uid), gid), parent, name);
            return n == null ? -1 : n.fid;
        }
    }

    /** Sets the size of a user's personal space. */
    public static void setUserQuota(String uid, long bytes) {
        synchronized (STORE) {
            STORE.setUserQuota(uid, bytes);
        }
    }

    /** Makes a share link (no password, no limits) of a user's file, as createShare does; its shareId. */
    public static String share(String uid, long gid, long fid) throws Exception {
        synchronized (STORE) {
            Share s = STORE.newShare(Users.get(uid), STORE.find(Users.get(uid), gid, fid));
            setAuth(s, new JsonObject());
            return s.shareId;
        }
    }

    /** The share links a user made: shareId -> the shared file's name. */
    public static Map<String, String> shares(String uid) {
        Map<String, String> m = new HashMap<String, String>();
        synchronized (STORE) {
            for (Share s : STORE.shares()) {
                if (s.owner.equals(uid)) {
                    m.put(s.shareId, STORE.node(s.fid).name);
                }
            }
        }
        return m;
    }

    // ---- HTTP plumbing ----

    private static final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                route(ex);
            } catch (CloudError e) {
                JsonObject o = new JsonObject();
                o.addProperty("stat", e.stat);
                sendJson(ex, o);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static void sendJson(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("stat", "OK");
        return o;
    }

    private static Map<String, String> query(HttpExchange ex) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static JsonObject body(byte[] raw) {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        if (text.length() == 0) {
            return new JsonObject();
        }
        JsonElement e = JsonParser.parseString(text);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** "http://host:port" as the client addressed this server. */
    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + PORT);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static Users.User user(String token) throws CloudError {
        String uid = SsoTokens.uid(token);
        Users.User user = uid == null ? null : Users.get(uid);
        if (user == null) {
            throw new CloudError("ERR_TOKEN_NOT_FOUND");
        }
        return user;
    }

    private static Users.User user(JsonObject body) throws CloudError {
        for (String key : TOKEN_KEYS) {
            String token = str(body, key);
            if (token != null && token.length() > 0) {
                return user(token);
            }
        }
        throw new CloudError("ERR_USER_NOT_LOGIN");
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- routes ----

    private static void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        for (String root : PREVIEW_ROOTS) {
            if (path.startsWith(root + "/")) {
                preview(ex, path.substring(root.length()));
                return;
            }
        }
        if ("GET".equals(method)) {
            get(ex, path);
            return;
        }
        byte[] raw = CloudPreview.readAll(ex.getRequestBody());
        if (path.equals("/ufa/uploadPart")) {
            uploadPart(ex, raw);
            return;
        }
        JsonObject in = body(raw);
        if (path.equals("/thumbnail/api/resize")) {
            resize(ex, in);
            return;
        }
        JsonObject out;
        synchronized (STORE) {
            out = api(ex, path, in);
        }
        sendJson(ex, out);
    }

    private static JsonObject api(HttpExchange ex, String path, JsonObject in) throws Exception {
        if (path.equals("/auth/api/nameLogin")) {
            Users.User u = Users.get(str(in, "name"));
            if (u == null) {
                throw new CloudError("ERR_NO_SUCH_ACCOUNT");
            }
            if (!u.password.equals(str(in, "password"))) {
                throw new CloudError("ERR_INVALID_PASSWORD");
            }
            JsonObject o = ok();
            o.addProperty("token", SsoTokens.issue(u.uid));
            return o;
        }
        if (path.startsWith("/group/api/") && !path.equals("/group/api/getGroupByName")) {
            return imGroup(path.substring("/group/api/".length()), user(in), in);
        }
        Users.User user = user(in);
        String base = base(ex);
        if (path.equals("/auth/api/checkLogin") || path.equals("/auth/api/logout")) {
            return ok();
        }
        if (path.equals("/user/api/getUserInfo")) {
            JsonObject u = new JsonObject();
            u.addProperty("uid", CloudStore.userNum(user));
            u.addProperty("nickName", user.name);
            u.addProperty("name", user.uid);
            u.addProperty("email", user.email);
            JsonObject o = ok();
            o.add("user", u);
            return o;
        }
        if (path.equals("/quota/api/getUserQuota")) {
            JsonObject q = new JsonObject();
            q.addProperty("fsid", CloudStore.fsid(user, 0));
            q.addProperty("limited", STORE.userQuota(user));
            q.addProperty("used", STORE.usedSpace(STORE.space(user, 0)));
            JsonObject o = ok();
            o.add("quota", q);
            return o;
        }
        if (path.equals("/quota/api/getGroupQuota")) {
            long gid = num(in, "gid");
            JsonObject q = new JsonObject();
            q.addProperty("gid", gid);
            q.addProperty("limited", CloudStore.GROUP_QUOTA);
            q.addProperty("used", STORE.usedSpace(STORE.space(user, gid)));
            JsonObject o = ok();
            o.add("quota", q);
            return o;
        }
        if (path.equals("/acl/api/listGroup")) {
            JsonArray rows = new JsonArray();
            rows.add(group(CloudStore.MAIN_GID, true));
            JsonObject o = ok();
            o.add("rows", rows);
            return o;
        }
        if (path.equals("/group/api/getGroupByName")) {
            if (!CloudStore.MAIN_GROUP_NAME.equals(str(in, "name"))) {
                throw new CloudError("ERR_GROUP_NOT_FOUND");
            }
            JsonObject o = ok();
            o.add("group", group(CloudStore.MAIN_GID, false));
            return o;
        }
        if (path.startsWith("/fs/api/")) {
            return fs(path.substring("/fs/api/".length()), user, in, base);
        }
        if (path.equals("/webdoc/api/getWebDocUrl")) {
            Node node = STORE.find(user, num(in, "gid"), num(in, "fid"));
            if (node == null || node.dir) {
                throw new CloudError("ERR_NOT_FOUND");
            }
            String ticket = STORE.randomId(24);
            WEB_VIEWS.put(ticket, node.fid);
            JsonObject o = ok();
            o.addProperty("url", base + "/webdoc/view?ticket=" + ticket);
            return o;
        }
        if (path.startsWith("/s/api/")) {
            return shares(path.substring("/s/api/".length()), user, in, base);
        }
        throw new CloudError("ERR_NOT_FOUND");
    }

    private static JsonObject group(long gid, boolean withRight) {
        JsonObject g = new JsonObject();
        g.addProperty("gid", gid);
        g.addProperty("fsid", String.valueOf(100 + gid));
        g.addProperty("name", CloudStore.MAIN_GROUP_NAME);
        if (withRight) {
            g.addProperty("right", CloudStore.FULL_RIGHT);
        }
        return g;
    }

    private static JsonObject fileInfo(Node n) {
        JsonObject f = new JsonObject();
        f.addProperty("fid", n.fid);
        f.addProperty("gid", n.gid);
        f.addProperty("fsid", n.space.startsWith("u:") ? CloudStore.userNum(Users.get(n.space.substring(2))) : 100 + n.gid);
        f.addProperty("parent", n.parent);
        f.addProperty("name", n.name);
        f.addProperty("c_ctime", n.ctime);
        f.addProperty("c_mtime", n.mtime);
        f.addProperty("attr", n.dir ? CloudStore.ATTR_DIR : 0);
        f.addProperty("size", n.dir ? 0 : n.size);
        f.addProperty("right", CloudStore.FULL_RIGHT);
        f.addProperty("version", n.version);
        f.addProperty("creator", n.creator);
        return f;
    }

    private static JsonObject rootInfo(Users.User user, long gid) {
        JsonObject f = new JsonObject();
        f.addProperty("fid", 0);
        f.addProperty("gid", gid);
        f.addProperty("fsid", CloudStore.fsid(user, gid));
        f.addProperty("parent", 0);
        f.addProperty("name", "\\");
        f.addProperty("attr", CloudStore.ATTR_DIR);
        f.addProperty("size", 0);
        f.addProperty("right", CloudStore.FULL_RIGHT);
        f.addProperty("version", 1);
        f.addProperty("creator", CloudStore.userNum(user));
        return f;
    }

    private static JsonObject withFile(Node n) {
        JsonObject o = ok();
        o.add("fileInfo", fileInfo(n));
        return o;
    }

    private static JsonArray rows(List<Node> nodes) {
        JsonArray rows = new JsonArray();
        for (Node n : nodes) {
            rows.add(fileInfo(n));
        }
        return rows;
    }

    private static JsonObject fs(String action, Users.User user, JsonObject in, String base) throws Exception {
        long gid = num(in, "gid");
        if (action.equals("list")) {
            Node dir = STORE.find(user, gid, num(in, "fid"));
            if (dir != null && !dir.dir) {
                throw new CloudError("ERR_FILE_IS_NOT_DIR");
            }
            JsonObject o = ok();
            o.add("rows", rows(STORE.visibleChildren(user, gid, dir == null ? 0 : dir.fid)));
            return o;
        }
        if (action.equals("infoByFid")) {
            Node n = STORE.find(user, gid, num(in, "fid"));
            JsonObject o = ok();
            o.add("fileInfo", n == null ? rootInfo(user, gid) : fileInfo(n));
            return o;
        }
        if (action.equals("infoByPath")) {
            Node n = STORE.byPath(user, gid, str(in, "path") == null ? "/" : str(in, "path"));
            JsonObject o = ok();
            o.add("fileInfo", n == null ? rootInfo(user, gid) : fileInfo(n));
            return o;
        }
        if (action.equals("getAncestor")) {
            Node n = STORE.find(user, gid, num(in, "fid"));
            JsonArray rows = new JsonArray();
            rows.add(rootInfo(user, gid));
            if (n != null) {
                for (Node a : STORE.ancestors(n)) {
                    rows.add(fileInfo(a));
                }
            }
            JsonObject o = ok();
            o.add("rows", rows);
            return o;
        }
        if (action.equals("createDir")) {
            return withFile(STORE.createDir(user, gid, num(in, "parent"), str(in, "name")));
        }
        if (action.equals("rename")) {
            return withFile(STORE.rename(user, gid, num(in, "fid"), str(in, "name")));
        }
        if (action.equals("delete")) {
            JsonElement fids = in.get("fids");
            if (fids == null || !fids.isJsonArray()) {
                throw new CloudError("ERR_FILE_NOT_FOUND");
            }
            for (JsonElement fid : fids.getAsJsonArray()) {
                STORE.delete(user, gid, fid.getAsLong());
            }
            return ok();
        }
        if (action.equals("move") || action.equals("copy")) {
            return withFile(STORE.moveOrCopy(user, num(in, "srcGid"), num(in, "srcFid"), num(in, "destGid"),
                    num(in, "destParent"), str(in, "newName"), bool(in, "overWrite"), action.equals("copy")));
        }
        if (action.equals("search")) {
            JsonObject o = ok();
            o.add("rows", rows(STORE.search(user, str(in, "keyWord"))));
            return o;
        }
        if (action.equals("requestUpload")) {
            return requestUpload(user, in, base);
        }
        if (action.equals("commitUpload")) {
            return commitUpload(user, in);
        }
        if (action.equals("requestDownload")) {
            Node n = STORE.find(user, gid, num(in, "fid"));
            if (n == null || n.dir) {
                throw new CloudError("ERR_FILE_NOT_FOUND");
            }
            long pos = num(in, "pos");
            long len = in.has("len") ? num(in, "len") : n.size - pos;
            if (pos < 0 || len < 0 || pos + len > n.size) {
                throw new CloudError("ERR_INVALID_RANGE");
            }
            String ticket = STORE.randomId(24);
            DOWNLOADS.put(ticket, new long[] {n.fid, pos, len});
            RANGES.add(n.name + " " + pos + "+" + len);
            JsonObject o = ok();
            o.addProperty("downloadUrl", base + "/ufa/download?ticket=" + ticket);
            return o;
        }
        throw new CloudError("ERR_NOT_FOUND");
    }

    // ---- UFA upload ----

    private static String sha1(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    private static JsonObject requestUpload(Users.User user, JsonObject in, String base) throws Exception {
        long gid = num(in, "gid");
        long parent = num(in, "parent");
        String name = str(in, "name");
        long size = num(in, "size");
        boolean overWrite = bool(in, "overWrite");
        CloudStore.checkName(name);
        STORE.checkParent(user, gid, parent);
        String space = STORE.space(user, gid);
        Node existing = STORE.child(space, parent, name);
        if (existing != null && (existing.dir || !overWrite)) {
            JsonObject o = new JsonObject();
            o.addProperty("stat", "ERR_FILE_ALREADY_EXIST");
            o.add("fileInfo", fileInfo(existing));
            return o;
        }
        long limit = gid == 0 ? STORE.userQuota(user) : CloudStore.GROUP_QUOTA;
        if (size - (existing == null ? 0 : existing.size) > limit - STORE.usedSpace(space)) {
            throw new CloudError("ERR_NOT_ENOUGH_QUOTA");
        }
        JsonArray parts = in.has("partsInfo") && in.get("partsInfo").isJsonArray() ? in.getAsJsonArray("partsInfo") : new JsonArray();
        long[] sizes = new long[parts.size()];
        String[] sha1s = new String[parts.size()];
        long total = 0;
        for (int i = 0; i < parts.size(); i++) {
            JsonObject p = parts.get(i).getAsJsonObject();
            sizes[i] = num(p, "partSize");
            sha1s[i] = str(p, "partSha1");
            boolean last = i == parts.size() - 1;
            if (sizes[i] <= 0 || sizes[i] > CloudStore.PART_SIZE || (!last && sizes[i] != CloudStore.PART_SIZE) || sha1s[i] == null) {
                throw new CloudError("ERR_INVALID_PARTS");
            }
            total += sizes[i];
        }
        if (total != size) {
            throw new CloudError("ERR_INVALID_PARTS");
        }
        String partsKey = size + ":" + String.join(",", sha1s);
        Node same = size == 0 ? null : STORE.sameContent(partsKey);
        if (size == 0 || same != null) {
            // the content is here already: the file is made at once
            File content = size == 0 ? File.createTempFile("standin-cloud", ".empty") : same.blob;
            Node node;
            try {
                node = STORE.putFile(user, gid, parent, name, overWrite, content, partsKey);
            } finally {
                if (size == 0) {
                    content.delete();
                }
            }
            JsonObject o = withFile(node);
            o.addProperty("existed", true);
            return o;
        }
        Upload u = STORE.newUpload(user, gid, parent, name, size, overWrite, sizes, sha1s);
        JsonObject node = new JsonObject();
        node.addProperty("addr", base + "/ufa");
        JsonArray nodes = new JsonArray();
        nodes.add(node);
        JsonObject o = ok();
        o.addProperty("existed", false);
        o.addProperty("fileUploadId", u.id);
        o.add("nodes", nodes);
        return o;
    }

    private static void uploadPart(HttpExchange ex, byte[] data) throws Exception {
        Map<String, String> q = query(ex);
        JsonObject o;
        synchronized (STORE) {
            Upload u = STORE.upload(q.get("fileUploadId"));
            if (u == null) {
                throw new CloudError("ERR_NOT_FOUND");
            }
            int n;
            try {
                n = Integer.parseInt(q.get("partNumber"));
            } catch (NumberFormatException e) {
                throw new CloudError("ERR_INVALID_PARTS");
            }
            if (n < 0 || n >= u.partSizes.length) {
                throw new CloudError("ERR_INVALID_PARTS");
            }
            if (data.length != u.partSizes[n] || !String.valueOf(data.length).equals(q.get("partSize"))) {
                throw new CloudError("ERR_PART_SIZE_MISMATCH");
            }
            String sha1 = sha1(data);
            if (!sha1.equals(u.partSha1s[n]) || !sha1.equals(q.get("partSha1"))) {
                throw new CloudError("ERR_PART_SHA1_MISMATCH");
            }
            File part = STORE.partFile(u, n);
            FileOutputStream out = new FileOutputStream(part);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            u.parts[n] = part;
            PARTS.add(u.name + "#" + n);
            u.commitIds[n] = STORE.randomId(16);
            o = ok();
            o.addProperty("partCommitId", u.commitIds[n]);
        }
        sendJson(ex, o);
    }

    private static JsonObject commitUpload(Users.User user, JsonObject in) throws Exception {
        Upload u = STORE.upload(str(in, "fileUploadId"));
        if (u == null || !u.owner.equals(user.uid)) {
            throw new CloudError("ERR_NOT_FOUND");
        }
        JsonElement ids = in.get("partCommitIds");
        JsonArray commitIds = ids != null && ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray();
        if (commitIds.size() != u.commitIds.length) {
            throw new CloudError("ERR_PARTS_MISSING");
        }
        for (int i = 0; i < u.commitIds.length; i++) {
            if (u.commitIds[i] == null || !u.commitIds[i].equals(commitIds.get(i).getAsString())) {
                throw new CloudError("ERR_PARTS_MISSING");
            }
        }
        File whole = File.createTempFile("standin-cloud", ".upload");
        try {
            FileOutputStream out = new FileOutputStream(whole);
            try {
                for (File part : u.parts) {
                    out.write(CloudPreview.read(part));
                }
            } finally {
                out.close();
            }
            if (whole.length() != u.size) {
                throw new CloudError("ERR_PARTS_MISSING");
            }
            Node node = STORE.putFile(user, u.gid, u.parent, u.name, u.overWrite, whole,
                    u.size + ":" + String.join(",", u.partSha1s));
            STORE.endUpload(u);
            return withFile(node);
        } finally {
            whole.delete();
        }
    }

    // ---- GET: downloads, thumbnails, pages ----

    private static void get(HttpExchange ex, String path) throws Exception {
        Map<String, String> q = query(ex);
        if (path.equals("/ufa/download")) {
            long[] t;
            File blob;
            synchronized (STORE) {
                t = DOWNLOADS.get(q.get("ticket"));
                Node n = t == null ? null : STORE.node(t[0]);
                if (n == null) {
                    send(ex, 404, "text/plain", "no such download".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                blob = n.blob;
            }
            byte[] data = new byte[(int) t[2]];
            RandomAccessFile f = new RandomAccessFile(blob, "r");
            try {
                f.seek(t[1]);
                f.readFully(data);
            } finally {
                f.close();
            }
            long hold;
            synchronized (HOLD) {
                hold = sHoldAfter;
            }
            if (hold >= 0 && hold < data.length) {
                // a stalled network: the first bytes, then nothing until released
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, data.length);
                OutputStream out = ex.getResponseBody();
                out.write(data, 0, (int) hold);
                out.flush();
                synchronized (HOLD) {
                    long end = System.currentTimeMillis() + 60000;
                    while (sHoldAfter >= 0 && System.currentTimeMillis() < end) {
                        HOLD.wait(100);
                    }
                }
                out.write(data, (int) hold, data.length - (int) hold);
                out.close();
                return;
            }
            send(ex, 200, "application/octet-stream", data);
            return;
        }
        if (path.equals("/s/api/shareDownload") || path.equals("/s/api/shareThumbnail")) {
            Node n;
            synchronized (STORE) {
                Share s = STORE.share(q.get("shareId"));
                n = STORE.node(s.fid);
                if (path.endsWith("shareThumbnail") && q.get("fid") != null) {
                    Node inner = STORE.node(Long.parseLong(q.get("fid")));
                    if (inner != null && STORE.ancestors(inner).contains(n)) {
                        n = inner;
                    }
                }
                if (n.dir) {
                    throw new CloudError("ERR_NOT_FOUND");
                }
                if (path.endsWith("shareDownload")) {
                    if (s.dlLimit > 0 && s.dlCount >= s.dlLimit) {
                        throw new CloudError("ERR_SHARE_EXCEED_LIMIT");
                    }
                    s.dlCount++;
                }
            }
            if (path.endsWith("shareDownload")) {
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''" + encode(n.name));
                send(ex, 200, CloudPreview.contentType(n.name), CloudPreview.read(n.blob));
            } else {
                byte[] thumb = CloudPreview.thumbnail(n.blob, intOf(q.get("width")), intOf(q.get("height")));
                if (thumb == null) {
                    send(ex, 404, "text/plain", "not an image".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "image/jpeg", thumb);
                }
            }
            return;
        }
        if (path.startsWith("/s/") && path.indexOf('/', 3) < 0) {
            sharePage(ex, path.substring(3));
            return;
        }
        if (path.equals("/webdoc/view") || path.equals("/webdoc/raw")) {
            Node n;
            synchronized (STORE) {
                Long fid = WEB_VIEWS.get(q.get("ticket"));
                n = fid == null ? null : STORE.node(fid);
            }
            if (n == null) {
                send(ex, 404, "text/plain", "no such document".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("raw")) {
                send(ex, 200, CloudPreview.contentType(n.name), CloudPreview.read(n.blob));
            } else {
                String page = CloudPreview.viewPage(n.blob, n.name, base(ex) + "/webdoc/raw?ticket=" + q.get("ticket"));
                send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static int intOf(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** What a share link opens in a browser: the file's name and size, and its download. */
    private static void sharePage(HttpExchange ex, String shareId) throws IOException {
        Node n;
        synchronized (STORE) {
            try {
                n = STORE.node(STORE.share(shareId).fid);
            } catch (CloudError e) {
                send(ex, 404, "text/plain", e.stat.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + CloudPreview.html(n.name)
                + "</title></head><body><h3>" + CloudPreview.html(n.name) + "</h3><p>"
                + (n.dir ? "folder" : n.size + " bytes") + "</p>"
                + (n.dir ? "" : "<a href=\"/s/api/shareDownload?shareId=" + encode(shareId) + "\">Download</a>")
                + "</body></html>";
        send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void resize(HttpExchange ex, JsonObject in) throws Exception {
        Node n;
        synchronized (STORE) {
            n = STORE.find(user(in), num(in, "gid"), num(in, "fid"));
        }
        if (n == null || n.dir) {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if ("yes".equals(str(in, "source"))) {
            send(ex, 200, CloudPreview.contentType(n.name), CloudPreview.read(n.blob));
            return;
        }
        byte[] thumb = CloudPreview.thumbnail(n.blob, (int) num(in, "width"), (int) num(in, "height"));
        if (thumb == null) {
            send(ex, 404, "text/plain", "not an image".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/jpeg", thumb);
        }
    }

    // ---- share links ----

    private static JsonObject shares(String action, Users.User user, JsonObject in, String base) throws Exception {
        if (action.equals("createShare")) {
            Node n = STORE.find(user, num(in, "gid"), num(in, "fid"));
            if (n == null) {
                throw new CloudError("ERR_FILE_ACCESS_FORBIDDEN");
            }
            Share s = STORE.newShare(user, n);
            setAuth(s, in.has("auth") && in.get("auth").isJsonObject() ? in.getAsJsonObject("auth") : new JsonObject());
            JsonObject o = ok();
            o.addProperty("url", base + "/s/" + s.shareId);
            o.addProperty("shareId", s.shareId);
            o.addProperty("password", s.password);
            return o;
        }
        if (action.equals("updateShare")) {
            Share s = STORE.ownShare(user, str(in, "shareId"));
            setAuth(s, in.has("auth") && in.get("auth").isJsonObject() ? in.getAsJsonObject("auth") : new JsonObject());
            return ok();
        }
        if (action.equals("deleteShare")) {
            STORE.deleteShare(STORE.ownShare(user, str(in, "shareId")));
            return ok();
        }
        if (action.equals("shareGetInfo")) {
            Share s = STORE.share(str(in, "shareId"));
            if (s.viewLimit > 0 && s.viewCount >= s.viewLimit) {
                throw new CloudError("ERR_SHARE_EXCEED_LIMIT");
            }
            s.viewCount++;
            JsonObject o = ok();
            o.add("share", shareItem(s));
            return o;
        }
        if (action.equals("shareSave")) {
            Share s = STORE.share(str(in, "shareId"));
            if (s.saveLimit > 0 && s.saveCount >= s.saveLimit) {
                throw new CloudError("ERR_SHARE_EXCEED_LIMIT");
            }
            long destGid = num(in, "destGid");
            long destParent = num(in, "destParent");
            STORE.checkParent(user, destGid, destParent);
            String space = STORE.space(user, destGid);
            Node src = STORE.node(s.fid);
            Node existing = STORE.child(space, destParent, src.name);
            if (existing != null) {
                if (!bool(in, "overWrite")) {
                    throw new CloudError("ERR_FILE_ALREADY_EXIST");
                }
                STORE.remove(existing);
            }
            long limit = destGid == 0 ? STORE.userQuota(user) : CloudStore.GROUP_QUOTA;
            if (STORE.sizeOf(src) > limit - STORE.usedSpace(space)) {
                throw new CloudError("ERR_NOT_ENOUGH_QUOTA");
            }
            STORE.copyTree(user, src, destGid, space, destParent, src.name);
            s.saveCount++;
            return ok();
        }
        if (action.equals("listShare")) {
            JsonArray rows = new JsonArray();
            long gid = num(in, "gid");
            long fid = num(in, "fid");
            for (Share s : STORE.shares()) {
                Node n = STORE.node(s.fid);
                if (s.owner.equals(user.uid) && n != null && (gid <= 0 || n.gid == gid) && (fid <= 0 || n.fid == fid)) {
                    rows.add(shareItem(s));
                }
            }
            JsonObject o = ok();
            o.add("rows", rows);
            return o;
        }
        throw new CloudError("ERR_NOT_FOUND");
    }

    private static void setAuth(Share s, JsonObject auth) {
        s.type = (int) num(auth, "type");
        String password = str(auth, "password");
        s.password = s.type == 0 ? "" : (password != null && password.length() > 0 ? password : STORE.randomId(4));
        s.expires = num(auth, "expires");
        s.dlLimit = (int) num(auth, "dl_limit");
        s.viewLimit = (int) num(auth, "view_limit");
        s.saveLimit = (int) num(auth, "save_limit");
    }

    private static JsonObject shareItem(Share s) {
        Node n = STORE.node(s.fid);
        Users.User owner = Users.get(s.owner);
        JsonObject u = new JsonObject();
        u.addProperty("nickName", owner.name);
        JsonObject share = new JsonObject();
        share.addProperty("fid", s.fid);
        share.addProperty("uid", CloudStore.userNum(owner));
        share.addProperty("shareId", s.shareId);
        share.addProperty("name", n.name);
        share.addProperty("ctime", s.ctime);
        share.add("userInfo", u);
        share.add("fileInfo", fileInfo(n));
        return share;
    }

    // ---- IM groups and their folders ----

    private static JsonObject imGroup(String action, Users.User user, JsonObject in) throws CloudError {
        synchronized (STORE) {
            if (action.equals("getPanGroup")) {
                JsonObject attrs = new JsonObject();
                attrs.addProperty("creator", 10001);
                JsonObject g = new JsonObject();
                g.addProperty("gid", CloudStore.MAIN_GID);
                g.addProperty("fid", 0);
                g.addProperty("fsid", 100 + CloudStore.MAIN_GID);
                g.addProperty("cid", 1);
                g.addProperty("name", CloudStore.MAIN_GROUP_NAME);
                g.addProperty("ctime", 0);
                g.addProperty("mtime", 0);
                g.add("attrs", attrs);
                JsonObject o = ok();
                o.add("groupInfo", g);
                return o;
            }
            if (action.equals("searchGroup")) {
                String key = str(in, "key");
                String found = "-1";
                if (bool(in, "byImName")) {
                    Node n = STORE.imFolder(key);
                    if (n != null) {
                        found = String.valueOf(n.fid);
                    }
                } else {
                    try {
                        Node n = STORE.node(Long.parseLong(key));
                        if (n != null && n.imGroup != null) {
                            found = n.imGroup;
                        }
                    } catch (NumberFormatException e) {
                        // not a fid: nothing found
                    }
                }
                JsonArray list = new JsonArray();
                list.add(found);
                JsonObject o = ok();
                o.add("resultList", list);
                return o;
            }
            if (action.equals("createIMGroup")) {
                Node n = STORE.createImFolder(user, str(in, "name"), str(in, "imGroupName"));
                JsonObject o = ok();
                o.addProperty("gid", CloudStore.MAIN_GID);
                o.add("fileInfo", fileInfo(n));
                return o;
            }
            String imGroup = str(in, "imGroupName");
            if (action.equals("renameGroup")) {
                Node n = STORE.node(num(in, "fid"));
                if (n == null || n.imGroup == null) {
                    throw new CloudError("ERR_GROUP_NOT_FOUND");
                }
                STORE.checkAccess(user, n);
                String name = (str(in, "name") == null ? "" : str(in, "name")) + n.imGroup;
                STORE.rename(user, CloudStore.MAIN_GID, n.fid, name);
                return withFile(n);
            }
            Node folder = STORE.imFolder(imGroup);
            if (folder == null) {
                throw new CloudError("ERR_GROUP_NOT_FOUND");
            }
            if (action.equals("addIMGroupUser") || action.equals("removeIMGroupUser")) {
                JsonArray failed = new JsonArray();
                JsonElement users = in.get("users");
                if (users != null && users.isJsonArray()) {
                    for (JsonElement e : users.getAsJsonArray()) {
                        String uid = e.getAsString();
                        if (Users.get(uid) == null) {
                            failed.add(uid);
                        } else if (action.startsWith("add")) {
                            folder.members.add(uid);
                        } else {
                            folder.members.remove(uid);
                        }
                    }
                }
                JsonObject o = ok();
                o.add("failedList", failed);
                return o;
            }
            if (action.equals("deleteIMGroup")) {
                STORE.remove(folder);
                return ok();
            }
            throw new CloudError("ERR_NOT_FOUND");
        }
    }

    // ---- the document preview server ----

    private static void preview(HttpExchange ex, String path) throws Exception {
        Map<String, String> q = query(ex);
        String root = ex.getRequestURI().getPath().substring(0, ex.getRequestURI().getPath().length() - path.length());
        if (path.equals("/page")) {
            byte[] pdf;
            synchronized (STORE) {
                pdf = PREVIEW_DOCS.get(q.get("fd"));
            }
            byte[] page = pdf == null ? null : CloudPreview.page(pdf, intOf(q.get("page")));
            if (page == null) {
                send(ex, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/pdf", page);
            }
            return;
        }
        JsonObject o = new JsonObject();
        try {
            Node n;
            synchronized (STORE) {
                Users.User user = user(q.get("token"));
                if (path.equals("/info")) {
                    n = STORE.findAnywhere(user, Long.parseLong(q.get("fid")));
                } else if (path.equals("/shareInfo")) {
                    String id = q.get("id") == null ? "" : q.get("id");
                    int dollar = id.lastIndexOf('$');
                    Share s = STORE.share(dollar < 0 ? id : id.substring(0, dollar));
                    Node shared = STORE.node(s.fid);
                    n = dollar < 0 ? shared : STORE.node(Long.parseLong(id.substring(dollar + 1)));
                    if (n == null || !STORE.ancestors(n).contains(shared)) {
                        throw new CloudError("ERR_NOT_FOUND");
                    }
                } else {
                    throw new CloudError("ERR_NOT_FOUND");
                }
                if (n.dir) {
                    throw new CloudError("ERR_NOT_FOUND");
                }
            }
            String key = n.fid + ":" + n.version;
            String docId;
            byte[] pdf;
            synchronized (STORE) {
                docId = PREVIEW_IDS.get(key);
                pdf = docId == null ? null : PREVIEW_DOCS.get(docId);
            }
            if (pdf == null) {
                pdf = CloudPreview.toPdf(n.blob, n.name);
                synchronized (STORE) {
                    docId = STORE.randomId(20);
                    PREVIEW_IDS.put(key, docId);
                    PREVIEW_DOCS.put(docId, pdf);
                }
            }
            JsonObject pages = new JsonObject();
            pages.addProperty("url", base(ex) + root + "/page?format=pdf");
            pages.addProperty("fd", docId);
            o.addProperty("stat", "OK");
            o.addProperty("pageCount", CloudPreview.pageCount(pdf));
            o.add("pages", pages);
        } catch (CloudError e) {
            o.addProperty("stat", e.stat);
            o.addProperty("pageCount", 0);
        } catch (NumberFormatException e) {
            o.addProperty("stat", "ERR_NOT_FOUND");
            o.addProperty("pageCount", 0);
        }
        sendJson(ex, o);
    }
}
