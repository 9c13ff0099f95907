package standin.cloud;

import standin.Users;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The cloud disk's data: every user's personal space (gid 0), the company's shared group (one
 * group, every user a member) whose top folders may belong to IM groups (only their members see
 * them), the file contents (in a temp folder), share links and unfinished uploads. fids are unique
 * over all spaces; the root of a space is fid 0. Callers hold the store's lock.
 */
final class CloudStore {

    /** The company's shared group (the "pan group" of the IM folders). */
    static final long MAIN_GID = 1;
    static final String MAIN_GROUP_NAME = "公司共享";
    static final long USER_QUOTA = 10L << 30;
    static final long GROUP_QUOTA = 100L << 30;
    /** base, download, write, upload, move, delete, share, lock and preview */
    static final int FULL_RIGHT = 0x4FF;
    static final int ATTR_DIR = 0x10;
    static final int PART_SIZE = 8 * 1024 * 1024;

    /** A stat the client checks, thrown to end a request. */
    static final class CloudError extends Exception {
        private static final long serialVersionUID = 1L;
        final String stat;

        CloudError(String stat) {
            super(stat);
            this.stat = stat;
        }
    }

    static final class Node {
        long fid;
        long gid;
        String space;
        long parent;
        String name;
        boolean dir;
        long size;
        long ctime;
        long mtime;
        long creator;
        long version = 1;
        /** the content of a file; null for a folder */
        File blob;
        /** the content's part SHA-1s (upload de-duplication) */
        String partsKey;
        /** for a top folder of the shared group made for an IM group */
        String imGroup;
        Set<String> members;
    }

    static final class Share {
        String shareId;
        long fid;
        String owner;
        long ctime;
        int type;
        String password;
        long expires;
        int dlLimit;
        int viewLimit;
        int saveLimit;
        int dlCount;
        int viewCount;
        int saveCount;
    }

    static final class Upload {
        String id;
        String owner;
        long gid;
        long parent;
        String name;
        long size;
        boolean overWrite;
        long[] partSizes;
        String[] partSha1s;
        File[] parts;
        String[] commitIds;
    }

    private final File mDir;
    private final Map<Long, Node> mNodes = new HashMap<Long, Node>();
    private final Map<String, Share> mShares = new HashMap<String, Share>();
    private final Map<String, Upload> mUploads = new HashMap<String, Upload>();
    private final SecureRandom mRandom = new SecureRandom();
    private long mNextFid = 1001;
    /** personal quotas other than USER_QUOTA (set by a test) */
    private final Map<String, Long> mQuotas = new HashMap<String, Long>();

