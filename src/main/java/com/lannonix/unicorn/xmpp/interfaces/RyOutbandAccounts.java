package com.lannonix.unicorn.xmpp.interfaces;

/**
 * 外部帐号
 */
public interface RyOutbandAccounts {
}
