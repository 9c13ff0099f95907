/*
 * Manages group chats. create and join contact the server and declare RyXMPPException.
 * getGroupChat and getGroupChats do not declare it. getGroupChatInfo queries a room the user need
 * not belong to, and refresh reloads the list for one service. Add and remove events carry a jid,
 * while the loaded and changed events carry only the connection.
 */
package com.lannonix.unicorn.xmpp.interfaces;

import java.util.Collection;

/**
 * 群组管理器
 */
public interface RyGroupChatManager {

    /**
     * 创建群组
     *
     * @param jid
     *            群组jid (room@service)
     * @param name
     *            群组名称
     */
    void create(String jid, String name, RyGroupChat.GroupChatType type) throws RyXMPPException;

    /**
     * 加入群组: 允许任何人加入时直接加入, 需要验证时发送申请
     */
    void join(String jid, String reason) throws RyXMPPException;

    /**
     * @return 自己所在的群组, 不在时为null
     */
    RyGroupChat getGroupChat(String jid);

    /**
     * All rooms the user is currently in.
     */
    Collection<RyGroupChat> getGroupChats();

    /**
     * 从服务器获取群组信息 (不需要是成员)
     */
    RyGroupChatInfo getGroupChatInfo(String jid) throws RyXMPPException;

    /**
     * 从服务器刷新自己所在的群组
     */
    void refresh(String service) throws RyXMPPException;

    /**
     * Result of getGroupChatInfo for rooms the user may not belong to, so it exposes only the name
     * and join policy, not a full RyGroupChat.
     */
    interface RyGroupChatInfo {
        String getRoomName();

        RyRoomType getRoomType();

        enum RyRoomType {
            /**
             * Mirrors RyGroupChat.GroupChatType value by value, but as a separate type.
             */
            allowAnyone, disableAnyone, joinByConfirm
        }
    }

    /**
     * Carries the jid of a room added to the user's list.
     */
    class RyEventXMPPGroupChatAdd extends RyXMPPEventBase {
        private String jid;

        public RyEventXMPPGroupChatAdd(RyConnection connection, String jid) {
            super(connection);
            this.jid = jid;
        }

        public String getJid() {
            return jid;
        }
    }

    /**
     * Carries the jid of a room that left the user's list.
     */
    class RyEventXMPPGroupChatRemove extends RyXMPPEventBase {
        private String jid;

        public RyEventXMPPGroupChatRemove(RyConnection connection, String jid) {
            super(connection);
            this.jid = jid;
        }

        public String getJid() {
            return jid;
        }
    }

    /**
     * 群组列表加载完成事件
     */
    class RyEventXMPPGroupChatManagerLoaded extends RyXMPPEventBase {
        /**
         * Has no payload: call getGroupChats after it to see the loaded rooms.
         */
        public RyEventXMPPGroupChatManagerLoaded(RyConnection connection) {
            super(connection);
        }
    }

    /**
     * 群组列表改变事件
     */
    class RyEventXMPPGroupChatManagerChanged extends RyXMPPEventBase {
        /**
         * Has no payload; listeners re-read getGroupChats to learn what changed.
         */
        public RyEventXMPPGroupChatManagerChanged(RyConnection connection) {
            super(connection);
        }
    }
}
