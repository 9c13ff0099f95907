/*
 * One multi-user chat room the user belongs to. The plain getters return room metadata, while
 * getMembers and the actions login, invite, quit, destroy and modifyGroupConfig may throw
 * RyXMPPException. Nested enums give the join policy chosen at creation and a member's role. The
 * two events carry the affected room, so listeners can read its new state directly from it.
 */
package com.lannonix.unicorn.xmpp.interfaces;

import com.lannonix.unicorn.xmpp.protocol.groupchat.GroupChatInfo;

import java.util.Collection;

/**
 * 群组 (XEP-0045 多人聊天室)
 */
public interface RyGroupChat {

    String getJid();

    String getName();

    String getDescription();

    String getTags();

    /**
     * @return 成员 (owner, admin, member)
     */
    Collection<Member> getMembers() throws RyXMPPException;

    /**
     * @return 自己在群组中的身份
     */
    MemberType getMemberType();

    /**
     * 进入群组 (发送在线状态到群组)
     *
     * @param force
     *            已在线时是否重新进入
     */
    void login(boolean force) throws RyXMPPException;

    boolean isOnline();

    /**
     * 邀请加入群组
     */
    void invite(String jid, String reason) throws RyXMPPException;

    /**
     * 退出群组
     */
    void quit() throws RyXMPPException;

    /**
     * 解散群组 (群主)
     */
    void destroy() throws RyXMPPException;

    /**
     * 修改群组配置, 参数为null表示不修改
     */
    void modifyGroupConfig(String name, String description, String tags, GroupChatInfo.RoomType roomType)
            throws RyXMPPException;

    /**
     * 创建群组时的加入方式
     */
    enum GroupChatType {
        /**
         * Same three names as RyGroupChatManager.RyGroupChatInfo.RyRoomType, but the two are
         * separate enum types, so converting between them needs name() or an explicit mapping.
         */
        allowAnyone, disableAnyone, joinByConfirm
    }

    enum MemberType {
        /**
         * none stands for a user holding no owner, admin or member role.
         */
        owner, admin, member, none
    }

    /**
     * Immutable pair of a member's jid and role.
     */
    class Member {
        private String jid;
        private MemberType type;

        public Member(String jid, MemberType type) {
            this.jid = jid;
            this.type = type;
        }

        public String getJid() {
            return jid;
        }

        public MemberType getType() {
            return type;
        }
    }

    /**
     * 群组在线状态改变事件
     */
    class RyEventXMPPGroupChatStateChanged extends RyXMPPEventBase {
        /**
         * The room whose online state changed; read isOnline on it for the new state.
         */
        private RyGroupChat groupChat;

        public RyEventXMPPGroupChatStateChanged(RyConnection connection, RyGroupChat groupChat) {
            super(connection);
            this.groupChat = groupChat;
        }

        public RyGroupChat getGroupChat() {
            return groupChat;
        }
    }

    /**
     * 群组配置或成员改变事件
     */
    class RyEventXMPPGroupChatConfigChanged extends RyXMPPEventBase {
        /**
         * The room whose configuration or members changed; read it again for the new values.
         */
        private RyGroupChat groupChat;

        public RyEventXMPPGroupChatConfigChanged(RyConnection connection, RyGroupChat groupChat) {
            super(connection);
            this.groupChat = groupChat;
        }

        public RyGroupChat getGroupChat() {
            return groupChat;
        }
    }
}
