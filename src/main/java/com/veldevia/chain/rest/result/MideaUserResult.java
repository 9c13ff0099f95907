/*
 * Reply of the user search, filled by Gson by matching the field names to the JSON keys, so the
 * names here have to stay the same as the keys of the reply.
 */
package com.veldevia.chain.rest.result;

import com.branoro.rest.result.BaseResult;

/**
 * 美的员工搜索结果：content.users 为本页的员工，content.pagesize 为本页的页码（下一页为 pagesize + 1）
 */
public class MideaUserResult extends BaseResult {

    private Content content;

    public Content getContent() {
        return content;
    }

    public static class Content {
        /**
         * Stays null when the reply has no users key, so callers have to check it before they loop
         * over it.
         */
        private User[] users;
        /**
         * A reply without this key leaves 0, because Gson keeps the default value of the
         * primitive.
         */
        private int pagesize;

        public User[] getUsers() {
            return users;
        }

        public int getPagesize() {
            return pagesize;
        }
    }

    public static class User {
        private String jid;
        private String name;
        private String position;

        public String getJid() {
            return jid;
        }

        public String getName() {
            return name;
        }

        public String getPosition() {
            return position;
        }
    }
}
