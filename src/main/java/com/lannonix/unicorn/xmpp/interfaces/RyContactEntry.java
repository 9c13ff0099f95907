package com.lannonix.unicorn.xmpp.interfaces;

import java.util.Collection;

/**
 * 花名册条目
 */
public interface RyContactEntry {
    String getJid();

    /**
     * 备注名, 可能为null
     */
    String getName();

    /**
     * 双方是否已互相订阅 (subscription both)
     */
    boolean isSubscription();

    Collection<String> getGroups();
}
