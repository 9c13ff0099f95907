package com.branoro.bean;

import android.text.TextUtils;

import com.branoro.common.log.FxLog;
import com.branoro.database.SessionDao;
import com.branoro.event.ConnectEvent;
import com.branoro.model.SessionInfo;
import com.branoro.tool.ConnectUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.table.TableUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * The session list as the message screen shows it: the shown sessions with their unread counts
 * and the member heads of discussions. It is rebuilt after every session change and every read,
 * kept in the per-user cache (ConnectUtil) and posted as ConnectEvent.RefreshMessageEvent.
 */
@EBean(scope = EBean.Scope.Singleton)
public class SessionBean extends BaseBean {

    /** Invite types that the single invite session gathers. */
    private static final RyInvite.Type[] INVITE_TYPES = {RyInvite.Type.groupChat, RyInvite.Type.groupChat_register};

    /** Member heads shown for a discussion. */
    private static final int MAX_HEADS = 4;

    @Bean
    SessionDao sessionDao;

    @Bean
    RyXMPPBean xmppBean;

    @AfterInject
    @Override
    protected void afterInject() {
        super.afterInject();
        EventBus.getDefault().register(this);
    }

    public void onEvent(ConnectEvent.SessionChanged event) {
        refreshSessionList();
    }

    /**
     * Messages read change the unread counts of the list (and the message tab's badge).
     */
    public void onEvent(RyMessageManager.RyEventMessageRead event) {
        if (event.getConnection() == xmppBean.provideConnection()) {
            refreshSessionList();
        }
    }

    /**
     * Rebuilds the session table after it could not be read; sessions come back as messages
     * arrive.
     */
    public void correctSessionTable() {
        try {
            TableUtils.dropTable(sessionDao.getDao().getConnectionSource(), SessionInfo.class, true);
            TableUtils.createTableIfNotExists(sessionDao.getDao().getConnectionSource(), SessionInfo.class);
        } catch (SQLException e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * The extra map kept as JSON in a session; empty for an empty or unreadable text.
     */
    public Map<String, String> getExtraMap(String extra) {
        Map<String, String> map = null;
        if (!TextUtils.isEmpty(extra)) {
            try {
                map = new Gson().fromJson(extra, new TypeToken<HashMap<String, String>>() {
                }.getType());
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
        }
        return map != null ? map : new HashMap<String, String>();
    }

    /**
     * Unread count of one session: unread messages of its jid, unhandled group invites for the
     * invite session, and for a service-number group the unread messages of all its sessions.
     */
    public int getCount(SessionInfo session) {
        if (session == null) {
            return 0;
        }
        switch (session.getType()) {
            case INVITE: {
                int count = 0;
                List<RyInvite> invites = xmppBean.provideInviteManager().getInvites(INVITE_TYPES, 0, Integer.MAX_VALUE);
                if (invites != null) {
                    for (RyInvite invite : invites) {
                        if (invite.getState() == RyInvite.State.unhandled) {
                            count++;
                        }
                    }
                }
                return count;
            }
            case INVITE_HANDLE:
                return 0;
            case SUBSCRIBE: {
                int count = 0;
                try {
                    for (SessionInfo item : sessionDao.queryListByGroupId(session.getGroupId())) {
                        count += xmppBean.provideMessageManager().getUnread(item.getJid());
                    }
                } catch (SQLException e) {
                    FxLog.e(e.getMessage());
                }
                return count;
            }
            default:
                return xmppBean.provideMessageManager().getUnread(session.getJid());
        }
    }

    public int getAllSessionCounts(List<SessionInfo> sessions) {
        int count = 0;
        if (sessions != null) {
            for (SessionInfo session : sessions) {
                count += getCount(session);
            }
        }
        return count;
    }

    /**
     * The current user's shown sessions (service-number sessions one per group), newest first,
     * each with its unread count.
     */
    public List<SessionInfo> getShowSessionList() {
        List<SessionInfo> list = new ArrayList<>();
        try {
            list.addAll(sessionDao.query());
        } catch (SQLException e) {
            FxLog.e(e.getMessage());
        }
        for (SessionInfo session : list) {
            session.setCount(getCount(session));
        }
        return list;
    }

    /**
     * Reloads the session list, caches it for the next start and posts it; one reload at a time,
     * off the main thread.
     */
    @Background(serial = "refreshSessionList")
    public void refreshSessionList() {
        String jid = xmppBean.provideConnection().getJid();
        List<SessionInfo> list = getShowSessionList();
        Map<String, List<String>> headMap = new HashMap<>();
        for (SessionInfo session : list) {
            RyDiscussion discussion = xmppBean.provideDiscussionManager().getDiscussion(session.getJid());
            if (discussion != null && discussion.getMembers() != null) {
                List<String> heads = new ArrayList<>();
                for (String member : discussion.getMembers()) {
                    if (heads.size() >= MAX_HEADS) {
                        break;
                    }
                    heads.add(member);
                }
                headMap.put(session.getJid(), heads);
            }
        }
        if (!TextUtils.isEmpty(jid)) {
            ConnectUtil.saveSessionList(jid, list);
            ConnectUtil.saveDiscussHeadMap(jid, headMap);
        }
        ConnectEvent.RefreshMessageEvent event = new ConnectEvent.RefreshMessageEvent();
        event.setList(list);
        event.setMutilHeadMap(headMap);
        EventBus.getDefault().post(event);
    }
}
