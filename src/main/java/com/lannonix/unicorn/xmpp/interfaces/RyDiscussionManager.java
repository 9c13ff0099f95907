/*
 * Manages discussion groups. create and refresh take a service name and declare RyXMPPException.
 * getDiscussion and getDiscussions do not declare it. Add and remove events carry the affected
 * jid. The loaded and changed events carry only the connection, so listeners read the list again
 * through getDiscussions.
 */
package com.lannonix.unicorn.xmpp.interfaces;

import java.util.Collection;

/**
 * 讨论组管理器
 */
public interface RyDiscussionManager {

    /**
     * 创建讨论组
     *
     * @param service
     *            讨论组服务
     * @param subject
     *            主题
     * @param jids
     *            成员 (不含自己)
     * @return 讨论组jid
     */
    String create(String service, String subject, String[] jids) throws RyXMPPException;

    /**
     * Finds a discussion by its jid.
     */
    RyDiscussion getDiscussion(String jid);

    Collection<RyDiscussion> getDiscussions();

    /**
     * 从服务器刷新自己所在的讨论组
     */
    void refresh(String service) throws RyXMPPException;

    /**
     * 移除成员 (创建者)
     */
    void removeMember(String jid, String member) throws RyXMPPException;

    /**
     * Carries the jid of a discussion added to the user's list.
     */
    class RyEventXMPPDiscussionAdd extends RyXMPPEventBase {
        private String jid;

        public RyEventXMPPDiscussionAdd(RyConnection connection, String jid) {
            super(connection);
            this.jid = jid;
        }

        public String getJid() {
            return jid;
        }
    }

    /**
     * Carries the jid of a discussion that left the user's list.
     */
    class RyEventXMPPDiscussionRemove extends RyXMPPEventBase {
        private String jid;

        public RyEventXMPPDiscussionRemove(RyConnection connection, String jid) {
            super(connection);
            this.jid = jid;
        }

        public String getJid() {
            return jid;
        }
    }

    /**
     * Has no payload: call getDiscussions after it to see the loaded list.
     */
    class RyEventXMPPDiscussionManagerLoaded extends RyXMPPEventBase {
        public RyEventXMPPDiscussionManagerLoaded(RyConnection connection) {
            super(connection);
        }
    }

    /**
     * Has no payload; listeners re-read getDiscussions to learn what changed.
     */
    class RyEventXMPPDiscussionManagerChanged extends RyXMPPEventBase {
        public RyEventXMPPDiscussionManagerChanged(RyConnection connection) {
            super(connection);
        }
    }
}
