/*
 * Wraps an XMPP connection to offer a service-centre call: getHotChannel sends a hot-channel IQ
 * packet through the base class's getReply, and the connect and disconnect hooks do nothing.
 */
package com.lannonix.unicorn.xmpp.protocol.servicecenter;

import com.lannonix.unicorn.xmpp.impl.RyXMPPBaseObject;
import com.lannonix.unicorn.xmpp.impl.RyXMPPConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.lannonix.unicorn.xmpp.protocol.packet.ServiceCenterIQHotChannel;

/**
 * 服务中心API
 *
 */
public class ServiceCenter extends RyXMPPBaseObject {

    public ServiceCenter(RyXMPPConnection xmppConnection) {
        super(xmppConnection);
    }

    @Override
    protected void afterConnected(boolean reconnected) {
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
    }

    /**
     * 获取热点
     */
    public void getHotChannel() throws RyXMPPException {
        // Any value getReply returns is not kept, so a caller learns only whether RyXMPPException
        // was thrown.
        getReply(new ServiceCenterIQHotChannel());
    }
}
