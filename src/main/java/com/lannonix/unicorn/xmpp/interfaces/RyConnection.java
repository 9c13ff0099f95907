/*
 * Contract for the XMPP session. connect takes a Profile and reports progress asynchronously
 * through RyEventConnectionState, not through a return value. getState, isConnected and
 * getLastError let callers poll the same status. The identity getters describe the logged-in user
 * and the server domain.
 */
package com.lannonix.unicorn.xmpp.interfaces;

/**
 * XMPP连接
 */
public interface RyConnection {

    /**
     * 连接状态
     */
    enum State {
        /**
         * reconnecting is a separate value from connecting, so listeners can tell a first attempt
         * from a retry.
         */
        connecting, reconnecting, connected, disconnected
    }

    /**
     * 最后一次连接错误
     */
    enum Error {
        authFailed, resourceConflict
    }

    /**
     * 获取当前用户的bare jid, 未登录时为null
     */
    String getJid();

    /**
     * 获取当前用户的full jid (jid/resource)
     */
    String getFullJid();

    /**
     * 获取服务器域名
     */
    String getServiceName();

    boolean isConnected();

    State getState();

    /**
     * 获取最后一次错误, 没有错误或连接成功后为null
     */
    Error getLastError();

    /**
     * 连接并登录, 结果通过 {@link RyEventConnectionState} 通知
     */
    void connect(Profile profile);

    void disconnect();

    /**
     * 设置服务器返回内容的语言 (组织机构等), 例如 "en", 空字符串表示默认语言
     */
    void setLanguege(String language);

    /**
     * 登录信息
     */
    class Profile {
        /**
         * User, password, server and resource are final once built. host, port and ping are
         * mutable, so set them before passing the Profile to connect.
         */
        public final String user;
        public final String password;
        public final String server;
        public final String resource;
        /** 连接的主机, null时连接server */
        public String host;
        /**
         * Defaults to 5222, the standard XMPP client port.
         */
        public int port = 5222;
        /** 是否定时ping服务器 */
        public boolean ping = true;

        public Profile(String user, String password, String server, String resource) {
            this.user = user;
            this.password = password;
            this.server = server;
            this.resource = resource;
        }
    }

    /**
     * 连接状态改变事件
     */
    class RyEventConnectionState extends RyXMPPEventBase {
        private State state;

        /**
         * Each event passes the connection to RyXMPPEventBase, so a listener can tell which
         * connection it came from.
         */
        public RyEventConnectionState(RyConnection connection, State state) {
            super(connection);
            this.state = state;
        }

        public State getState() {
            return state;
        }
    }
}
