package com.lannonix.unicorn.xmpp.interfaces;

import java.util.Collection;

/**
 * 花名册分组
 */
public interface RyContactGroup {
    String getName();

    Collection<RyContactEntry> getEntries();

    GroupType getGroupType();

    /**
     * custom: 花名册中的分组; other: 不属于任何分组的联系人; normal: 默认分组 (本SDK的花名册不产生)
     */
    enum GroupType {
        custom, other, normal
    }
}
