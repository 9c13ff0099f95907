/*
 * Declares presence lookup and control. Reads take a bare jid and return the highest-priority
 * presence, the online flag, or the online resources; changePresence and probePresence send to the
 * server. RyEventXMPPPresence reports a change with the full jid of its source, so listeners may
 * need to strip the resource to match a bare jid.
 */
package com.lannonix.unicorn.xmpp.interfaces;

import java.util.Collection;

/**
 * 在线状态管理器
 */
public interface RyPresenceManager {

    /**
     * @return 优先级最高的在线状态, 离线时为null. 传入自己的jid时返回自己的状态
     */
    RyPresence getPresence(String jid);

    boolean isOnline(String jid);

    /**
     * @return 在线的resource
     */
    Collection<String> getResources(String jid);

    /**
     * 改变自己的在线状态
     *
     * @param mode
     *            null表示不改变
     * @param status
     *            签名, null表示不改变
     */
    void changePresence(RyPresence.Mode mode, String status) throws RyXMPPException;

    /**
     * 探测对方状态
     */
    void probePresence(String jid) throws RyXMPPException;

    /**
     * Supplied by the app to tune presence handling.
     */
    interface PresenceConfiguration {
        /**
         * 是否忽略讨论组服务的状态
         */
        boolean filterDiscussOwner();
    }

    /**
     * Posted once per incoming presence source; the jid includes the resource.
     */
    class RyEventXMPPPresence extends RyXMPPEventBase {
        private String jid;

        public RyEventXMPPPresence(RyConnection connection, String jid) {
            super(connection);
            this.jid = jid;
        }

        /**
         * @return 状态来源的full jid
         */
        public String getJid() {
            return jid;
        }
    }
}
