package com.lannonix.unicorn.xmpp.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * 离线文件管理器
 */
public interface RyFileSessionManager {

    /**
     * 创建发送会话, start()后上传并发送文件消息
     *
     * @param server
     *            离线文件服务
     * @param path
     *            本地文件
     * @param mimeType
     *            null时按文件名判断
     * @param jid
     *            接收者
     */
    RyFileSession sendFile(String server, String path, String mimeType, String jid) throws RyXMPPException;

    /**
     * 创建接收会话, start()后下载
     *
     * @param server
     *            离线文件服务
     * @param localPath
     *            保存路径
     * @param hash
     *            文件hash
     * @param jid
     *            发送者
     * @param sessionId
     *            会话id
     */
    RyFileSession recvFile(String server, String localPath, String hash, String jid, String sessionId,
            long fileSize, String mimeType);

    RyFileSession getFileSession(String sessionId);

    Collection<RyFileSession> getFileSessions(String jid);

    /**
     * @return 与jid正在进行的传输数
     */
    int getLiveCount(String jid);

    /**
     * @return 会话的本地文件, 没有时为"" (callers make a File of it at once)
     */
    String getSessionLocalFile(String sessionId);

    /**
     * 下载离线文件服务器上的文件 (已下载的直接读取缓存)
     */
    InputStream getInputStream(String server, String hash, String mimeType) throws IOException;

    InputStream getInputStream(String server, String hash, String mimeType, boolean thumbnail) throws IOException;

    class RyEventFileSessionProgress extends RyXMPPEventBase {
        private RyFileSession session;

        public RyEventFileSessionProgress(RyConnection connection, RyFileSession session) {
            super(connection);
            this.session = session;
        }

        public RyFileSession getSession() {
            return session;
        }
    }

    class RyEventFileSessionStateChange extends RyXMPPEventBase {
        private RyFileSession session;

        public RyEventFileSessionStateChange(RyConnection connection, RyFileSession session) {
            super(connection);
            this.session = session;
        }

        public RyFileSession getSession() {
            return session;
        }
    }

    class RyEventFileSessionListChange extends RyXMPPEventBase {
        public RyEventFileSessionListChange(RyConnection connection) {
            super(connection);
        }
    }
}
