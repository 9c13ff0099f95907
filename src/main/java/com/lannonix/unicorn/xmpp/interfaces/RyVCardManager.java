package com.lannonix.unicorn.xmpp.interfaces;

/**
 * 名片管理器
 */
public interface RyVCardManager {
    /**
     * @return 名片 (本地缓存的内容), 需要load()从服务器更新
     */
    RyVCard getVCard(String jid);

    RyOrgVCard getOrgVCard(String jid);
}
