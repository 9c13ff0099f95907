/*
 * Contract for sending one-to-one and group messages built from RichObject parts, or from plain
 * text with optional extension attributes. Media messages are sent in two steps. First,
 * chatInsertDB or groupChatInsertDB stores a placeholder and returns its packet id. Then
 * uploadMediaFile, given that same id, uploads the file and sends the placeholder, and
 * RyEventMediaFileComplete reports the outcome with the hash and that id. Nested types supply the
 * message parts, the summary texts and the events listeners receive.
 */
package com.lannonix.unicorn.xmpp.interfaces;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

/**
 * 聊天: 发送单聊/群聊消息, 上传消息中的媒体文件
 */
public interface RyChat {

    /**
     * 发送单聊消息
     *
     * @param jid
     *            The bare or full jid.
     * @param richObjects
     *            The rich body.
     */
    void chat(String jid, Collection<RichObject> richObjects) throws RyXMPPException;

    /**
     * 发送单聊消息
     *
     * @param pictureText
     *            是否图文消息
     * @param extra
     *            [可选] 扩展属性
     */
    void chat(String jid, Collection<RichObject> richObjects, boolean pictureText, Map<String, String> extra)
            throws RyXMPPException;

    /**
     * 发送单聊文本消息
     */
    void chat(String jid, String body, boolean pictureText, Map<String, String> extra) throws RyXMPPException;

    /**
     * 发送群聊(群组或讨论组)消息
     */
    void groupChat(String jid, Collection<RichObject> richObjects) throws RyXMPPException;

    /**
     * Group form of the four-argument chat overload; it takes no pictureText flag.
     */
    void groupChat(String jid, Collection<RichObject> richObjects, Map<String, String> extra) throws RyXMPPException;

    /**
     * Plain-text group message; extra carries optional extension attributes, as in the one-to-one
     * text overload.
     */
    void groupChat(String jid, String body, Map<String, String> extra) throws RyXMPPException;

    /**
     * 只写入数据库(占位消息), 媒体上传完成后发送
     *
     * @return 消息的packet id
     */
    String chatInsertDB(String jid, Collection<RichObject> richObjects);

    /**
     * Same as the two-argument form plus extension attributes. Keep the returned packet id: it
     * must be passed as messageId to uploadMediaFile so the right placeholder is sent.
     */
    String chatInsertDB(String jid, Collection<RichObject> richObjects, Map<String, String> extra);

    /**
     * Group placeholder; its returned packet id plays the same role as the one-to-one version's.
     */
    String groupChatInsertDB(String jid, Collection<RichObject> richObjects);

    /**
     * Group placeholder with extension attributes.
     */
    String groupChatInsertDB(String jid, Collection<RichObject> richObjects, Map<String, String> extra);

    /**
     * 上传媒体文件到离线文件服务器, 完成后发送packet id对应的占位消息并通知
     * {@link RyEventMediaFileComplete}
     *
     * @param server
     *            离线文件服务
     * @param path
     *            本地文件
     * @param hash
     *            文件hash(md5)
     * @param mimeType
     *            MIME类型
     * @param messageId
     *            占位消息的packet id
     */
    void uploadMediaFile(String server, String path, String hash, String mimeType, String messageId);

    /**
     * Overload of uploadMediaFile that passes no MIME type.
     */
    void uploadMediaFile(String server, String path, String hash, String messageId);

    /**
     * 获取媒体文件的本地路径, 没有时为null
     */
    String getMediaLocalFile(String service, String hash);

    /**
     * Looks up a file by service and hash, the same pair that getMediaLocalFile uses, and answers
     * with one of the MediaState values.
     */
    MediaState getMediaState(String service, String hash);

    /**
     * 媒体状态
     */
    enum MediaState {
        none, uploading, uploaded, failed
    }

    /**
     * 消息摘要文本配置
     */
    interface Configuration {
        String getImageText();

        String getAudioText();

        String getGPSText();

        String getFileText();

        String getVideoText();

        String getUrlText();
    }

    /**
     * 富文本元素
     */
    abstract class RichObject {
    }

