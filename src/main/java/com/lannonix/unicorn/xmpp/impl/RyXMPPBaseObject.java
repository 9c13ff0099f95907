package com.lannonix.unicorn.xmpp.impl;

import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

import de.greenrobot.event.EventBus;

/**
 * Base of the SDK objects that live on a connection. The connection calls
 * {@link #afterConnected(boolean)} on every object, in the order they were created, after each
 * login, and {@link #afterDisconnected(boolean)} when the connection goes down.
 */
public abstract class RyXMPPBaseObject {

    protected RyXMPPConnection connection;

    public RyXMPPBaseObject(RyXMPPConnection connection) {
        this.connection = connection;
        connection.addObject(this);
    }

    /**
     * @param isReconnected
     *            false after a new login (listeners must be added again), true after an automatic
     *            reconnection of the same login (listeners are kept)
     */
    protected abstract void afterConnected(boolean isReconnected);

    /**
     * @param willReconnect
     *            whether the connection tries to come back by itself
     */
    protected abstract void afterDisconnected(boolean willReconnect);

    /**
     * Runs after every object's afterConnected, before the connected state is posted.
     */
    protected void afterAllConnected(boolean isReconnected) {
    }

    protected void postEvent(Object event) {
        EventBus.getDefault().post(event);
    }

    protected void addPacketListener(PacketListener listener, PacketFilter filter) {
        connection.addPacketListener(listener, filter);
    }

    protected void sendPacket(Packet packet) throws RyXMPPException {
        connection.sendPacket(packet);
    }

    /**
     * Sends a packet and waits for the reply with the same id.
     *
     * @throws RyXMPPException
     *             not connected, no reply in time, or an error reply (its condition is kept)
     */
    protected Packet getReply(Packet packet) throws RyXMPPException {
        return connection.getReply(packet);
    }
}
