/*
 * Groups event classes as static nested classes of one holder, so handlers such as
 * onEventMainThread methods select an event by its parameter class. Empty classes carry no data,
 * so their type alone is the message. The others hand over a jid, user info, an organization node,
 * session data, message lists or a subscription action.
 */
package com.branoro.event;

import com.branoro.cloud.android.user.UserInfo;
import com.branoro.common.constans.MdEvent;
import com.branoro.model.SessionInfo;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganizationNode;

import java.util.List;
import java.util.Map;

public class ConnectEvent extends MdEvent {

    public static class CloudUserInfoEvent {
        public UserInfo mUserInfo;

        public CloudUserInfoEvent(UserInfo info) {
            this.mUserInfo = info;
        }
    }

    public static class ShareChoosedEvent {
        public String jid;

        public ShareChoosedEvent(String jid) {
            this.jid = jid;
        }
    }

    public static class RejectCallEvent {
        public String jid;

        public RejectCallEvent(String jid) {
            this.jid = jid;
        }
    }

    public static class StartCallEvent {

    }

    public static class WebviewCloseEvent{

    }

    public static class GroupAssistantEvent {

    }

    public static class CreateGroupChatEvent {
        public CreateGroupChatEvent() {
        }
    }

    public static class GroupDeletEvent{

        /**
         * Set only through the constructor and exposed read-only, so the node reference cannot be
         * swapped after creation; a null node is accepted.
         */
        private RyOrganizationNode node;

        public GroupDeletEvent(RyOrganizationNode node) {
            this.node = node;
        }

        public RyOrganizationNode getOrganizationNode(){
            return node;
        }
    }

    //通知session发生改变，重新刷新界面
    public static class SessionChanged{
        /**
         * Both fields stay mutable through setters after construction, unlike GroupDeletEvent's
         * node.
         */
        private String jid;
        private SessionInfo.Type type;

        public SessionChanged(String jid, SessionInfo.Type type) {
            this.jid = jid;
            this.type = type;
        }

        public String getJid() {
            return jid;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }

        public SessionInfo.Type getType() {
            return type;
        }

        public void setType(SessionInfo.Type type) {
            this.type = type;
        }
    }

    public static class RefreshMessageEvent {
        /**
         * Has no constructor, so list and mutilHeadMap stay null until their setters run;
         * receivers should expect null for either.
         */
        List<SessionInfo> list;
        Map<String,List<String>> mutilHeadMap;

        public List<SessionInfo> getList() {
            return list;
        }

        public void setList(List<SessionInfo> list) {
            this.list = list;
        }

        public Map<String,List<String>> getMutilHeadMap() {
            return mutilHeadMap;
        }

        public void setMutilHeadMap(Map<String,List<String>> mutilHeadMap) {
            this.mutilHeadMap = mutilHeadMap;
        }
    }

    public static class SerivceMessageChangeEvent {

    }

    public static class SerivceSubscribeChangeEvent {

        public enum Action {
            ADD,
            DELETE,
            REFRESH;
        }

        /**
         * Set once by the constructor with no setter; null is not rejected, so getAction can
         * return null.
         */
        private Action action;

        public Action getAction() {
            return action;
        }

        public SerivceSubscribeChangeEvent(Action action) {
            this.action = action;
        }
    }
}
