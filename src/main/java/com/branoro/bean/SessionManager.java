/*
 * Keeps the stored conversation list in step with chat traffic. It listens on the default EventBus
 * for messages that are received, roamed, sent or inserted, for group invites and handled invites,
 * and for group chats and discussions being added or removed. Each of these becomes a create,
 * update, hide or delete of a SessionInfo row through SessionDao. Received messages are sorted
 * into a session type by jid prefix, and most row changes end with a ConnectEvent.SessionChanged
 * post so views can reload. afterInject must run before events arrive, because it sets the
 * connection the handlers compare against and registers them.
 */
package com.branoro.bean;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.database.ModuleDao;
import com.branoro.database.SessionDao;
import com.branoro.event.ConnectEvent;
import com.branoro.model.ServiceNoInfo;
import com.branoro.model.SessionInfo;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;
import com.lannonix.unicorn.xmpp.interfaces.RyInviteHandleManager;
import com.lannonix.unicorn.xmpp.interfaces.RyInviteManager;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class SessionManager extends BaseBean {

    /**
     * Cap used by getCount so that the long row count fits the int it returns.
     */
    private static final int MAX_SESSIONS = Integer.MAX_VALUE;

    @Bean
    SessionDao sessionDao;
    @Bean
    RyXMPPBean xmppBean;
    @Bean
    ServiceBean serviceBean;
    @Bean
    ServiceNoBean serviceNoBean;
    @Bean
    ModuleDao moduleDao;
    @Bean
    SessionBean sessionBean;

    /**
     * Connection of the signed-in account. Handlers compare event connections to it by reference,
     * so where that check is made, events from any other connection object are dropped.
     */
    RyConnection connection;

    @Override
    @AfterInject
    protected void afterInject() {
        super.afterInject();
        connection = xmppBean.provideConnection();
        // Registering last means no handler can fire before the connection field is set.
        EventBus.getDefault().register(this);
    }

    private String getInviteJid() {
        // Fixed jid under which all group-chat invites share one session row. Its domain comes
        // from the connection's service name.
        return "midea_connect_invite_jid@" + connection.getServiceName();
    }

    private String getGroupOwnerSendNoticeJid(String jid) {
        // Group id for notices whose jid is not recognised as a notice jid; for a jid a@b it
        // yields group_notice_a@b.
        return "group_notice_" + jid;
    }

    public void onEvent(RyMessageManager.RyEventRoamingMessageReciever event) {
        // Only the newest roaming message moves a session; older backlog entries are skipped.
        if (event == null || !event.isNewest()) {
            return;
        }

        RyMessage message = event.getMessage();

        if (isLuckyMoneyReceipt(message)) {
            return;
        }

        // Group-type messages, and plain messages whose jid contains groupchat, update a session
        // only when the group chat or discussion manager still knows that jid. This means no row
        // is created for a group that is not held locally.
        if (message.getType() == RyMessage.Type.groupchat || (message.getType() == RyMessage.Type.message && message.getJid().contains("groupchat"))) {
            RyGroupChatManager groupChatManager = xmppBean.provideGroupChatManager();
            RyDiscussionManager discussionManager = xmppBean.provideDiscussionManager();

            if (groupChatManager.getGroupChat(event.getJid()) == null && discussionManager.getDiscussion(event.getJid()) == null) {
                return;
            }
        }

        // The roaming flag is true, so updateSession ignores timestamps that are not newer than
        // the stored last update.
        dealWithMessageReceived(event.getConnection(), event.getJid(), getTimeStamp(event.getTimestamp()), true, message);
    }


    public void onEvent(RyMessageManager.RyEventMessageReceived event) {
        if (event == null || isLuckyMoneyReceipt(event.getMessage())) return;

        dealWithMessageReceived(event.getConnection(), event.getJid(), getTimeStamp(event.getTimestamp()), event.getMessage());
    }

    private void dealWithMessageReceived(RyConnection eventConnection, String jid, Timestamp timeStamp, RyMessage message) {
        dealWithMessageReceived(eventConnection, jid, timeStamp, false, message);
    }

    private void dealWithMessageReceived(RyConnection eventConnection, String jid, Timestamp timeStamp, boolean isRoaming, RyMessage message) {
        if (eventConnection != connection) {
            return;
        }

        long messageId = message.getId();

        // Prefix checks run in this order and the first match wins. A jid matching none of them is
        // typed by its message type: normal becomes NOTICE and every other type becomes CHAT.
        if (serviceNoBean.startWithAdminPrefix(jid)) {
            updateSession(jid, SessionInfo.Type.SYS_NOTICE, timeStamp, isRoaming, messageId, message);
        } else if (serviceNoBean.startWithNoticePrefix(jid)) {
            updateSession(jid, SessionInfo.Type.NOTICE, timeStamp, isRoaming, messageId, message);
        } else if (serviceNoBean.startWithServiceNoPrefix(jid)) {
            updateSession(jid, SessionInfo.Type.SUBSCRIBE, timeStamp, isRoaming, messageId, message);
        } else if (serviceNoBean.startWithSerNoPrefix(jid)) {
            updateSession(jid, SessionInfo.Type.SER_NO, timeStamp, isRoaming, messageId, message);

            // The service id is the name part of the jid with ser_no_ removed; a name of ser_no_42
            // gives 42, which is then fetched through serviceBean.
            String sid = XMPPUtils.parseName(jid).replace("ser_no_", "");

           serviceBean.fetchMessage(sid);
        } else {
            switch (message.getType()) {
                case normal:
                    updateSession(jid, SessionInfo.Type.NOTICE, timeStamp, isRoaming, messageId, message);
                    break;
                default:
                    updateSession(jid, SessionInfo.Type.CHAT, timeStamp, isRoaming, messageId, message);
                    break;
            }
        }
    }

    /**
     * Returns true, meaning the message is dropped, only when its extra map has actionType equal
     * to "4" and neither the sender nor the receiver is the signed-in user. When the user is the
     * sender or the receiver it returns false. Example: sender a, receiver b, user c gives true;
     * sender c, receiver b gives false. Any message without that actionType returns false.
     */
    private boolean isLuckyMoneyReceipt(RyMessage message) {
        if (message != null) {
            Map<String, String> extra = message.getExtra();
            if (extra != null && TextUtils.equals(extra.get("actionType"), "4")) {

                if (!message.isRead()) {
                    // Marking as read happens before the show or drop decision, so messages of
                    // this kind that are shown are marked read too.
                    xmppBean.provideMessageManager().read(message.getId(), true);
                }

                String senderJid = "";
                if (extra.containsKey("sendJid")) {
                    senderJid = extra.get("sendJid");
                }
                String receiverJid = "";
                if (extra.containsKey("receivedJid")) {
                    receiverJid = extra.get("receivedJid");
                }

                if (XMPPUtils.sameJid(connection.getJid(), senderJid, false) && XMPPUtils.sameJid(connection.getJid(), receiverJid, false)) {
                    //自己领取自己的红包,显示
                    return false;
                } else if (XMPPUtils.sameJid(connection.getJid(), senderJid, false)) {
                    //我发红包,别人领取了,显示
                    return false;
                } else if (!XMPPUtils.sameJid(connection.getJid(), receiverJid, false)) {
                    //对话双发有一方不是我的红包被领取了,不显示
                    return true;
                }

                return false;
            }
        }
        return false;
    }

    public void onEvent(RyMessageManager.RyEventMessageSent event) {
        if (event.getConnection() != connection) {
            return;
        }
        RyMessage message = event.getMessage();
        if (isLuckyMoneyReceipt(message)) {
            return;
        }
        // Sent messages always go to a CHAT session, whatever the jid prefix.
        updateSession(event.getJid(), SessionInfo.Type.CHAT, getTimeStamp(event.getTimestamp()), event.getMessageId(), message);
    }

    public void onEvent(RyChat.RyEventInsertMessage event) {
        if (event.getConnection() != connection) {
            return;
        }

        // Inserted messages carry no RyMessage, so only the time and the message id move.
        updateSession(event.getJid(), SessionInfo.Type.CHAT, getTimeStamp(event.getTimestamp()), event.getMessageId(), null);
    }

    public void onEvent(RyInviteManager.RyEventInviteNew event) {

        if (event.getConnection() != connection) {
            return;
        }

        RyInvite invite = event.getInvite();

        if (isGroupChatInvite(invite)) {
            // Any group-chat invite, including the register kind, moves the one shared invite
            // session to the current time.
            updateSession(getInviteJid(), SessionInfo.Type.INVITE, getTimeStamp(), null, null);
        }
    }

    public void onEvent(RyInviteManager.RyEventInviteUpdate event) {
        if (event.getConnection() != connection) {
            return;
        }

        RyInvite invite = event.getInvite();

        if (isGroupChatInvite(invite)) {
            // Updates only notify listeners; the shared invite row is not rewritten.
            postEvent(getInviteJid(), null);
        }
    }

    public void onEvent(RyInviteManager.RyEventInviteDelete event) {
        if (event.getConnection() != connection) {
            return;
        }

        RyInvite invite = event.getInvite();

        if (isGroupChatInvite(invite)) {
            postEvent(getInviteJid(), null);
        }
    }

    public void onEvent(RyInviteManager.RyEventInviteClear event) {
        // Clearing invites deletes the shared invite row. This handler makes no connection check.
        remove(getInviteJid(), true);
    }

    public void onEvent(RyInviteHandleManager.RyInviteHandleChangeEvent event) {
        // Handled-invite changes write a row under the entry's jid; createSession sets no service
        // number or group id for this type.
        updateSession(event.getEntry().getJid(), SessionInfo.Type.INVITE_HANDLE, getTimeStamp(), null, null);
    }

    private boolean isGroupChatInvite(RyInvite invite) {
        return invite != null && (invite.getType() == RyInvite.Type.groupChat || invite.getType() == RyInvite.Type.groupChat_register);
    }

    public void onEvent(RyGroupChatManager.RyEventXMPPGroupChatAdd event) {
        if (event.getConnection() != connection) {
            return;
        }

        // A newly added group chat gets a CHAT row at the current time, so it shows in the list
        // before any message arrives.
        updateSession(event.getJid(), SessionInfo.Type.CHAT, getTimeStamp(), null, null);
    }

    public void onEvent(RyGroupChatManager.RyEventXMPPGroupChatManagerLoaded event) {
    }

    public void onEvent(RyGroupChatManager.RyEventXMPPGroupChatRemove event) {
        if (event.getConnection() != connection) {
            return;
        }
        remove(event.getJid(), true);
    }

    public void onEvent(RyDiscussionManager.RyEventXMPPDiscussionAdd event) {
        if (event.getConnection() != connection) {
            return;
        }

        updateSession(event.getJid(), SessionInfo.Type.CHAT, getTimeStamp(), null, null);
    }

    public void onEvent(RyDiscussionManager.RyEventXMPPDiscussionRemove event) {
        if (event.getConnection() != connection) {
            return;
        }
        remove(event.getJid(), true);
    }

    public void onEvent(RyDiscussionManager.RyEventXMPPDiscussionManagerLoaded event) {
        if (event.getConnection() != connection) {

        }
    }

    public void onEventMainThread(MdEvent.QuitGroupEvent event) {
        remove(event.getJid(), true);
    }

    public void onEventMainThread(RyDiscussionManager.RyEventXMPPDiscussionRemove remove) {
        remove(remove.getJid(), true);
    }

    public void onEventMainThread(RyGroupChatManager.RyEventXMPPGroupChatRemove remove) {
        remove(remove.getJid(), true);
    }

    private void updateSession(final String jid, final SessionInfo.Type type, final Timestamp timeStamp, final Long messageId, final RyMessage message) {
        updateSession(jid, type, timeStamp, false, messageId, message);
    }

    /**
     * Creates or refreshes the row for this jid and type inside one ORMLite transaction, then
     * posts a SessionChanged event for that jid and type.
     */
    private void updateSession(final String jid, final SessionInfo.Type type, final Timestamp timeStamp, final boolean isRoaming, final Long messageId, final RyMessage message) {
        try {
            // Only jids containing @ get rows. hide relies on this by deleting, rather than
            // hiding, rows whose jid lacks @.
            if (TextUtils.isEmpty(jid) || !jid.contains("@")) {
                return;
            }

            ConnectionSource conn = sessionDao.getDao().getConnectionSource();
            TransactionManager.callInTransaction(conn, new Callable<Void>() {

                public Void call() throws Exception {
                    SessionInfo info = null;
                    try {
                        info = sessionDao.query(jid, type);
                    } catch (SQLException e) {
                        // If the query throws, the table is repaired and info stays null, so the
                        // finally block saves a new row.
                        sessionBean.correctSessionTable();
                        e.printStackTrace();
                    } finally {
                        if (info == null) {
                            info = createSession(null, jid, type, timeStamp.toString(), messageId);
                            sessionDao.save(info);
                        } else {
                            if (isRoaming) {
                                Date date = info.getLastUpdateTime();
                                // Roaming example: with a stored last update at 10:00:05, a
                                // roaming timestamp of 10:00:05 or earlier returns without writing
                                // or posting, while 10:00:06 goes on.
                                if (date != null && timeStamp.getTime() <= date.getTime()) {
                                    return null;
                                }
                            }
                            // A null messageId keeps the stored one, so events without a message,
                            // such as invites and group adds, do not clear the last-message link.
                            info = createSession(info, jid, type, timeStamp.toString(), messageId != null ? messageId : info.getMessageId());
                            sessionDao.updateInfo(info);
                        }
                        postEvent(jid, type);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            // SQL failures from the transaction are logged, not rethrown, so callers never see
            // them.
            FxLog.e(e.getMessage());
        }
    }

    /**
     * Builds a fresh SessionInfo rather than editing oldSession, carrying over only the id, and
     * sets isShown to true. As a result, updating a hidden session shows it again. The type
     * decides serviceNo and groupId.
     */
    private SessionInfo createSession(SessionInfo oldSession, String jid, SessionInfo.Type type, String timeStamp,
                                      Long messageId) {
        SessionInfo info = new SessionInfo();
        if (oldSession != null) {
            info.setId(oldSession.getId());
        }
        info.setJid(jid);
        info.setIsShown(true);
        info.setLast(timeStamp);
        info.setTypeOrdinal(type.ordinal());
        if (messageId != null) {
            info.setMessageId(messageId.longValue());
        }
        switch (type) {
            case SUBSCRIBE:
                try {
                    // For SUBSCRIBE, serviceNo is the upper-cased name part of the jid, and the
                    // ServiceNoInfo is stored as JSON under extra_service_no_info, merged into any
                    // extra map the old row had. If the lookup returns null, groupId stays null,
                    // which regroup repairs later. Any exception is logged and the session is
                    // still returned without these fields.
                    ServiceNoInfo serviceNoInfo = serviceNoBean.getServiceNoInfoByJid(jid);
                    if (serviceNoInfo != null) {
                        info.setServiceNo(XMPPUtils.parseName(jid).toUpperCase());
                        info.setGroupId(serviceNoInfo.getGroupId());

                        Gson gson = new Gson();
                        Map<String, String> map = sessionBean.getExtraMap(oldSession != null ? oldSession.getExtra() : "");
                        map.put("extra_service_no_info", gson.toJson(serviceNoInfo));
                        info.setExtra(gson.toJson(map));
                    }
                } catch (Exception e) {
                    FxLog.e(e.getMessage());
                }
                break;
            case INVITE:
                info.setServiceNo("");
                info.setGroupId(getInviteJid());
                break;
            case NOTICE:
                info.setServiceNo("");
                // Jids that the service-number bean counts as notices are grouped under
                // themselves; other NOTICE jids get the group_notice_ prefix.
                if (serviceNoBean.isNoticeByJid(jid)) {
                    info.setGroupId(jid);
                } else {
                    info.setGroupId(getGroupOwnerSendNoticeJid(jid));
                }
                break;
            case CHAT:
            case SYS_NOTICE:
            case SER_NO:
                info.setServiceNo("");
                info.setGroupId(jid);
                break;
            case INVITE_HANDLE:
                break;
            default:
                break;
        }

        return info;
    }

    /**
     * Service-number sessions stored before their group was known (a notice that came before the
     * groups) take it once the groups are stored, and so show in the list.
     */
    public void regroup() {
        try {
            for (SessionInfo info : sessionDao.queryAll()) {
                // Only shown SUBSCRIBE rows with no group are retried, and createSession looks the
                // service number up again for each of them.
                if (info.getType() == SessionInfo.Type.SUBSCRIBE && info.getGroupId() == null && info.isShown()) {
                    SessionInfo grouped = createSession(info, info.getJid(), info.getType(), info.getLast(), info.getMessageId());
                    // An event is posted only when a group was found and the update changed at
                    // least one row.
                    if (grouped.getGroupId() != null && sessionDao.updateInfo(grouped) > 0) {
                        postEvent(info.getJid(), info.getType());
                    }
                }
            }
        } catch (SQLException e) {
            FxLog.e(e.getMessage());
        }
    }

    private Timestamp getTimeStamp(Timestamp eventTimestamp) {
        // Events without a timestamp fall back to the current time.
        return eventTimestamp == null ? getTimeStamp() : eventTimestamp;
    }

    private Timestamp getTimeStamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public Collection<SessionInfo> getSessions() throws SQLException {
        return sessionDao.query();
    }


    public SessionInfo getSession(SessionInfo.Type type) throws SQLException {
        return sessionDao.query(type);
    }

    public SessionInfo getSession(String jid) throws SQLException {
        return sessionDao.query(jid);
    }

    public int getCount() throws SQLException {
        // The count is clamped to Integer.MAX_VALUE before the int cast.
        long count = sessionDao.getCount();
        if (count > MAX_SESSIONS) {
            count = MAX_SESSIONS;
        }
        return (int) count;
    }

    public void remove(SessionInfo info) {
        if (info != null) {
            try {
                sessionDao.delete(info);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // The change event is posted even when the delete fails.
                postEvent(null, null);
            }
        }
    }

    public void hide(SessionInfo info, boolean postEvent) {
        // A non-empty jid without @ gets its row deleted by jid instead of hidden. remove posts
        // one event itself, and a second follows when postEvent is set.
        if (!TextUtils.isEmpty(info.getJid()) && !info.getJid().contains("@")) {
            remove(info.getJid(), true);
            if (postEvent)
                postEvent(null, null);
        } else {
            try {
                // Otherwise the row stays and is only marked as not shown; a later updateSession
                // for the same jid and type shows it again through createSession.
                info.setIsShown(false);
                sessionDao.getDao().update(info);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (postEvent)
                    postEvent(null, null);
            }
        }
    }

    /**
     * When isDel is true, the row for the jid is deleted. When it is false, the row is kept and
     * updated with false through sessionDao.update. Either way, a SessionChanged event with a null
     * jid and type follows, including after a failure.
     */
    public void remove(String jid, boolean isDel) {
        try {
            if (isDel) {
                sessionDao.delete(jid);
            } else {
                sessionDao.update(jid, false);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            postEvent(null, null);
        }
    }

    public void clear() {
        try {
            // Deletes every session row, then notifies with a null jid and type even if the delete
            // failed.
            sessionDao.deleteAll();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            postEvent(null, null);
        }
    }

    /**
     * A null jid and type signal a change to the list as a whole rather than to one session.
     */
    void postEvent(String jid, SessionInfo.Type type) {
        EventBus.getDefault().post(new ConnectEvent.SessionChanged(jid, type));
    }
}
