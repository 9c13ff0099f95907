/*
 * Declares paged fetching of archived chat history for one jid. Paging runs newest first:
 * getFirstPageMessage returns a RoamingResult whose lastMessageId is passed to getMessage to fetch
 * the next older page, and so on until that id comes back null. Each method has an overload taking
 * a RyMessage.RoamingType to pick the kind of archive.
 */
package com.lannonix.unicorn.xmpp.interfaces;

/**
 * 消息漫游管理器: 从服务器存档分页获取历史消息
 */
public interface RyMessageRoamingManager {

    /**
     * @return 服务器是否为当前用户开启了漫游
     */
    boolean isMessageRoamingOpen() throws RyXMPPException;

    /**
     * 获取最近联系人的最新消息
     */
    void attachRecentContacts() throws RyXMPPException;

    /**
     * 获取最新的一页消息
     */
    RoamingResult getFirstPageMessage(String jid, int max) throws RyXMPPException;

    /**
     * Same as the two-argument form but with an explicit archive kind; use the same type on every
     * later page call for one history walk.
     */
    RoamingResult getFirstPageMessage(String jid, int max, RyMessage.RoamingType type) throws RyXMPPException;

    /**
     * 获取比messageId更早的一页消息
     */
    RoamingResult getMessage(String jid, String messageId, int max) throws RyXMPPException;

    /**
     * For a walk of pages, messageId is the lastMessageId from the previous RoamingResult; max
     * caps the page size.
     */
    RoamingResult getMessage(String jid, String messageId, int max, RyMessage.RoamingType type)
            throws RyXMPPException;

    /**
     * 获取漫游消息总数
     */
    RoamingResult getRoamingMessageCount(String jid) throws RyXMPPException;

    RoamingResult getRoamingMessageCount(String jid, RyMessage.RoamingType type) throws RyXMPPException;

    /**
     * Immutable pair built once per reply; count is the server total, not the size of this page,
     * so it cannot tell how many pages remain alone.
     */
    class RoamingResult {
        private int count;
        private String lastMessageId;

        public RoamingResult(int count, String lastMessageId) {
            this.count = count;
            this.lastMessageId = lastMessageId;
        }

        /**
         * @return 服务器上该会话的消息总数
         */
        public int getCount() {
            return count;
        }

        /**
         * @return 本页最早一条消息的id, 用于获取下一页, 没有消息时为null
         */
        public String getLastMessageId() {
            return lastMessageId;
        }
    }
}
