/*
 * Declares the organization tree: a root department, lookup of person nodes by jid (several per
 * person), lookup of a department by group id, and server sync. update and check run against the
 * server; completion and a newer server version are each reported by a separate event carrying
 * only the connection.
 */
package com.lannonix.unicorn.xmpp.interfaces;

import java.util.Collection;

/**
 * 组织机构
 */
public interface RyOrganization {

    /**
     * @return 根部门, 没有组织机构时为null
     */
    RyOrganizationNode getRoot();

    /**
     * @return 人员节点 (一个人可以在多个部门)
     */
    Collection<RyOrganizationNode> getNodeByJid(String jid);

    /**
     * Returns a department node for the id; person nodes share their department's group id.
     */
    RyOrganizationNode getGroupNodeByGroupId(String groupId);

    /**
     * 从服务器更新组织机构
     *
     * @param force
     *            版本相同时是否也更新
     */
    void update(boolean force) throws RyXMPPException;

    /**
     * Lets callers skip starting another update while one is in progress.
     */
    boolean isUpdating();

    /**
     * 检查服务器是否有新版本
     */
    boolean check() throws RyXMPPException;

    /**
     * 组织机构更新完成事件
     */
    class RyEventXMPPOrganizationChanged extends RyXMPPEventBase {
        public RyEventXMPPOrganizationChanged(RyConnection connection) {
            super(connection);
        }
    }

    /**
     * 服务器有新版本事件
     */
    class RyEventXMPPOrganizationNewVersion extends RyXMPPEventBase {
        public RyEventXMPPOrganizationNewVersion(RyConnection connection) {
            super(connection);
        }
    }
}
