package com.lannonix.unicorn.xmpp.protocol.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * 消息漫游: &lt;query xmlns="urn:xmpp:rooyee:roaming:v1"&gt; with a search, or empty to ask
 * whether roaming is open (the reply then holds &lt;open/&gt; or &lt;close/&gt;).
 */
public class MessageRoamingIQ extends IQ {
    public static final String NAMESPACE = "urn:xmpp:rooyee:roaming:v1";

    private Search search;
    private Boolean openState;

    public Search getSearch() {
        return search;
    }

    public void setSearch(Search search) {
        this.search = search;
    }

    /**
     * @return true for open, false for close, null when the reply had neither
     */
    public Boolean getOpenState() {
        return openState;
    }

    public void setOpenState(Boolean openState) {
        this.openState = openState;
    }

    @Override
    public String getChildElementXML() {
        XmlElement query = new XmlElement("query", NAMESPACE);
        if (search != null) {
            XmlElement element = query.add("search").attr("type", search.getType());
            element.addText("with", search.getWithJid());
            element.addText("begin", search.getBeginMessageId());
            element.addText("end", search.getEndMessageId());
            if (search.getResultSet() != null) {
                element.addRaw(search.getResultSet().toXML());
            }
        }
        return query.toXML();
    }

    /**
     * Search conditions: the conversation (with), an exclusive lower bound (begin) and upper bound
     * (end) given as message ids, and the page (set).
     */
    public static class Search {
        private String type;
        private String withJid;
        private String beginMessageId;
        private String endMessageId;
        private ResultSetExtension resultSet;

        /**
         * @return "chat" or "groupchat", null for every conversation
         */
        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getWithJid() {
            return withJid;
        }

        public void setWithJid(String withJid) {
            this.withJid = withJid;
        }

        public String getBeginMessageId() {
            return beginMessageId;
        }

        public void setBeginMessageId(String beginMessageId) {
            this.beginMessageId = beginMessageId;
        }

        public String getEndMessageId() {
            return endMessageId;
        }

        public void setEndMessageId(String endMessageId) {
            this.endMessageId = endMessageId;
        }

        public ResultSetExtension getResultSet() {
            return resultSet;
        }

        public void setResultSet(ResultSetExtension resultSet) {
            this.resultSet = resultSet;
        }
    }
}
