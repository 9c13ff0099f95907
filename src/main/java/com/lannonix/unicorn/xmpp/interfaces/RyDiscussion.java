/*
 * One discussion group. Its jid, subject and members can be read, and invite, quit, login and
 * changeSubject act on it, with failures thrown as RyXMPPException. Subject changes are broadcast
 * as an event keyed by the group's jid.
 */
package com.lannonix.unicorn.xmpp.interfaces;

import java.util.Collection;

/**
 * 讨论组
 */
public interface RyDiscussion {

    String getJid();

    String getSubject();

    /**
     * @return 成员的bare jid
     */
    Collection<String> getMembers();

    /**
     * 邀请成员
     */
    void invite(String... jids) throws RyXMPPException;

    /**
     * 退出讨论组
     */
    void quit() throws RyXMPPException;

    /**
     * 上线 (发送在线状态到讨论组, 并刷新成员)
     */
    void login() throws RyXMPPException;

    boolean isOnline();

    void changeSubject(String subject) throws RyXMPPException;

    /**
     * Carries the jid and the new subject, so listeners can update a display without holding the
     * RyDiscussion object.
     */
    class RyEventXMPPDiscussionSubjectChanged extends RyXMPPEventBase {
        private String jid;
        private String subject;

        public RyEventXMPPDiscussionSubjectChanged(RyConnection connection, String jid, String subject) {
            super(connection);
            this.jid = jid;
            this.subject = subject;
        }

        public String getJid() {
            return jid;
        }

        public String getSubject() {
            return subject;
        }
    }
}