    /**
     * Plain-text run inside a rich message; the text is stored as given.
     */
    class RichText extends RichObject {
        private String text;

        public RichText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Image part that refers to its file only by upload hash, not by local path or bytes.
     */
    class RichImage extends RichObject {
        private boolean original;
        private String hash;

        /**
         * @param original
         *            是否原图
         * @param hash
         *            上传的文件hash
         */
        public RichImage(boolean original, String hash) {
            this.original = original;
            this.hash = hash;
        }

        public boolean isOriginal() {
            return original;
        }

        public String getHash() {
            return hash;
        }
    }

    /**
     * Audio part referenced by file hash; length is a long whose unit this class does not fix.
     */
    class RichAudio extends RichObject {
        private String hash;
        private long length;
        private String mimetype;

        public RichAudio(String hash, long length, String mimetype) {
            this.hash = hash;
            this.length = length;
            this.mimetype = mimetype;
        }

        public String getHash() {
            return hash;
        }

        public long getLength() {
            return length;
        }

        public String getMimetype() {
            return mimetype;
        }
    }

    /**
     * Reuses RichAudio's hash, length and MIME fields unchanged. A test for instanceof RichAudio
     * also matches videos, so test RichVideo first when telling the two apart.
     */
    class RichVideo extends RichAudio {
        public RichVideo(String hash, long length, String mimetype) {
            super(hash, length, mimetype);
        }
    }

    /**
     * Coordinates, accuracy and description are stored exactly as given, with no range checks.
     */
    class RichLocation extends RichObject {
        private double lat;
        private double lon;
        private int accuracy;
        private String description;

        public RichLocation(double lat, double lon, int accuracy, String description) {
            this.lat = lat;
            this.lon = lon;
            this.accuracy = accuracy;
            this.description = description;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        public int getAccuracy() {
            return accuracy;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Link part; the URL string is stored without validation.
     */
    class RichUrl extends RichObject {
        private String url;

        public RichUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * @我
     */
    class RichRemind extends RichObject {
        /**
         * Keeps both a display name and a jid for the mentioned user, so the shown name and the
         * addressed account can differ.
         */
        private String nickName;
        private String jid;

        public RichRemind(String nickName, String jid) {
            this.nickName = nickName;
            this.jid = jid;
        }

        public String getNickName() {
            return nickName;
        }

        public String getJid() {
            return jid;
        }
    }

    /**
     * 占位消息写入数据库事件
     */
    class RyEventInsertMessage extends RyXMPPEventBase {
        private String jid;
        /**
         * This id is a long, whereas chatInsertDB returns a String packet id and
         * RyEventMediaFileComplete carries a String. The ids are not directly comparable without
         * conversion.
         */
        private long messageId;
        private Timestamp timestamp;

        public RyEventInsertMessage(RyConnection connection, String jid, long messageId, Timestamp timestamp) {
            super(connection);
            this.jid = jid;
            this.messageId = messageId;
            this.timestamp = timestamp;
        }

        public String getJid() {
            return jid;
        }

        public long getMessageId() {
            return messageId;
        }

        public Timestamp getTimestamp() {
            return timestamp;
        }
    }

    /**
     * 媒体文件上传结束事件 (成功或失败)
     */
    class RyEventMediaFileComplete extends RyXMPPEventBase {
        private String hash;
        /**
         * The String packet id lets listeners find which placeholder message the finished upload
         * belongs to.
         */
        private String messageId;

        public RyEventMediaFileComplete(RyConnection connection, String hash, String messageId) {
            super(connection);
            this.hash = hash;
            this.messageId = messageId;
        }

        public String getHash() {
            return hash;
        }

        /**
         * @return 上传时传入的packet id
         */
        public String getMessageId() {
            return messageId;
        }
    }

    /**
     * 文件写入服务器完成事件
     */
    class RyEventOutputStreamComplete extends RyXMPPEventBase {
        /**
         * Carries only the connection, so listeners get no file detail from this event itself.
         */
        public RyEventOutputStreamComplete(RyConnection connection) {
            super(connection);
        }
    }
}
