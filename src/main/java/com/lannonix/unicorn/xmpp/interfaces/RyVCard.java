package com.lannonix.unicorn.xmpp.interfaces;

/**
 * 名片 (vcard-temp)
 */
public interface RyVCard {

    /**
     * 从服务器加载, 完成后通知 {@link RyEventXMPPVCardLoaded}
     */
    void load() throws RyXMPPException;

    /**
     * 保存自己的名片到服务器
     */
    void save() throws RyXMPPException;

    String getJid();

    String getName();

    String getSex();

    String getEmail();

    String getMobile();

    /**
     * @param work
     *            工作电话或家庭电话
     */
    String getPhone(boolean work);

    /**
     * 获取顶层字段, 例如 "TITLE"
     */
    String getField(String name);

    /**
     * 获取地址字段
     *
     * @param work
     *            工作地址或家庭地址
     * @param name
     *            例如 "REGION", "CTRY", "STREET"
     */
    String getAddressField(boolean work, String name);

    String getOrganization();

    String getOrganizationUnit();

    /**
     * @return 头像数据, 没有时为null
     */
    byte[] getAvatar();

    void setAvatar(byte[] avatar);

    class RyEventXMPPVCardLoaded extends RyXMPPEventBase {
        private RyVCard vCard;

        public RyEventXMPPVCardLoaded(RyConnection connection, RyVCard vCard) {
            super(connection);
            this.vCard = vCard;
        }

        public RyVCard getVCard() {
            return vCard;
        }
    }
}
