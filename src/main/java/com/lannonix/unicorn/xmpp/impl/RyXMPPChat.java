/*
 * Turns lists of rich objects into Smack messages and records each outgoing message as a row
 * through the connection's message manager. A plain send stores the row, posts RyEventMessageSent
 * and then calls sendPacket, marking the row dropped if sending throws. A media send is split in
 * two: chatInsertDB or groupChatInsertDB stores a placeholder and returns its packet id, and
 * uploadMediaFile must then be called with that id. Its worker thread records the upload state in
 * the media table, then sendPlaceholder rebuilds the message from the stored row and either sends
 * it or marks it dropped. Group messages are always addressed to the bare room jid.
 */
package com.lannonix.unicorn.xmpp.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lannonix.unicorn.logs.RyLog;
import com.lannonix.unicorn.tools.RyFileUtils;
import com.lannonix.unicorn.tools.RyUriUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyFeatureManager;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSessionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.lannonix.unicorn.xmpp.protocol.packet.ElementExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.RooyeeRichTextExtension;
import com.lannonix.unicorn.xmpp.protocol.packet.XmlElement;

import org.jivesoftware.smack.packet.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Sends messages: the body is a plain summary, the content travels as rich text
 * (urn:xmpp:rooyee:richtext:v1) and the extra map as Smack message properties. Media are uploaded
 * to the offline file service first; their messages wait in the table as placeholders until the
 * upload ends. The media table of system.db maps (hash, service) to the local file and upload
 * state.
 */
public class RyXMPPChat extends RyXMPPBaseObject implements RyChat {

    /**
     * Supplies the labels that the plain-text body shows in brackets for media, locations and,
     * optionally, URLs.
     */
    private Configuration configuration;

    /**
     * Source of system.db, whose media table setMedia writes and the two media getters read.
     */
    private RyDatabaseHelper databaseHelper;

    /**
     * Its offline file service is the host written into every media recvfile URI.
     */
    private RyFeatureManager featureManager;

    /**
     * Uploads need the RyXMPPFileSessionManager implementation. With any other type, the cast in
     * the worker throws, the worker's catch takes it, and the upload ends as failed.
     */
    private RyFileSessionManager fileSessionManager;

    public RyXMPPChat(Configuration configuration, RyXMPPConnection connection, RyDatabaseHelper databaseHelper,
            RyFeatureManager featureManager, RyFileSessionManager fileSessionManager) {
        // The superclass registers this object with the connection, which then calls the lifecycle
        // hooks below.
        super(connection);
        this.configuration = configuration;
        this.databaseHelper = databaseHelper;
        this.featureManager = featureManager;
        this.fileSessionManager = fileSessionManager;
    }

    /**
     * Nothing needs redoing after login: the class adds no packet listeners and keeps no
     * per-connection state.
     */
    @Override
    protected void afterConnected(boolean isReconnected) {
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
    }

    /**
     * Looked up from the connection each time it is used rather than kept in a field.
     */
    private RyXMPPMessageManager messageManager() {
        return connection.getObject(RyXMPPMessageManager.class);
    }

    /**
     * Adds one rich-text entry per object, in collection order, and leaves out objects of other
     * types. Media carry recvfile URIs on the current offline file service: hash ab12 on
     * offlinefile.host becomes xmpp:offlinefile.host?recvfile;protocol=offlinefile|hash=ab12.
     */
    private RooyeeRichTextExtension toRichText(Collection<RichObject> richObjects, boolean pictureText) {
        RooyeeRichTextExtension richText = new RooyeeRichTextExtension();
        richText.setPictureText(pictureText);
        String service = featureManager.getOfflineFile();
        for (RichObject object : richObjects) {
            if (object instanceof RichText) {
                richText.putRichText(((RichText) object).getText(), null, null, null, false, false, false, false);
            } else if (object instanceof RichImage) {
                RichImage image = (RichImage) object;
                richText.putRichImage(image.isOriginal() ? "original" : "normal",
                        RyUriUtils.buildRecvFileUri(service, image.getHash()));
            } else if (object instanceof RichVideo) {
                RichVideo video = (RichVideo) object;
                richText.putRichVideo(video.getLength(), video.getMimetype(),
                        RyUriUtils.buildRecvFileUri(service, video.getHash()));
            } else if (object instanceof RichAudio) {
                RichAudio audio = (RichAudio) object;
                richText.putRichAudio(audio.getLength(), audio.getMimetype(),
                        RyUriUtils.buildRecvFileUri(service, audio.getHash()));
            } else if (object instanceof RichLocation) {
                RichLocation location = (RichLocation) object;
                richText.putRichLocation(location.getLat(), location.getLon(), location.getAccuracy(),
                        location.getDescription());
            } else if (object instanceof RichUrl) {
                richText.putRichUrl(((RichUrl) object).getUrl(), null);
            } else if (object instanceof RichRemind) {
                RichRemind remind = (RichRemind) object;
                richText.putRemind(remind.getNickName(), remind.getJid());
            }
        }
        return richText;
    }

