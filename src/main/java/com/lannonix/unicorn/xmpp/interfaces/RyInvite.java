package com.lannonix.unicorn.xmpp.interfaces;

import java.util.Date;

/**
 * 邀请 (好友请求, 群组邀请和申请)
 */
public interface RyInvite {

    long getId();

    /**
     * @return 好友请求为请求者jid, 群组类为群组jid
     */
    String getJid();

    /**
     * @return 群组类为邀请者/申请者/被邀请者的jid
     */
    String getExtraJid();

    Date getStamp();

    Type getType();

    /**
     * @return 处理结果
     */
    State getState();

    /**
     * 同意
     *
     * @param subscribe
     *            好友请求: 是否同时添加对方为好友
     */
    void accept(boolean subscribe) throws RyXMPPException;

    void reject() throws RyXMPPException;

    /**
     * 忽略 (只在本地标记)
     */
    void ignore();

    /**
     * roster: 好友请求; groupChat: 被邀请加入群组; groupChat_register: 有人申请加入自己管理的群组;
     * groupChat_invite: 自己发出的邀请的结果; groupChat_req: 自己的申请的结果
     */
    enum Type {
        roster, groupChat, groupChat_invite, groupChat_register, groupChat_req
    }

    enum State {
        unhandled, accept, reject, ignore
    }
}
