package com.lannonix.unicorn.xmpp.interfaces;

/**
 * XMPP异常
 * <p>
 * The condition is the XMPP error condition of the reply ("item-not-found",
 * "remote-server-not-found", ...) or null when the failure was not an XMPP error (timeout, not
 * connected).
 */
public class RyXMPPException extends Exception {
    private static final long serialVersionUID = 1L;

    private String condition;

    public RyXMPPException(String message) {
        super(message);
    }

    public RyXMPPException(String message, String condition) {
        super(message);
        this.condition = condition;
    }

    public RyXMPPException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Gets the error condition.
     *
     * @return The condition or null.
     */
    public String getCondition() {
        return condition;
    }
}
