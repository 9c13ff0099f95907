/*
 * Roster access. getEntries, getEntry and getGroups return entries and groups without declaring
 * RyXMPPException. fetch, addRoster and removeRoster declare RyXMPPException and so can fail.
 * Changes are announced by the nested events: new, changed and removed entries, plus completion of
 * a fetch. Configuration decides whether a contact is shown in the roster before the other side
 * agrees.
 */
package com.lannonix.unicorn.xmpp.interfaces;

import java.util.Collection;
import java.util.List;

/**
 * 联系人(花名册)管理器
 */
public interface RyContactManager {

    Collection<RyContactEntry> getEntries();

    /**
     * @return 条目, 不在花名册中时为null
     */
    RyContactEntry getEntry(String jid);

    List<RyContactGroup> getGroups();

    /**
     * 从服务器重新获取花名册, 完成后通知 {@link RyEventXMPPContactResult}
     */
    void fetch() throws RyXMPPException;

    /**
     * 添加联系人并请求订阅其状态
     */
    void addRoster(String jid) throws RyXMPPException;

    /**
     * 删除联系人
     *
     * @param unsubscribe
     *            是否同时取消双方的订阅
     */
    void removeRoster(String jid, boolean unsubscribe) throws RyXMPPException;

    interface Configuration {
        /**
         * 对方同意前是否在花名册中显示
         */
        boolean isShowInRosterBeforeAgree();
    }

    /**
     * Carries the entry that became part of the roster.
     */
    class RyEventXMPPContactEntryNew extends RyXMPPEventBase {
        private RyContactEntry entry;

        public RyEventXMPPContactEntryNew(RyConnection connection, RyContactEntry entry) {
            super(connection);
            this.entry = entry;
        }

        public RyContactEntry getEntry() {
            return entry;
        }
    }

    /**
     * Carries the entry after its change.
     */
    class RyEventXMPPContactEntryChange extends RyXMPPEventBase {
        private RyContactEntry entry;

        public RyEventXMPPContactEntryChange(RyConnection connection, RyContactEntry entry) {
            super(connection);
            this.entry = entry;
        }

        public RyContactEntry getEntry() {
            return entry;
        }

        /**
         * Shortcut for getEntry().getJid(); it throws NullPointerException if the event was built
         * with a null entry.
         */
        public String getJid() {
            return entry.getJid();
        }
    }

    /**
     * Carries the entry that left the roster.
     */
    class RyEventXMPPContactEntryRemove extends RyXMPPEventBase {
        private RyContactEntry entry;

        public RyEventXMPPContactEntryRemove(RyConnection connection, RyContactEntry entry) {
            super(connection);
            this.entry = entry;
        }

        public RyContactEntry getEntry() {
            return entry;
        }
    }

    /**
     * 花名册获取完成事件
     */
    class RyEventXMPPContactResult extends RyXMPPEventBase {
        /**
         * Has no payload, so listeners must re-read getEntries or getGroups to see the fetched
         * roster.
         */
        public RyEventXMPPContactResult(RyConnection connection) {
            super(connection);
        }
    }
}
