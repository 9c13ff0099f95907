/*
 * Holds a jid together with a time. A null timestamp is replaced by the moment of construction, so
 * getTimestamp never returns null.
 */
package com.lannonix.unicorn.xmpp.impl;

import com.lannonix.unicorn.xmpp.interfaces.RyPraise;

import java.util.Date;

public class RyXMPPPraise implements RyPraise {
    private String jid;
    private Date timestamp;

    public RyXMPPPraise(String jid, Date timestamp) {
        this.jid = jid;
        this.timestamp = timestamp == null ? new Date() : timestamp;
    }

    @Override
    public String getJid() {
        return jid;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }
}
