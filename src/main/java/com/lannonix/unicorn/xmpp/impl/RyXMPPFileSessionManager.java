/*
 * Manages offline file transfer sessions. sendFile and recvFile create a session, register it in
 * the in-memory map and store its row, and the caller then starts it. start moves the session to
 * transferring and runs either upload plus announce, or download plus a media record, on a new
 * thread, reporting progress through the Progress callback and ending in complete or failed; each
 * state change is stored and posted as an event. Lookups check the in-memory map first and fall
 * back to the transfer table, whose rows are turned back into sessions so one object stands for
 * each session id. getInputStream serves media by hash from a recorded local path or a download
 * cache.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import com.lannonix.unicorn.logs.RyLog;
import com.lannonix.unicorn.tools.AlgorithmUtils;
import com.lannonix.unicorn.tools.RyFileUtils;
import com.lannonix.unicorn.tools.RyUriUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSession;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSessionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.lannonix.unicorn.xmpp.protocol.packet.ElementIQ;
import com.lannonix.unicorn.xmpp.protocol.packet.RooyeeRichTextExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Offline files. Bytes go over HTTP: an upload asks the offline file service for a slot (XEP-0363
 * HTTP File Upload, with the file's hash or session id as file name) and PUTs the file; a download
 * asks &lt;file xmlns="urn:xmpp:rooyee:offlinefile:v1" hash="..."/&gt; for the URL and GETs it. A
 * sent offline file is announced to the receiver by a chat message whose rich text holds a file
 * element. Sessions are kept in the transfer table of the user's other.db.
 */
public class RyXMPPFileSessionManager extends RyXMPPBaseObject implements RyFileSessionManager {

    public static final String NAMESPACE = "urn:xmpp:rooyee:offlinefile:v1";
    public static final String UPLOAD_NAMESPACE = "urn:xmpp:http:upload:0";

    /**
     * Connect and read timeout of both HTTP directions, in milliseconds.
     */
    private static final int TIMEOUT = 30000;

    private RyDatabaseHelper databaseHelper;

    /** sessions created or loaded in this process, by session id */
    private final Map<String, RyXMPPFileSession> sessions = new LinkedHashMap<String, RyXMPPFileSession>();

    public RyXMPPFileSessionManager(RyXMPPConnection connection, RyDatabaseHelper databaseHelper) {
        super(connection);
        this.databaseHelper = databaseHelper;
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
    }

    /**
     * Receives progress of a transfer.
     */
    interface Progress {
        /**
         * Receives the running total of bytes copied so far, not the size of the last chunk.
         */
        void onProgress(long completeSize);
    }

