package com.lannonix.unicorn.xmpp.impl;

import com.lannonix.unicorn.xmpp.interfaces.RySearch;

/**
 * User search. The interface has no operation the app uses yet.
 */
public class RyXMPPSearch extends RyXMPPBaseObject implements RySearch {

    public RyXMPPSearch(RyXMPPConnection connection) {
        super(connection);
    }

    @Override
    protected void afterConnected(boolean isReconnected) {
    }

    @Override
    protected void afterDisconnected(boolean willReconnect) {
    }
}
