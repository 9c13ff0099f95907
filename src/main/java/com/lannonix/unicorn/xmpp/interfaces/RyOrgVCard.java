/*
 * Declares a lazily loaded organization card for one jid: load fetches from the server and
 * announces completion with RyEventXMPPVCardOrgLoaded, after which the Field getters hold values.
 * Each value is wrapped in Field so an absent field (null Field) differs from a field present with
 * a null value.
 */
package com.lannonix.unicorn.xmpp.interfaces;

/**
 * 组织机构名片
 */
public interface RyOrgVCard {

    /**
     * 从服务器加载, 完成后通知 {@link RyEventXMPPVCardOrgLoaded}
     */
    void load() throws RyXMPPException;

    String getJid();

    /** 部门全路径 */
    Field getFullpath();

    /** 部门 */
    Field getGroup();

    /** 工号 */
    Field getNumber();

    Field getEmail();

    /** 公司 */
    Field getOrganization();

    /**
     * 字段, 未加载或没有该字段时getter返回null
     */
    class Field {
        private String value;

        public Field(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Carries the card instance that finished loading, so listeners can match it by getJid.
     */
    class RyEventXMPPVCardOrgLoaded extends RyXMPPEventBase {
        private RyOrgVCard vCard;

        public RyEventXMPPVCardOrgLoaded(RyConnection connection, RyOrgVCard vCard) {
            super(connection);
            this.vCard = vCard;
        }

        public RyOrgVCard getVCard() {
            return vCard;
        }
    }
}