    CloudStore() {
        try {
            mDir = Files.createTempDirectory("standin-cloud").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Runtime.getRuntime().addShutdownHook(new Thread("standin-cloud-cleanup") {
            @Override
            public void run() {
                File[] files = mDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
                mDir.delete();
            }
        });
    }

    // ---- users and spaces ----

    /** The numeric id of a user (10001, 10002... in the order of standin.Users). */
    static long userNum(Users.User user) {
        long n = 10001;
        for (Users.User u : Users.all()) {
            if (u.uid.equals(user.uid)) {
                return n;
            }
            n++;
        }
        throw new IllegalArgumentException(user.uid);
    }

    static Users.User userByNum(long num) {
        long n = 10001;
        for (Users.User u : Users.all()) {
            if (n == num) {
                return u;
            }
            n++;
        }
        return null;
    }

    /** The space of a gid for this user: personal for 0, else a group the user is in. */
    String space(Users.User user, long gid) throws CloudError {
        if (gid == 0) {
            return "u:" + user.uid;
        }
        if (gid == MAIN_GID) {
            return "g:" + gid;
        }
        throw new CloudError("ERR_GROUP_NOT_FOUND");
    }

    /** The size of a user's personal space. */
    long userQuota(Users.User user) {
        Long q = mQuotas.get(user.uid);
        return q == null ? USER_QUOTA : q;
    }

    void setUserQuota(String uid, long bytes) {
        mQuotas.put(uid, bytes);
    }

    static long fsid(Users.User user, long gid) {
        return gid == 0 ? userNum(user) : 100 + gid;
    }

    String randomId(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(mRandom.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // ---- nodes ----

    /** The node of a fid in a space the user may see; fid 0 is the space's root (null). */
    Node find(Users.User user, long gid, long fid) throws CloudError {
        String space = space(user, gid);
        if (fid == 0) {
            return null;
        }
        Node node = mNodes.get(fid);
        if (node == null || !node.space.equals(space)) {
            throw new CloudError("ERR_FILE_NOT_FOUND");
        }
        checkAccess(user, node);
        return node;
    }

    /** A node anywhere the user may see (the preview server knows files by fid only). */
    Node findAnywhere(Users.User user, long fid) throws CloudError {
        Node node = mNodes.get(fid);
        if (node == null) {
            throw new CloudError("ERR_FILE_NOT_FOUND");
        }
        if (node.space.startsWith("u:") && !node.space.equals("u:" + user.uid)) {
            throw new CloudError("ERR_FILE_ACCESS_FORBIDDEN");
        }
        checkAccess(user, node);
        return node;
    }

    Node node(long fid) {
        return mNodes.get(fid);
    }

    /** In the shared group, a folder of an IM group (and all in it) is for its members only. */
    void checkAccess(Users.User user, Node node) throws CloudError {
        Node top = node;
        while (top.parent != 0) {
            top = mNodes.get(top.parent);
        }
        if (top.imGroup != null && !top.members.contains(user.uid)) {
            throw new CloudError("ERR_ACL_ACCESS_DENIED");
        }
    }

    boolean canSee(Users.User user, Node node) {
        try {
            checkAccess(user, node);
            return true;
        } catch (CloudError e) {
            return false;
        }
    }

    /** The folder a new entry goes in: checks it is there and is a folder (0 = root). */
    void checkParent(Users.User user, long gid, long parent) throws CloudError {
        if (parent == 0) {
            space(user, gid);
            return;
        }
        Node p;
        try {
            p = find(user, gid, parent);
        } catch (CloudError e) {
            if ("ERR_FILE_NOT_FOUND".equals(e.stat)) {
                throw new CloudError("ERR_FILE_PARENT_NOT_FOUND");
            }
            throw e;
        }
        if (!p.dir) {
            throw new CloudError("ERR_FILE_IS_NOT_DIR");
        }
    }

    List<Node> children(String space, long parent) {
        List<Node> list = new ArrayList<Node>();
        for (Node n : mNodes.values()) {
            if (n.space.equals(space) && n.parent == parent) {
                list.add(n);
            }
        }
        return list;
    }

    List<Node> visibleChildren(Users.User user, long gid, long parent) throws CloudError {
        List<Node> list = new ArrayList<Node>();
        for (Node n : children(space(user, gid), parent)) {
            if (canSee(user, n)) {
                list.add(n);
            }
        }
        return list;
    }

    Node child(String space, long parent, String name) {
        for (Node n : children(space, parent)) {
            if (n.name.equals(name)) {
                return n;
            }
        }
        return null;
    }

    /** The node at a path such as "/a/b" ("/" is the root, null). */
    Node byPath(Users.User user, long gid, String path) throws CloudError {
        String space = space(user, gid);
        Node node = null;
        for (String part : path.split("/")) {
            if (part.length() == 0) {
                continue;
            }
            node = child(space, node == null ? 0 : node.fid, part);
            if (node == null) {
                throw new CloudError("ERR_FILE_NOT_FOUND");
            }
        }
        if (node != null) {
            checkAccess(user, node);
        }
        return node;
    }

    /** The folders from the top down to the node, the node included. */
    List<Node> ancestors(Node node) {
        List<Node> chain = new ArrayList<Node>();
        for (Node n = node; n != null; n = n.parent == 0 ? null : mNodes.get(n.parent)) {
            chain.add(0, n);
        }
        return chain;
    }

    static void checkName(String name) throws CloudError {
        if (name == null || name.trim().length() == 0 || name.contains("/") || name.contains("\\")) {
            throw new CloudError("ERR_FILE_NAME_INVALID");
        }
    }

    private Node newNode(Users.User user, long gid, String space, long parent, String name, boolean dir) {
        Node n = new Node();
        n.fid = mNextFid++;
        n.gid = gid;
        n.space = space;
        n.parent = parent;
        n.name = name;
        n.dir = dir;
        n.ctime = n.mtime = System.currentTimeMillis();
        n.creator = userNum(user);
        mNodes.put(n.fid, n);
        return n;
    }

    Node createDir(Users.User user, long gid, long parent, String name) throws CloudError {
        checkName(name);
        checkParent(user, gid, parent);
        String space = space(user, gid);
        if (child(space, parent, name) != null) {
            throw new CloudError("ERR_FILE_ALREADY_EXIST");
        }
        return newNode(user, gid, space, parent, name, true);
    }

    Node rename(Users.User user, long gid, long fid, String name) throws CloudError {
        checkName(name);
        Node node = find(user, gid, fid);
        if (node == null) {
            throw new CloudError("ERR_FILE_ACCESS_FORBIDDEN");
        }
        Node other = child(node.space, node.parent, name);
        if (other != null && other != node) {
            throw new CloudError("ERR_FILE_ALREADY_EXIST");
        }
        node.name = name;
        node.mtime = System.currentTimeMillis();
        node.version++;
        return node;
    }

    void delete(Users.User user, long gid, long fid) throws CloudError {
        Node node = find(user, gid, fid);
        if (node == null) {
            throw new CloudError("ERR_FILE_ACCESS_FORBIDDEN");
        }
        remove(node);
    }

    /** Removes the node with all in it, and their contents. */
    void remove(Node node) {
        for (Node c : children(node.space, node.fid)) {
            remove(c);
        }
        mNodes.remove(node.fid);
        if (node.blob != null) {
            node.blob.delete();
        }
    }

    /**
     * Moves (or with copy, copies) a node into another folder, maybe of another space, maybe
     * renamed; an entry of that name there is replaced only with overWrite.
     */
    Node moveOrCopy(Users.User user, long srcGid, long srcFid, long destGid, long destParent, String newName,
            boolean overWrite, boolean copy) throws CloudError {
        Node src = find(user, srcGid, srcFid);
        if (src == null) {
            throw new CloudError("ERR_FILE_ACCESS_FORBIDDEN");
        }
        checkParent(user, destGid, destParent);
        String destSpace = space(user, destGid);
        if (destParent != 0 && src.dir) {
            for (Node n : ancestors(mNodes.get(destParent))) {
                if (n == src) {
                    throw new CloudError("ERR_FILE_DESTDIR_INVALID");
                }
            }
        }
        String name = newName == null || newName.length() == 0 ? src.name : newName;
        checkName(name);
        Node existing = child(destSpace, destParent, name);
        if (existing == src) {
            return src;
        }
        if (existing != null) {
            if (!overWrite) {
                throw new CloudError("ERR_FILE_ALREADY_EXIST");
            }
            remove(existing);
        }
        if (copy) {
            if (destGid == 0 && sizeOf(src) > userQuota(user) - usedSpace(destSpace)) {
                throw new CloudError("ERR_NOT_ENOUGH_QUOTA");
            }
            return copyTree(user, src, destGid, destSpace, destParent, name);
        }
        if (!destSpace.equals(src.space) && destGid == 0 && sizeOf(src) > userQuota(user) - usedSpace(destSpace)) {
            throw new CloudError("ERR_NOT_ENOUGH_QUOTA");
        }
        setSpace(src, destGid, destSpace);
        src.parent = destParent;
        src.name = name;
        src.mtime = System.currentTimeMillis();
        src.version++;
        return src;
    }

    private void setSpace(Node node, long gid, String space) {
        for (Node c : children(node.space, node.fid)) {
            setSpace(c, gid, space);
        }
        node.gid = gid;
        node.space = space;
    }

    Node copyTree(Users.User user, Node src, long gid, String space, long parent, String name) throws CloudError {
        Node copy = newNode(user, gid, space, parent, name, src.dir);
        if (!src.dir) {
            copy.size = src.size;
            copy.partsKey = src.partsKey;
            copy.blob = blobFile(copy.fid);
            try {
                Files.copy(src.blob.toPath(), copy.blob.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new CloudError("ERR_INTERNAL");
            }
        } else {
            for (Node c : children(src.space, src.fid)) {
                copyTree(user, c, gid, space, copy.fid, c.name);
            }
        }
        return copy;
    }

    long sizeOf(Node node) {
        if (!node.dir) {
            return node.size;
        }
        long total = 0;
        for (Node c : children(node.space, node.fid)) {
            total += sizeOf(c);
        }
        return total;
    }

    long usedSpace(String space) {
        long used = 0;
        for (Node n : mNodes.values()) {
            if (n.space.equals(space) && !n.dir) {
                used += n.size;
            }
        }
        return used;
    }

    List<Node> search(Users.User user, String keyword) {
        List<Node> rows = new ArrayList<Node>();
        String key = keyword == null ? "" : keyword.toLowerCase();
        for (Node n : mNodes.values()) {
            boolean mine = n.space.equals("u:" + user.uid) || n.space.equals("g:" + MAIN_GID);
            if (mine && n.name.toLowerCase().contains(key) && canSee(user, n)) {
                rows.add(n);
            }
        }
        return rows;
    }

    File blobFile(long fid) {
        return new File(mDir, fid + ".bin");
    }

    // ---- uploads ----

    Upload newUpload(Users.User user, long gid, long parent, String name, long size, boolean overWrite,
            long[] partSizes, String[] partSha1s) {
        Upload u = new Upload();
        u.id = randomId(24);
        u.owner = user.uid;
        u.gid = gid;
        u.parent = parent;
        u.name = name;
        u.size = size;
        u.overWrite = overWrite;
        u.partSizes = partSizes;
        u.partSha1s = partSha1s;
        u.parts = new File[partSizes.length];
        u.commitIds = new String[partSizes.length];
        mUploads.put(u.id, u);
        return u;
    }

    Upload upload(String id) {
        return mUploads.get(id);
    }

    void endUpload(Upload u) {
        mUploads.remove(u.id);
        for (File f : u.parts) {
            if (f != null) {
                f.delete();
            }
        }
    }

    File partFile(Upload u, int partNumber) {
        return new File(mDir, u.id + "-" + partNumber + ".part");
    }

    /** A file whose parts are the same as those given (de-duplicated upload), or null. */
    Node sameContent(String partsKey) {
        for (Node n : mNodes.values()) {
            if (!n.dir && partsKey.equals(n.partsKey) && n.blob != null && n.blob.exists()) {
                return n;
            }
        }
        return null;
    }

    /**
     * Puts content into the folder under name: a new file, or (with overWrite) the content of the
     * file already there.
     */
    Node putFile(Users.User user, long gid, long parent, String name, boolean overWrite, File content,
            String partsKey) throws CloudError {
        checkName(name);
        checkParent(user, gid, parent);
        String space = space(user, gid);
        Node node = child(space, parent, name);
        if (node != null && (node.dir || !overWrite)) {
            throw new CloudError("ERR_FILE_ALREADY_EXIST");
        }
        long old = node == null ? 0 : node.size;
        long limit = gid == 0 ? userQuota(user) : GROUP_QUOTA;
        if (content.length() - old > limit - usedSpace(space)) {
            throw new CloudError("ERR_NOT_ENOUGH_QUOTA");
        }
        if (node == null) {
            node = newNode(user, gid, space, parent, name, false);
        } else {
            node.version++;
            node.mtime = System.currentTimeMillis();
        }
        node.blob = blobFile(node.fid);
        try {
            Files.copy(content.toPath(), node.blob.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CloudError("ERR_INTERNAL");
        }
        node.size = node.blob.length();
        node.partsKey = partsKey;
        return node;
    }

    // ---- shares ----

    Share newShare(Users.User user, Node node) {
        Share s = new Share();
        s.shareId = randomId(10);
        s.fid = node.fid;
        s.owner = user.uid;
        s.ctime = System.currentTimeMillis();
        mShares.put(s.shareId, s);
        return s;
    }

    Share share(String shareId) throws CloudError {
        Share s = shareId == null ? null : mShares.get(shareId);
        if (s == null || !mNodes.containsKey(s.fid)) {
            throw new CloudError("ERR_NOT_FOUND");
        }
        if (s.expires > 0 && System.currentTimeMillis() > s.expires) {
            throw new CloudError("ERR_SHARE_EXPIRED");
        }
        return s;
    }

    Share ownShare(Users.User user, String shareId) throws CloudError {
        Share s = share(shareId);
        if (!s.owner.equals(user.uid)) {
            throw new CloudError("ERR_SHARE_FORBIDDEN");
        }
        return s;
    }

    void deleteShare(Share s) {
        mShares.remove(s.shareId);
    }

    Collection<Share> shares() {
        return mShares.values();
    }

    // ---- IM group folders ----

    Node imFolder(String imGroup) {
        for (Node n : children("g:" + MAIN_GID, 0)) {
            if (imGroup != null && imGroup.equals(n.imGroup)) {
                return n;
            }
        }
        return null;
    }

    /** The folder of an IM group in the shared group, named title + IM group id. */
    Node createImFolder(Users.User user, String title, String imGroup) throws CloudError {
        if (imGroup == null || imGroup.length() == 0) {
            throw new CloudError("ERR_NOT_FOUND");
        }
        Node node = imFolder(imGroup);
        if (node == null) {
            String name = (title == null ? "" : title) + imGroup;
            if (child("g:" + MAIN_GID, 0, name) != null) {
                throw new CloudError("ERR_FILE_ALREADY_EXIST");
            }
            node = newNode(user, MAIN_GID, "g:" + MAIN_GID, 0, name, true);
            node.imGroup = imGroup;
            node.members = new LinkedHashSet<String>();
        }
        node.members.add(user.uid);
        return node;
    }
}
