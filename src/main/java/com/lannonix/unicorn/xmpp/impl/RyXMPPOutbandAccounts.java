package com.lannonix.unicorn.xmpp.impl;

import com.lannonix.unicorn.xmpp.interfaces.RyOutbandAccounts;

/**
 * Outband accounts. The interface has no operation the app uses yet.
 */
public class RyXMPPOutbandAccounts extends RyXMPPBaseObject implements RyOutbandAccounts {

    public RyXMPPOutbandAccounts(RyXMPPConnection connection) {
        super(connection);
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
    }
}
