package com.lannonix.unicorn.xmpp.interfaces;

import java.util.List;

/**
 * 组织机构节点 (部门或人员)
 */
public interface RyOrganizationNode {

    /**
     * @return 人员的jid, 部门为null
     */
    String getJid();

    String getName();

    /**
     * @return 部门id, 人员为所在部门的id
     */
    String getGroupId();

    /**
     * @return 上级部门, 根节点为null
     */
    RyOrganizationNode getParent();

    /**
     * @param includeUsers
     *            是否包含人员 (部门总是包含)
     * @return 子节点, 按权重排序
     */
    List<RyOrganizationNode> getChildren(boolean includeUsers);

    NodeType getType();

    String getPosition();

    String getMobile();

    String getPhone();

    String getEMail();

    String getNumber();

    /**
     * @return "male", "female" 或 null
     */
    String getSex();

    enum NodeType {
        group, user
    }
}
