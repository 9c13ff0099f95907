package com.lannonix.unicorn.xmpp.interfaces;

/**
 * 事件基类
 * <p>
 * Every SDK event posted through EventBus carries the connection it came from.
 */
public class RyXMPPEventBase {
    private RyConnection connection;

    public RyXMPPEventBase(RyConnection connection) {
        this.connection = connection;
    }

    /**
     * Gets the connection.
     *
     * @return The connection the event belongs to.
     */
    public RyConnection getConnection() {
        return connection;
    }
}
