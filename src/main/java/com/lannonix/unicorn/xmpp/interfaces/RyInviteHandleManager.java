/*
 * Declares a handling-result manager whose only members are a record type exposing a jid and an
 * event that carries one such record together with its connection.
 */
package com.lannonix.unicorn.xmpp.interfaces;

/**
 * 邀请处理结果管理器: 记录每个jid最后一次处理的结果 (invite_handle表)
 */
public interface RyInviteHandleManager {

    /**
     * 处理记录
     */
    interface Entry {
        String getJid();
    }

    /**
     * Posted with the record whose handling result changed; the entry field is set once in the
     * constructor and has no setter.
     */
    class RyInviteHandleChangeEvent extends RyXMPPEventBase {
        private Entry entry;

        public RyInviteHandleChangeEvent(RyConnection connection, Entry entry) {
            super(connection);
            this.entry = entry;
        }

        public Entry getEntry() {
            return entry;
        }
    }
}