    /**
     * The plain text of a message, for clients that do not read rich text and for lists.
     */
    private String toBody(Collection<RichObject> richObjects) {
        // For example, text "hi", an image and a location described as "Park" give
        // "hi[Image][Location]Park" when the configured labels are Image and Location. A remind
        // adds only its nickname.
        StringBuilder body = new StringBuilder();
        for (RichObject object : richObjects) {
            if (object instanceof RichText) {
                body.append(((RichText) object).getText());
            } else if (object instanceof RichImage) {
                body.append('[').append(configuration.getImageText()).append(']');
            } else if (object instanceof RichVideo) {
                body.append('[').append(configuration.getVideoText()).append(']');
            } else if (object instanceof RichAudio) {
                body.append('[').append(configuration.getAudioText()).append(']');
            } else if (object instanceof RichLocation) {
                body.append('[').append(configuration.getGPSText()).append(']');
                if (((RichLocation) object).getDescription() != null) {
                    body.append(((RichLocation) object).getDescription());
                }
            } else if (object instanceof RichUrl) {
                String urlText = configuration.getUrlText();
                // An empty URL label shows the raw URL; otherwise the label appears in brackets.
                body.append(TextUtils.isEmpty(urlText) ? ((RichUrl) object).getUrl() : "[" + urlText + "]");
            } else if (object instanceof RichRemind) {
                body.append(((RichRemind) object).getNickName());
            }
        }
        return body.toString();
    }

