/*
 * Declares the recent-conversation list keyed by jid: lookup, removal, app-supplied configuration
 * and events for added and removed entries. Configuration can cap the count, keep friend requests
 * out, and switch off event posting when this manager is not the app's default.
 */
package com.lannonix.unicorn.xmpp.interfaces;

/**
 * 会话管理器: 按消息和邀请维护最近会话 (session表)
 */
public interface RySessionManager {

    /**
     * @return 会话, 不存在时为null
     */
    RySession getSession(String jid);

    void remove(String jid);

    /**
     * Read by the manager; getMaxSessions bounds how many recent conversations are kept.
     */
    interface Configuration {
        int getMaxSessions();

        /**
         * 好友请求是否不产生会话
         */
        boolean ignoreRosterInvite();

        /**
         * 是否作为应用的会话管理器 (false时只记录, 不发送事件)
         */
        boolean isDefaultSessionManager();
    }

    /**
     * Carries only the jid; call getSession with it to read the conversation.
     */
    class RyEventSessionAdd extends RyXMPPEventBase {
        private String jid;

        public RyEventSessionAdd(RyConnection connection, String jid) {
            super(connection);
            this.jid = jid;
        }

        public String getJid() {
            return jid;
        }
    }

    class RyEventSessionRemove extends RyXMPPEventBase {
        private String jid;

        public RyEventSessionRemove(RyConnection connection, String jid) {
            super(connection);
            this.jid = jid;
        }

        public String getJid() {
            return jid;
        }
    }
}
