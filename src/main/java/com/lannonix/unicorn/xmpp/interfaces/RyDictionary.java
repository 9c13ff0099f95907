package com.lannonix.unicorn.xmpp.interfaces;

import java.util.List;

/**
 * 本地字典 (全文检索)
 */
public interface RyDictionary {

    /** 组织机构人员 (姓名) */
    int DICTIONARY_TYPE_ORGANIZATION = 10;
    /** 好友 */
    int DICTIONARY_TYPE_ROSTER = 20;
    /** 群组 */
    int DICTIONARY_TYPE_GROUPCHAT = 30;
    /** 讨论组 */
    int DICTIONARY_TYPE_DISCUSSION = 40;
    /** 组织机构人员 (工号, 电话) */
    int DICTIONARY_TYPE_ORGANIZATION_NUMBER = 50;

    int[] DICTIONARY_TYPE_ALL = {DICTIONARY_TYPE_ORGANIZATION, DICTIONARY_TYPE_ROSTER, DICTIONARY_TYPE_GROUPCHAT,
            DICTIONARY_TYPE_DISCUSSION, DICTIONARY_TYPE_ORGANIZATION_NUMBER};

    /**
     * 搜索
     *
     * @param key
     *            关键字 (前缀匹配)
     * @param limit
     *            最大条数
     * @param types
     *            类型
     */
    List<Record> search(String key, int limit, int[] types);

    class Record {
        private String keyword;

        public Record(String keyword) {
            this.keyword = keyword;
        }

        /**
         * @return jid
         */
        public String getKeyword() {
            return keyword;
        }
    }
}