    private Message buildMessage(String jid, Message.Type type, Collection<RichObject> richObjects, boolean pictureText,
            Map<String, String> extra) {
        Message message = new Message(jid, type);
        message.setBody(toBody(richObjects));
        message.addExtension(toRichText(richObjects, pictureText));
        // Entries with a null key or a null value are skipped rather than set as properties.
        if (extra != null) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    message.setProperty(entry.getKey(), entry.getValue());
                }
            }
        }
        // Only one-to-one chat asks for a delivery receipt; group messages carry no request
        // element.
        if (type == Message.Type.chat) {
            message.addExtension(new ElementExtension(new XmlElement("request", RyXMPPMessageManager.RECEIPTS_NAMESPACE)));
        }
        return message;
    }

    /**
     * Stores the message as sent by this account.
     *
     * @return the row, null when the configuration filtered it
     */
    private RyXMPPMessage store(Message message, RyMessage.State state) {
        RyXMPPMessageManager messageManager = messageManager();
        boolean group = message.getType() == Message.Type.groupchat;
        // Rows are keyed by the lower-cased bare address of the recipient, so a message to
        // "Bob@Host/pc" is stored under bob@host.
        String jid = XMPPUtils.parseBareAddress(message.getTo()).toLowerCase();
        // For group messages the resource column holds this account's own jid. For chat it holds
        // the recipient's resource, and an empty resource is stored as null.
        String resource = group ? connection.getJid() : XMPPUtils.parseResource(message.getTo());
        RyXMPPMessage row = messageManager.toMessage(message, jid, TextUtils.isEmpty(resource) ? null : resource, true,
                null);
        row.read = 1;
        row.state = state;
        // A negative insert result means the row was not kept. Callers still send, or still return
        // the packet id, but without a row or an event.
        if (messageManager.insert(row) < 0) {
            return null;
        }
        return row;
    }

    private void send(String jid, Message.Type type, Collection<RichObject> richObjects, boolean pictureText,
            Map<String, String> extra) throws RyXMPPException {
        // The row is stored and RyEventMessageSent posted before the packet goes out, so listeners
        // learn of the message even when sending then fails and the row turns dropped.
        Message message = buildMessage(jid, type, richObjects, pictureText, extra);
        RyXMPPMessage row = store(message, RyMessage.State.sent);
        if (row != null) {
            postEvent(new RyMessageManager.RyEventMessageSent(connection, messageManager(), row.getId(), row.getJid(),
                    row.getResource(), row.stamp));
        }
        try {
            sendPacket(message);
        } catch (RyXMPPException e) {
            if (row != null) {
                messageManager().updateState(row, RyMessage.State.dropped);
            }
            // The exception is rethrown after the row is marked, so the caller still learns the
            // send failed.
            throw e;
        }
    }

    /**
     * Wraps a plain body as a one-element rich list, so text sends take the same path as rich
     * sends.
     */
    private static List<RichObject> textObjects(String body) {
        List<RichObject> list = new ArrayList<RichObject>();
        list.add(new RichText(body));
        return list;
    }

    @Override
    public void chat(String jid, Collection<RichObject> richObjects) throws RyXMPPException {
        chat(jid, richObjects, false, null);
    }

    @Override
    public void chat(String jid, Collection<RichObject> richObjects, boolean pictureText, Map<String, String> extra)
            throws RyXMPPException {
        send(jid, Message.Type.chat, richObjects, pictureText, extra);
    }

    @Override
    public void chat(String jid, String body, boolean pictureText, Map<String, String> extra) throws RyXMPPException {
        chat(jid, textObjects(body), pictureText, extra);
    }

    @Override
    public void groupChat(String jid, Collection<RichObject> richObjects) throws RyXMPPException {
        groupChat(jid, richObjects, null);
    }

    @Override
    public void groupChat(String jid, Collection<RichObject> richObjects, Map<String, String> extra)
            throws RyXMPPException {
        // Group messages go to the bare room jid; any resource the caller passes is dropped.
        send(XMPPUtils.parseBareAddress(jid), Message.Type.groupchat, richObjects, false, extra);
    }

    @Override
    public void groupChat(String jid, String body, Map<String, String> extra) throws RyXMPPException {
        groupChat(jid, textObjects(body), extra);
    }

    private String insertPlaceholder(String jid, Message.Type type, Collection<RichObject> richObjects,
            Map<String, String> extra) {
        // Built the same way as a sent message, except that picture-text is always false and
        // nothing is sent yet.
        Message message = buildMessage(jid, type, richObjects, false, extra);
        RyXMPPMessage row = store(message, RyMessage.State.placeholder);
        if (row != null) {
            // Announced as an inserted message, not as a sent one; sendPlaceholder later changes
            // only its state.
            postEvent(new RyEventInsertMessage(connection, row.getJid(), row.getId(), row.stamp));
        }
        // The packet id is the handle to pass to uploadMediaFile. It is returned even when the row
        // was filtered, and in that case sendPlaceholder finds no row and does nothing.
        return message.getPacketID();
    }

    @Override
    public String chatInsertDB(String jid, Collection<RichObject> richObjects) {
        return chatInsertDB(jid, richObjects, null);
    }

    @Override
    public String chatInsertDB(String jid, Collection<RichObject> richObjects, Map<String, String> extra) {
        return insertPlaceholder(jid, Message.Type.chat, richObjects, extra);
    }

    @Override
    public String groupChatInsertDB(String jid, Collection<RichObject> richObjects) {
        return groupChatInsertDB(jid, richObjects, null);
    }

    @Override
    public String groupChatInsertDB(String jid, Collection<RichObject> richObjects, Map<String, String> extra) {
        return insertPlaceholder(XMPPUtils.parseBareAddress(jid), Message.Type.groupchat, richObjects, extra);
    }

    @Override
    public void uploadMediaFile(String server, String path, String hash, String messageId) {
        String mimeType = RyFileUtils.getMimeType(path);
        // The type comes from the path's extension, with JPEG as the default when none is known:
        // "voice.amr" gives audio/amr, but "photo" gives image/jpeg.
        uploadMediaFile(server, path, hash, mimeType == null ? RyFileUtils.MIMETYPE_JPG : mimeType, messageId);
    }

    @Override
    public void uploadMediaFile(final String server, final String path, final String hash, final String mimeType,
            final String messageId) {
        // Recorded before the thread starts, so getMediaState reports uploading as soon as this
        // method returns.
        setMedia(server, hash, path, MediaState.uploading);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                // The upload blocks this worker thread. Success is set only if it returns without
                // throwing; any exception leads to the failed path.
                try {
                    ((RyXMPPFileSessionManager) fileSessionManager).upload(server, path, hash, mimeType, null);
                    success = true;
                    postEvent(new RyEventOutputStreamComplete(connection));
                } catch (Exception e) {
                    RyLog.e("upload %s failed: %s", hash, e.getMessage());
                }
                // The final state is written before the placeholder is sent and before
                // RyEventMediaFileComplete, which is posted after success and failure alike.
                setMedia(server, hash, path, success ? MediaState.uploaded : MediaState.failed);
                sendPlaceholder(messageId, success);
                postEvent(new RyEventMediaFileComplete(connection, hash, messageId));
            }
        }, "RyXMPPUpload").start();
    }

    /**
     * Sends the placeholder stored under the packet id, or marks it dropped after a failed upload.
     */
    private void sendPlaceholder(String packetId, boolean uploaded) {
        RyXMPPMessageManager messageManager = messageManager();
        RyXMPPMessage row = messageManager.getMessageByPacket(packetId);
        // Skips unknown ids, incoming rows and rows already past the placeholder state, so a
        // repeated call for the same id sends nothing.
        if (row == null || !row.isSent() || row.getState() != RyMessage.State.placeholder) {
            return;
        }
        if (!uploaded) {
            messageManager.updateState(row, RyMessage.State.dropped);
            return;
        }
        boolean group = row.getType() == RyMessage.Type.groupchat;
        // Group rows store this account's own jid as their resource, so they must go to the bare
        // room jid. Chat rows go to jid/resource when a resource was stored.
        String to = group || TextUtils.isEmpty(row.getResource()) ? row.getJid() : row.getJid() + "/" + row.getResource();
        Message message = new Message(to, group ? Message.Type.groupchat : Message.Type.chat);
        // Reusing the stored packet id keeps the sent message tied to the existing row.
        message.setPacketID(row.getPacketId());
        message.setBody(row.getBody());
        // The content is rebuilt from the rich-text XML stored in the row.
        message.addExtension(RooyeeRichTextExtension.parse(row.text));
        if (row.getExtra() != null) {
            for (Map.Entry<String, String> entry : row.getExtra().entrySet()) {
                message.setProperty(entry.getKey(), entry.getValue());
            }
        }
        if (!group) {
            message.addExtension(new ElementExtension(new XmlElement("request", RyXMPPMessageManager.RECEIPTS_NAMESPACE)));
        }
        // The row is marked as sending before the packet goes out; its state then moves to sent or
        // dropped.
        messageManager.markSending(row);
        try {
            sendPacket(message);
            // the row was announced when it was stored (RyEventInsertMessage): only its state changes
            messageManager.updateState(row, RyMessage.State.sent);
        } catch (RyXMPPException e) {
            messageManager.updateState(row, RyMessage.State.dropped);
        }
    }

    void setMedia(String service, String hash, String local, MediaState state) {
        setMedia(databaseHelper, service, hash, local, state);
    }

    /**
     * Records the local file and upload state of a media file in the media table.
     */
    static void setMedia(RyDatabaseHelper databaseHelper, String service, String hash, String local, MediaState state) {
        // A null hash records nothing.
        if (hash == null) {
            return;
        }
        SQLiteDatabase database = databaseHelper.getSystemDatabase(true);
        ContentValues values = new ContentValues();
        values.put("hash", hash);
        // A null service is stored as "", which matches how both getters query a null service.
        values.put("service", service == null ? "" : service);
        values.put("local", local);
        // The state is stored as its enum ordinal and read back through MediaState.values(), so
        // reordering MediaState changes the meaning of existing rows.
        values.put("state", state.ordinal());
        // On a constraint conflict, the conflicting row is replaced instead of the insert failing.
        database.insertWithOnConflict("media", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public String getMediaLocalFile(String service, String hash) {
        // Only the first matching row counts, and its path is returned only while the file still
        // exists on disk; otherwise the result is null.
        SQLiteDatabase database = databaseHelper.getSystemDatabase(false);
        Cursor cursor = database.query("media", new String[] {"local"}, "hash = ? and service = ?",
                new String[] {hash == null ? "" : hash, service == null ? "" : service}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                String local = cursor.getString(0);
                if (local != null && new File(local).exists()) {
                    return local;
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    @Override
    public MediaState getMediaState(String service, String hash) {
        SQLiteDatabase database = databaseHelper.getSystemDatabase(false);
        Cursor cursor = database.query("media", new String[] {"state"}, "hash = ? and service = ?",
                new String[] {hash == null ? "" : hash, service == null ? "" : service}, null, null, null);
        try {
            // No row means the file was never recorded, and it reads as none.
            return cursor.moveToFirst() ? MediaState.values()[cursor.getInt(0)] : MediaState.none;
        } finally {
            cursor.close();
        }
    }
}