    /**
     * Uploads a file under a name (hash or session id).
     */
    void upload(String server, String path, String name, String mimeType, Progress progress)
            throws RyXMPPException, IOException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new IOException("no such file: " + path);
        }
        // The request carries name, byte size and content type; the service answers with a slot
        // whose put child gives the URL and optional header children.
        XmlElement request = new XmlElement("request", UPLOAD_NAMESPACE).attr("filename", name)
                .attr("size", String.valueOf(file.length())).attr("content-type", mimeType);
        Packet reply = getReply(new ElementIQ(request, IQ.Type.GET, server));
        XmlElement slot = reply instanceof ElementIQ ? ((ElementIQ) reply).getElement() : null;
        XmlElement put = slot == null ? null : slot.getChild("put");
        // A missing reply, slot or URL raises item-not-found before any HTTP traffic starts.
        if (put == null || put.getAttribute("url") == null) {
            throw new RyXMPPException("no upload slot", "item-not-found");
        }
        HttpURLConnection http = (HttpURLConnection) new URL(put.getAttribute("url")).openConnection();
        http.setConnectTimeout(TIMEOUT);
        http.setReadTimeout(TIMEOUT);
        http.setDoOutput(true);
        http.setRequestMethod("PUT");
        // Fixed-length streaming sends the body as it is read instead of buffering the whole file
        // to learn its length.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            http.setFixedLengthStreamingMode(file.length());
        } else {
            // the long form is API 19; older devices only take the int form
            http.setFixedLengthStreamingMode((int) file.length());
        }
        if (mimeType != null) {
            http.setRequestProperty("Content-Type", mimeType);
        }
        // Headers demanded by the slot are copied onto the PUT; a name set earlier, such as
        // Content-Type, is overridden by the slot's value.
        for (XmlElement header : put.getChildren("header")) {
            http.setRequestProperty(header.getAttribute("name"), header.getText());
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(file);
            out = http.getOutputStream();
            copy(in, out, progress);
            // Closing the stream ends the fixed-length body before the status is read; the finally
            // block closes it again quietly.
            out.close();
            int code = http.getResponseCode();
            // Any 2xx status counts as success: 201 / 100 is 2 and passes, while 404 / 100 is 4
            // and throws.
            if (code / 100 != 2) {
                throw new IOException("upload failed: HTTP " + code);
            }
        } finally {
            RyFileUtils.closeQuietly(in);
            RyFileUtils.closeQuietly(out);
            http.disconnect();
        }
    }

    /**
     * Downloads a file of the offline file service into a local file.
     */
    void download(String server, String hash, boolean thumbnail, File target, Progress progress)
            throws RyXMPPException, IOException {
        // The thumbnail attribute is sent as the text true or false.
        XmlElement request = new XmlElement("file", NAMESPACE).attr("hash", hash)
                .attr("thumbnail", String.valueOf(thumbnail));
        Packet reply = getReply(new ElementIQ(request, IQ.Type.GET, server));
        XmlElement file = reply instanceof ElementIQ ? ((ElementIQ) reply).getElement() : null;
        if (file == null || file.getAttribute("url") == null) {
            throw new RyXMPPException("file not found", "item-not-found");
        }
        HttpURLConnection http = (HttpURLConnection) new URL(file.getAttribute("url")).openConnection();
        http.setConnectTimeout(TIMEOUT);
        http.setReadTimeout(TIMEOUT);
        InputStream in = null;
        OutputStream out = null;
        // Bytes go into target.part first, so target only appears once the whole body has been
        // written.
        File temp = new File(target.getPath() + ".part");
        try {
            int code = http.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("download failed: HTTP " + code);
            }
            File parent = target.getParentFile();
            // Missing parent folders are created so the temp file can be opened.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = http.getInputStream();
            out = new FileOutputStream(temp);
            copy(in, out, progress);
            out.close();
            if (!temp.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
        } finally {
            RyFileUtils.closeQuietly(in);
            RyFileUtils.closeQuietly(out);
            // After a successful rename the temp file no longer exists and this delete does
            // nothing; after an error it removes the partial download.
            temp.delete();
            http.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out, Progress progress) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        long reported = 0;
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            total += n;
            // Progress is reported at most once per 300 ms; reported starts at 0, so the first
            // chunk is reported at once. A 20000-byte file read as 8192, 8192 and 3616 bytes
            // usually reports 8192 and then 20000.
            if (progress != null && System.currentTimeMillis() - reported > 300) {
                reported = System.currentTimeMillis();
                progress.onProgress(total);
            }
        }
        // The final report with the full total lets the last value reach the listener even when
        // the loop throttled it.
        if (progress != null) {
            progress.onProgress(total);
        }
    }

    private SQLiteDatabase database(boolean writeable) {
        // Sessions live in the other.db of the connected user; store and load treat a null
        // database as nothing to do.
        return databaseHelper.getUserDatabase(connection.getJid(), RyDatabaseHelper.Type.other, writeable);
    }

    private void store(RyXMPPFileSession session) {
        SQLiteDatabase database = database(true);
        if (database == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("jid", session.jid);
        values.put("send", session.send ? 1 : 0);
        values.put("local", session.localFile);
        values.put("service", session.server);
        values.put("session", session.sessionId);
        values.put("hash", session.hash);
        // The state is stored by ordinal and load maps it back with State.values(), so the order
        // of the State constants must stay fixed.
        values.put("state", session.state.ordinal());
        values.put("size", session.fileSize);
        values.put("mime", session.mimeType);
        values.put("reason", 0);
        values.put("type", 0);
        // CONFLICT_REPLACE turns a clash with a unique constraint of the table into replacing the
        // old row instead of failing.
        database.insertWithOnConflict("transfer", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Queries the transfer table ordered by id and returns the session of the last row, or null
     * when no row or no database exists; when into is given, every row's session is also added to
     * it.
     */
    private RyXMPPFileSession load(String selection, String[] args, List<RyXMPPFileSession> into) {
        SQLiteDatabase database = database(false);
        if (database == null) {
            return null;
        }
        Cursor cursor = database.query("transfer", new String[] {"jid", "send", "local", "service", "session", "hash",
                "state", "size", "mime"}, selection, args, null, null, "id");
        RyXMPPFileSession last = null;
        try {
            while (cursor.moveToNext()) {
                String sessionId = cursor.getString(4);
                synchronized (sessions) {
                    // A session already in memory is reused instead of rebuilt from its row, so
                    // its live state and progress win over the stored values.
                    last = sessions.get(sessionId);
                    if (last == null) {
                        last = new RyXMPPFileSession(cursor.getString(3), cursor.getString(2), cursor.getString(5),
                                cursor.getString(0), sessionId, cursor.getLong(7), cursor.getString(8),
                                cursor.getInt(1) == 1);
                        last.state = RyFileSession.State.values()[cursor.getInt(6)];
                        if (last.state == RyFileSession.State.transferring) {
                            // interrupted by the end of an earlier process
                            last.state = RyFileSession.State.failed;
                        }
                        // A stored complete session is shown as fully transferred.
                        if (last.state == RyFileSession.State.complete) {
                            last.completeSize = last.fileSize;
                        }
                        sessions.put(sessionId, last);
                    }
                }
                if (into != null) {
                    into.add(last);
                }
            }
        } finally {
            cursor.close();
        }
        return last;
    }

    private void add(RyXMPPFileSession session) {
        synchronized (sessions) {
            sessions.put(session.sessionId, session);
        }
        store(session);
        postEvent(new RyEventFileSessionListChange(connection));
    }

    @Override
    public RyFileSession sendFile(String server, String path, String mimeType, String jid) throws RyXMPPException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new RyXMPPException("no such file: " + path);
        }
        if (TextUtils.isEmpty(server)) {
            throw new RyXMPPException("no offline file service", "service-unavailable");
        }
        String type = mimeType != null ? mimeType : RyFileUtils.getMimeType(path);
        // The random session id doubles as the hash, so upload uses it as the slot file name and
        // the receiver fetches the file by it.
        String sessionId = AlgorithmUtils.randomString();
        // The receiver becomes a lowercase bare address, the same form getFileSessions queries by.
        RyXMPPFileSession session = new RyXMPPFileSession(server, path, sessionId,
                XMPPUtils.parseBareAddress(jid).toLowerCase(), sessionId, file.length(),
                type == null ? "application/octet-stream" : type, true);
        // The session is only registered and stored in state waiting; nothing is sent until start
        // is called.
        add(session);
        return session;
    }

    @Override
    public RyFileSession recvFile(String server, String localPath, String hash, String jid, String sessionId,
            long fileSize, String mimeType) {
        // Without a session id, the hash identifies the session.
        String id = TextUtils.isEmpty(sessionId) ? hash : sessionId;
        RyXMPPFileSession session = (RyXMPPFileSession) getFileSession(id);
        // An existing receive session is returned unless it has failed; a failed one, or a send
        // session with the same id, is replaced by a new waiting session under that id.
        if (session != null && !session.send && session.state != RyFileSession.State.failed) {
            return session;
        }
        session = new RyXMPPFileSession(server, localPath, hash, XMPPUtils.parseBareAddress(jid).toLowerCase(), id,
                fileSize, mimeType, false);
        add(session);
        return session;
    }

    @Override
    public RyFileSession getFileSession(String sessionId) {
        synchronized (sessions) {
            RyXMPPFileSession session = sessions.get(sessionId);
            if (session != null) {
                return session;
            }
        }
        // Falls back to the database; returns null when no row has this id.
        return load("session = ?", new String[] {sessionId}, null);
    }

    @Override
    public Collection<RyFileSession> getFileSessions(String jid) {
        List<RyXMPPFileSession> list = new ArrayList<RyXMPPFileSession>();
        load("jid = ?", new String[] {XMPPUtils.parseBareAddress(jid).toLowerCase()}, list);
        return new ArrayList<RyFileSession>(list);
    }

    @Override
    public int getLiveCount(String jid) {
        // Counts only sessions held in memory; rows never loaded in this process cannot be
        // transferring here.
        int count = 0;
        synchronized (sessions) {
            for (RyXMPPFileSession session : sessions.values()) {
                if (session.state == RyFileSession.State.transferring && XMPPUtils.sameJid(session.jid, jid, false)) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public String getSessionLocalFile(String sessionId) {
        RyFileSession session = getFileSession(sessionId);
        // Returns an empty string instead of null when the session or its path is missing.
        return session == null || session.getLocalFile() == null ? "" : session.getLocalFile();
    }

    @Override
    public InputStream getInputStream(String server, String hash, String mimeType) throws IOException {
        return getInputStream(server, hash, mimeType, false);
    }

    @Override
    public InputStream getInputStream(String server, String hash, String mimeType, boolean thumbnail)
            throws IOException {
        // A null server is looked up and cached under an empty service name.
        String service = server == null ? "" : server;
        SQLiteDatabase system = databaseHelper.getSystemDatabase(false);
        Cursor cursor = system.query("media", new String[] {"local"}, "hash = ? and service = ?",
                new String[] {hash, service}, null, null, null);
        try {
            // A recorded path counts only if the file still exists on disk.
            if (cursor.moveToFirst() && cursor.getString(0) != null && new File(cursor.getString(0)).isFile()) {
                return new FileInputStream(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        File dir = new File(connection.getContext().getCacheDir(), "media");
        // The cache name is the MD5 of service, a slash and the hash, plus .thumb for thumbnails,
        // so both sizes of one file can sit side by side.
        File target = new File(dir, AlgorithmUtils.md5(service + "/" + hash) + (thumbnail ? ".thumb" : ""));
        // A cached file is reused without contacting the server.
        if (!target.isFile()) {
            try {
                download(server, hash, thumbnail, target, null);
            } catch (RyXMPPException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        // Only full files are recorded in the media table, so a thumbnail does not stand in for
        // the file at a later lookup.
        if (!thumbnail) {
            RyXMPPChat.setMedia(databaseHelper, server, hash, target.getPath(), RyChat.MediaState.none);
        }
        return new FileInputStream(target);
    }

    /**
     * Announces a sent file to its receiver and stores the message, unless the app stored it
     * already (RyMessageManager.insert(session), whose row has the session id as its packet id).
     */
    private void announce(RyXMPPFileSession session) throws RyXMPPException {
        String fileName = new File(session.localFile).getName();
        RooyeeRichTextExtension richText = new RooyeeRichTextExtension();
        richText.putRichFile(session.sessionId, fileName, session.fileSize, session.mimeType,
                RyUriUtils.buildRecvFileUri(session.server, session.hash), "send", null);
        Message message = new Message(session.jid, Message.Type.chat);
        // The packet id equals the session id, which getMessageByPacket checks so the message is
        // not stored twice.
        message.setPacketID(session.sessionId);
        message.setBody(fileName);
        message.addExtension(richText);
        RyXMPPMessageManager messageManager = connection.getObject(RyXMPPMessageManager.class);
        RyXMPPMessage row = messageManager.toMessage(message, session.jid, null, true, null);
        row.read = 1;
        row.state = RyMessage.State.sent;
        // The sent event is posted only when this call inserted the row.
        if (messageManager.getMessageByPacket(session.sessionId) == null && messageManager.insert(row) >= 0) {
            postEvent(new RyMessageManager.RyEventMessageSent(connection, messageManager, row.getId(), row.getJid(), null,
                    row.stamp));
        }
        // The packet is sent even when the message row already existed.
        sendPacket(message);
    }

    /**
     * One offline file transfer.
     */
    class RyXMPPFileSession implements RyFileSession, Progress {
        private String server;
        private String localFile;
        private String hash;
        private String jid;
        private String sessionId;
        private long fileSize;
        private String mimeType;
        private boolean send;
        /**
         * Written by the transfer thread and read by callers, hence volatile.
         */
        private volatile long completeSize;
        private volatile State state = State.waiting;

        RyXMPPFileSession(String server, String localFile, String hash, String jid, String sessionId, long fileSize,
                String mimeType, boolean send) {
            this.server = server;
            this.localFile = localFile;
            this.hash = hash;
            this.jid = jid;
            this.sessionId = sessionId;
            this.fileSize = fileSize;
            this.mimeType = mimeType;
            this.send = send;
        }

        /**
         * @return the offline file service
         */
        String getServer() {
            return server;
        }

        @Override
        public String getSessionId() {
            return sessionId;
        }

        @Override
        public String getJid() {
            return jid;
        }

        @Override
        public boolean isSend() {
            return send;
        }

        @Override
        public String getLocalFile() {
            return localFile;
        }

        @Override
        public String getMimeType() {
            return mimeType;
        }

        @Override
        public long getFileSize() {
            return fileSize;
        }

        @Override
        public long getCompleteSize() {
            return completeSize;
        }

        @Override
        public State getState() {
            return state;
        }

        @Override
        public void onProgress(long completeSize) {
            // Called from the transfer thread through copy, at most every 300 ms plus once at the
            // end; each call posts a progress event.
            this.completeSize = completeSize;
            postEvent(new RyEventFileSessionProgress(connection, this));
        }

        private void setState(State state) {
            this.state = state;
            // The state is persisted before the event, so listeners reading the database see the
            // new state.
            store(this);
            postEvent(new RyEventFileSessionStateChange(connection, this));
        }

        @Override
        public synchronized void start() throws RyXMPPException {
            // Transferring or complete sessions are left alone, so only waiting or failed sessions
            // start a transfer.
            if (state == State.transferring || state == State.complete) {
                return;
            }
            if (!connection.isConnected()) {
                throw new RyXMPPException("Not connected to server.");
            }
            completeSize = 0;
            setState(State.transferring);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (send) {
                            // For a session made by sendFile, the hash holds the session id, which
                            // becomes the upload name.
                            upload(server, localFile, hash, mimeType, RyXMPPFileSession.this);
                            // The file is announced only after the upload succeeded; if announcing
                            // fails the session still ends failed, and a restart uploads again.
                            announce(RyXMPPFileSession.this);
                        } else {
                            download(server, hash, false, new File(localFile), RyXMPPFileSession.this);
                            RyXMPPChat.setMedia(databaseHelper, server, hash, localFile, RyChat.MediaState.none);
                        }
                        // completeSize is set to fileSize so a finished session reports the full
                        // size even if the last progress total differed.
                        completeSize = fileSize;
                        setState(State.complete);
                    } catch (Exception e) {
                        // Any exception, IO or protocol, ends the session as failed and is not
                        // rethrown from the thread.
                        RyLog.e("file session %s failed: %s", sessionId, e.getMessage());
                        setState(State.failed);
                    }
                }
            }, "RyXMPPFileSession").start();
        }
    }
}
