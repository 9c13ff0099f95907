package com.branoro.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RichTextStringBuilder;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.ServiceNoBean;
import com.branoro.bean.SessionBean;
import com.branoro.bean.SessionManager;
import com.branoro.bean.SettingBean;
import com.branoro.common.config.URL;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.common.util.TimeUtil;
import com.branoro.core.R;
import com.branoro.database.ModuleDao;
import com.branoro.database.ServiceSubscribeDao;
import com.branoro.model.ModuleInfo;
import com.branoro.model.ServiceNoInfo;
import com.branoro.model.ServiceSubscribeInfo;
import com.branoro.model.SessionInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.BaseResult;
import com.branoro.tool.MultiHeadUitl;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;
import com.lannonix.unicorn.xmpp.interfaces.RyInviteManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.res.StringRes;

@EBean
public class SessionListAdapter extends MdBaseSwipeAdapter<SessionInfo> {
    @RootContext
    Context mContext;
    @App
    ConnectApplication mApplication;
    @Bean
    ServiceSubscribeDao serviceSubscribeDao;
    @Bean
    MdRestErrorHandler mdRestErrorHandler;
    @Bean
    ServiceNoBean mServiceNoBean;
    @Bean
    SessionManager mSessionManager;
    @Bean
    RichTextStringBuilder mStringBuilder;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    RyXMPPBean xmppBean;
    @Bean
    SettingBean mSettingBean;
    @Bean
    SessionBean mSessionBean;
    @SystemService
    LayoutInflater mInflater;
    @DrawableRes
    Drawable ic_msg_serve;
    @StringRes
    String mc_normal_notice;
    @StringRes
    String mc_system_notice;
    @Bean
    ModuleDao moduleDao;
    private Set<String> mDisturbSet;
    @StringRes
    String lm_get_lucky_money_notice;
    @StringRes
    String cloud_netdisk_share;

    RyInviteManager mRyInviteManager;
    RyJidProperty mRyJidProperty;
    RyMessageManager mRyMessageManager;
    RyConnection mRyConnection;

    private int mRadius;

    private Map<String, RyMessage> messageMap;
    private HashMap<String, ServiceSubscribeInfo> ser_no_tille;
    private Map<String, List<String>> multiHeadMap;

    @AfterInject
    void afterInject() {
        this.mRyInviteManager = xmppBean.provideInviteManager();
        this.mRyJidProperty = xmppBean.provideJidProperty();
        this.mRyMessageManager = xmppBean.provideMessageManager();
        this.mRyConnection = xmppBean.provideConnection();

        // Corner radius for subscription icons: 20 dp converted to pixels for this screen.
        mRadius = ScreenUtil.dip2px(mContext, 20);
        ser_no_tille = new HashMap<>();
        multiHeadMap = new HashMap<>();
        messageMap = Collections.synchronizedMap(new HashMap<String, RyMessage>());
    }

    /**
     * Results are delivered on the main thread together with the holder they were requested for.
     */
    interface MessageCallBack<T> {
        void onResult(ViewHolder holder, T obj);
    }

    /**
     * Reloads the muted jids before redrawing. If that fails, the previous set is kept and rows
     * use it.
     */
    public void notifyDataSetChanged() {
        try {
            mDisturbSet = mSettingBean.getDisturbSet();
        } catch (Exception e) {
            FxLog.e(e.getLocalizedMessage());
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Must match the swipe id looked up in generateView.
        return R.id.swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();
        View convertView = mInflater.inflate(com.branoro.connect.R.layout.fragment_message_item, null);
        holder.swipe_sl = (SwipeLayout) convertView.findViewById(R.id.swipe);
        holder.icon_iv = (ImageView) convertView.findViewById(com.branoro.connect.R.id.message_item_icon);
        holder.title_tv = (TextView) convertView.findViewById(com.branoro.connect.R.id.message_item_title);
        holder.subtitle_tv = (EmojiconTextView) convertView.findViewById(com.branoro.connect.R.id.message_item_subtitle);
        holder.date_tv = (TextView) convertView.findViewById(com.branoro.connect.R.id.message_item_date);
        holder.times_tv = (TextView) convertView.findViewById(com.branoro.connect.R.id.message_item_times);
        holder.mute_tv = (ImageView) convertView.findViewById(com.branoro.connect.R.id.message_item_mute);
        holder.right_ll = (LinearLayout) convertView.findViewById(com.branoro.connect.R.id.message_item_right_ll);
        holder.uninstall_iv = (TextView) convertView.findViewById(com.branoro.connect.R.id.uninstall_iv);
        holder.remark_tv = (TextView) convertView.findViewById(com.branoro.connect.R.id.remark_tv);
        holder.multi_layout = convertView.findViewById(com.branoro.connect.R.id.multi_layout);
        // fillValues reads the holder back from this tag.
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Rebinds a recycled row. The icon is made visible and the multi-head layout hidden first
     * because a discussion row may have swapped them, and a reused view would otherwise keep that
     * state. This reset happens even when the item is null.
     */
    @Override
    public void fillValues(final int position, View convertView) {
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.icon_iv.setVisibility(View.VISIBLE);
        holder.multi_layout.setVisibility(View.GONE);
        final SessionInfo session = getItem(position);
        holder.date_tv.setTag(session);
        if (session == null)
            return;
        String jid = session.getJid();
        SessionInfo.Type type = session.getType();
        switch (type) {
            case CHAT:
            case SER_NO:
            case NOTICE:
            case SYS_NOTICE: {
                String bareJid = getBareJid(jid);
                final RyJidProperty.Type rType = mRyJidProperty.getType(bareJid);
                switch (type) {
                    case NOTICE:
                        holder.title_tv.setText(mc_normal_notice);
                        holder.title_tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        holder.icon_iv.setImageResource(R.drawable.ic_normal_notice);
                        break;
                    case SYS_NOTICE:
                        holder.title_tv.setText(mc_system_notice);
                        holder.title_tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        holder.icon_iv.setImageResource(R.drawable.ic_normal_sys_notice);
                        break;
                    case SER_NO:
                        holder.title_tv.setCompoundDrawablesWithIntrinsicBounds(null, null, ic_msg_serve, null);
                        if (ser_no_tille.containsKey(jid)) {
                            ServiceSubscribeInfo info = ser_no_tille.get(jid);
                            holder.title_tv.setText(info.getServiceName());
                            applicationBean.loadUrlImageRound(holder.icon_iv, info.getIcon(), com.branoro.style.R.drawable.appicon);
                        } else {
                            handleSerNo(holder, jid);
                        }
                        break;
                    default:
                        holder.title_tv.setText(mRyJidProperty.getNickName(jid));
                        holder.title_tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        if (rType == RyJidProperty.Type.discuss) {
                            createDiscussMultiHeadView(holder, jid);
                        } else
                            applicationBean.loadHeadImage(holder.icon_iv, bareJid, true);
                        break;
                }
                getMessageBackground(session, holder, new MessageCallBack<RyMessage>() {
                    @Override
                    public void onResult(ViewHolder viewHolder, RyMessage message) {
                        if (viewHolder.date_tv.getTag() != session)
                            return;
                        Date lastUpdateTime = null;
                        if (message == null) {
                            // 如果是组、讨论组则需要显示已加入的提示，否则不做显示
                            if (rType == RyJidProperty.Type.discuss)
                                viewHolder.subtitle_tv.setText(R.string.message_you_have_join_in_discuss);
                            else if (rType == RyJidProperty.Type.groupchat)
                                viewHolder.subtitle_tv.setText(R.string.message_you_have_join_in_group);
                            else
                                viewHolder.subtitle_tv.setText("");
                        } else {
                            lastUpdateTime = message.getStamp();
                            CharSequence ss = "";
                            if (rType == RyJidProperty.Type.discuss || rType == RyJidProperty.Type.groupchat) {
                                // 讨论组, 群
                                if (isLuckyMoneyReceipt(message)) {
                                    ss = lm_get_lucky_money_notice;
                                } else {
                                    // An empty resource falls back to the connected account's bare
                                    // jid, so the nickname shown before the text is that
                                    // account's.
                                    String messageResource = message.getResource();
                                    if (TextUtils.isEmpty(messageResource))
                                        messageResource = getBareJid(mRyConnection.getJid());
                                    String lastNickName = mRyJidProperty.getNickName(getBareJid(messageResource));
                                    if (isCloudShare(message)) {
                                        if (isCloudFileUpload(message)) {
                                            ss = lastNickName + ": " + message.getBody();
                                        } else
                                            ss = lastNickName + ": " + cloud_netdisk_share;
                                    } else
                                        ss = mStringBuilder.getMideaSimpleSpannableString(lastNickName, message);
                                }
                            } else {
                                if (mServiceNoBean.startWithSerNoPrefix(jid)) {
                                    // For service numbers the subtitle is the extra "title".
                                    // Without an extra it stays empty, and a null title is turned
                                    // into "" below.
                                    if (message.getExtra() != null)
                                        ss = message.getExtra().get("title");
                                } else {
                                    if (isLuckyMoneyReceipt(message))
                                        ss = lm_get_lucky_money_notice;
                                    else if (isCloudShare(message))
                                        ss = cloud_netdisk_share;
                                    else
                                        ss = mStringBuilder.getMideaSimpleSpannableString(message);
                                }
                            }
                            viewHolder.subtitle_tv.setText(TextUtils.isEmpty(ss)?"":ss);
                        }
                        // The message stamp wins; the session's own update time is used only when
                        // no message was found.
                        setDateTextView(viewHolder.date_tv, lastUpdateTime != null ? lastUpdateTime : session.getLastUpdateTime());
                    }
                });
                setCountTextView(jid, holder.mute_tv, holder.times_tv, session.getCount());
                showDeleteLayout(holder, session, position);
                holder.swipe_sl.setSwipeEnabled(true);
                break;
            }
            case INVITE:
                holder.title_tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.icon_iv.setImageResource(R.drawable.ic_invite);
                holder.title_tv.setText(R.string.message_session_invite_notice);
                getInviteBackground(holder, new MessageCallBack<RyInvite>() {
                    @Override
                    public void onResult(ViewHolder holder, RyInvite invite) {
                        if (holder.date_tv.getTag() != session)
                            return;
                        if (invite != null) {
                            holder.subtitle_tv.setText(getInviteMsg(invite));
                        } else {
                            holder.subtitle_tv.setText("");
                        }
                    }
                });
                // A null jid means the mute icon is never shown for invites; only the count
                // applies.
                setCountTextView(null, holder.mute_tv, holder.times_tv, session.getCount());
                setDateTextView(holder.date_tv, session.getLastUpdateTime());
                showDeleteLayout(holder, session, position);
                holder.swipe_sl.setSwipeEnabled(true);
                break;
            case INVITE_HANDLE:
                String bareJid = getBareJid(jid);
                holder.title_tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                applicationBean.loadHeadImage(holder.icon_iv, bareJid, true);
                setDateTextView(holder.date_tv, session.getLastUpdateTime());
                holder.subtitle_tv.setText(com.branoro.connect.R.string.mc_session_already_friend);
                // A count of zero hides the counter, so an already-friend row never shows a badge.
                setCountTextView(null, holder.mute_tv, holder.times_tv, 0);
                break;
            case SUBSCRIBE:
                setSubscribeDataUI(holder, position, session);
                break;
            default:
                holder.title_tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
        }
    }

    private boolean isLuckyMoneyReceipt(RyMessage message) {
        // The extra value is cast to CharSequence, so a non-text "actionType" throws
        // ClassCastException instead of returning false.
        return message != null && message.getExtra() != null && TextUtils.equals((CharSequence) message.getExtra().get("actionType"), "4");
    }

    private boolean isCloudShare(RyMessage message) {
        return message != null && message.getExtra() != null && TextUtils.equals((CharSequence) message.getExtra().get("actionType"), "3");
    }

    private boolean isCloudFileUpload(RyMessage message) {
        // A cloud share counts as an upload when its action is "openLocal" or its url is exactly
        // the empty string. A missing url does not match, because TextUtils.equals treats null and
        // "" as different.
        return isCloudShare(message) && (TextUtils.equals((CharSequence) message.getExtra().get("action"), "openLocal") || TextUtils.equals((CharSequence) message.getExtra().get("url"), ""));
    }

    /**
     * Resolves a service number's name and icon from the local database and caches them per full
     * jid. Only a found record is cached, so an unknown jid is queried again on every bind. Each
     * bind before the first result arrives starts its own task.
     */
    private void handleSerNo(final ViewHolder holder, final String jid) {
        new AsyncTask<Void, Void, ServiceSubscribeInfo>() {
            @Override
            protected ServiceSubscribeInfo doInBackground(Void... voids) {
                ServiceSubscribeInfo info = null;
                String name = XMPPUtils.parseName(jid);
                // Strips the marker from the local part: "ser_no_123@host" gives the name
                // "ser_no_123" and the sid "123". replace removes every occurrence, not only a
                // leading one.
                String sid = name.replace("ser_no_", "");
                try {
                    info = serviceSubscribeDao.queryForSid(sid);
                } catch (Exception e) {
                    FxLog.e(e.getMessage());
                }
                return info;
            }

            @Override
            protected void onPostExecute(ServiceSubscribeInfo info) {
                super.onPostExecute(info);
                if (info != null) {
                    ser_no_tille.put(jid, info);
                    holder.title_tv.setText(info.getServiceName());
                    applicationBean.loadUrlImageRound(holder.icon_iv, info.getIcon(), com.branoro.style.R.drawable.appicon);
                } else {
                    // No record means an empty title and the default app icon, so the row does not
                    // show another service's name from a reused view.
                    holder.title_tv.setText("");
                    holder.icon_iv.setImageResource(com.branoro.style.R.drawable.appicon);
                }
            }
        }.execute();
    }

    private String getInviteMsg(RyInvite invite) {
        String inviterName = mRyJidProperty.getNickName(invite.getExtraJid());
        String groupName = mRyJidProperty.getNickName(invite.getJid());
        String msg = "";
        // Inviter comes from the extra jid and the group from the invite jid, in that order for
        // every format string. Invite and request types produce text only when accepted or
        // rejected; any other state, or any other type, gives "".
        switch (invite.getType()) {
            case groupChat: {
                msg = String.format(mContext.getString(R.string.message_session_invite_msg),
                        inviterName,
                        groupName);
                break;
            }
            case groupChat_register: {
                msg = String.format(mContext.getString(R.string.message_session_invite_apply_msg),
                        inviterName,
                        groupName);
                break;
            }
            case groupChat_invite: {
                if (invite.getState() == RyInvite.State.accept) {
                    msg = String.format(mContext.getString(R.string.message_session_invite_agree_msg),
                            inviterName,
                            groupName);
                } else if (invite.getState() == RyInvite.State.reject) {
                    msg = String.format(mContext.getString(R.string.message_session_invite_reject_msg),
                            inviterName,
                            groupName);
                }
                break;
            }
            case groupChat_req: {
                if (invite.getState() == RyInvite.State.accept) {
                    msg = String.format(mContext.getString(R.string.message_session_invite_agree_you_msg),
                            inviterName,
                            groupName);
                } else if (invite.getState() == RyInvite.State.reject) {
                    msg = String.format(mContext.getString(R.string.message_session_invite_reject_youe_msg),
                            inviterName,
                            groupName);
                }
                break;
            }
        }
        return msg;
    }

    @Background
    void delete(SessionInfo session) {
        switch (session.getType()) {
            case CHAT:
            case SER_NO:
            case NOTICE:
            case SYS_NOTICE:
                mSessionManager.hide(session, true); // 隐藏会话
                mRyMessageManager.read(session.getJid(), true);
                break;
            case INVITE:
                mSessionManager.hide(session, true); // 隐藏会话
                break;
        }
    }

    private ListListener mListListener;

    public void setListListener(ListListener l) {
        this.mListListener = l;
    }

    public interface ListListener {
        void preCallBack();

        void afterCallBack();
    }

    @Background
    void getMessageBackground(SessionInfo session, ViewHolder holder, MessageCallBack callBack) {
        RyMessage message = null;
        try {
            Long id = session.getMessageId();
            if (id != null) {
                RyMessage cacheMessage = messageMap.get(session.getJid());
                if (cacheMessage != null && cacheMessage.getId() == id)
                    message = cacheMessage;
            } else {
                message = messageMap.get(session.getJid());
            }
            if (message == null && id != null) {
                message = mRyMessageManager.getMessage(id);
            }
            if (message == null) {
                message = mRyMessageManager.getLastMessage(session.getJid());
            }
            // A null result is cached too, so a later bind with no message id gets null from the
            // cache and queries the last message again.
            messageMap.put(session.getJid(), message);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // This runs in finally, so the row is always answered, even after an exception; the
            // subtitle is then cleared or shows the join hint.
            callBackUI(holder, callBack, message);
        }
    }

    @Background
    void getInviteBackground(ViewHolder holder, MessageCallBack<RyInvite> callBack) {
        // All invite rows show the same latest invite across these four types, not one per
        // session.
        RyInvite invite = mRyInviteManager.getLastInvite(new RyInvite.Type[]{
                RyInvite.Type.groupChat,
                RyInvite.Type.groupChat_register,
                RyInvite.Type.groupChat_invite,
                RyInvite.Type.groupChat_req
        });
        callBackUI(holder, callBack, invite);
    }

    @UiThread
    void callBackUI(ViewHolder holder, MessageCallBack callBack, Object message) {
        if (callBack != null) {
            callBack.onResult(holder, message);
        }
    }

    @UiThread
    void setSubscribeDataUI(final ViewHolder holder, final int position, final SessionInfo session) {
        // The extra is a JSON object whose "extra_service_no_info" value is itself a JSON string,
        // so it is parsed twice. A missing key makes Gson return null and takes the fallback
        // branch. An empty extra leaves the row untouched.
        if (!TextUtils.isEmpty(session.getExtra())) {
            Gson gson = new Gson();
            Map<String, String> map = gson.fromJson(session.getExtra(), Map.class);
            final ServiceNoInfo serviceNoInfo = new Gson().fromJson(map.get("extra_service_no_info"), ServiceNoInfo.class);
            if (serviceNoInfo != null) {
                final String jid = session.getJid();
                applicationBean.loadUrlImage(holder.icon_iv, URL.getDownloadUrl(serviceNoInfo.getImage()), com.branoro.style.R.drawable.appicon, mRadius);
                holder.title_tv.setText(mServiceNoBean.getServiceNoName(serviceNoInfo));
                holder.title_tv.setCompoundDrawablesWithIntrinsicBounds(null, null, ic_msg_serve, null);
                getMessageBackground(session, holder, new MessageCallBack<RyMessage>() {
                    @Override
                    public void onResult(ViewHolder viewHolder, RyMessage message) {
                        if (viewHolder.date_tv.getTag() != session)
                            return;
                        Date lastUpdateTime = null;
                        if (message == null) {
                            viewHolder.subtitle_tv.setText("");
                        } else {
                            lastUpdateTime = message.getStamp();
                            CharSequence ss = mStringBuilder.getMideaSimpleSpannableString(message);
                            viewHolder.subtitle_tv.setText(TextUtils.isEmpty(ss) ? message.getBody() : ss);
                        }
                        setDateTextView(viewHolder.date_tv, lastUpdateTime != null ? lastUpdateTime : session.getLastUpdateTime());

                        // Single-type service numbers can be swiped to toggle muting and show the
                        // mute state. Others cannot be swiped and always show the plain count.
                        if (serviceNoInfo.isSingleType()) {
                            holder.swipe_sl.setSwipeEnabled(true);
                            showRemarkLayout(viewHolder, jid, session, position);
                            setCountTextView(jid, viewHolder.mute_tv, viewHolder.times_tv, session.getCount());
                        } else {
                            holder.swipe_sl.setSwipeEnabled(false);
                            viewHolder.mute_tv.setVisibility(View.GONE);
                            setCountTextView(viewHolder.times_tv, session.getCount());
                        }
                    }
                });

            } else {
                holder.icon_iv.setImageResource(com.branoro.style.R.drawable.appicon);
                holder.swipe_sl.setSwipeEnabled(false);
                setDateTextView(holder.date_tv, session.getLastUpdateTime());
                setCountTextView(holder.times_tv, session.getCount());
            }
        }
    }

    private boolean isDisturb(String jid) {
        // With no set loaded, no jid counts as muted.
        return mDisturbSet != null && mDisturbSet.contains(jid);
    }

    @UiThread
    void setDateTextView(TextView tv, Date date) {
        // A null or empty result is shown as an empty date.
        String result = TimeUtil.timeTransform(mContext, date);
        if (TextUtils.isEmpty(result)) {
            result = "";
        }
        tv.setText(result);
    }

    @UiThread
    void setCountTextView(String jid, ImageView muteTextView, TextView tv, int count) {
        // A muted jid shows the mute icon and hides the count completely, whatever the count is.
        if (!TextUtils.isEmpty(jid) && isDisturb(jid)) {
            muteTextView.setVisibility(View.VISIBLE);
            tv.setVisibility(View.GONE);
        } else {
            muteTextView.setVisibility(View.GONE);
            setCountTextView(tv, count);
        }
    }

    /**
     * ENQUEUE always posts to the main thread, even when the caller is already on it.
     */
    @UiThread(propagation = UiThread.Propagation.ENQUEUE)
    void setCountTextView(TextView tv, int count) {
        if (count <= 0) {
            tv.setVisibility(View.INVISIBLE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(count > 99 ? "99+" : String.valueOf(count));
            tv.setTextSize(count > 99 ? 9 : 11);
        }
    }

    private void showDeleteLayout(final ViewHolder holder, final SessionInfo session, final int position) {
        holder.uninstall_iv.setVisibility(View.VISIBLE);
        holder.remark_tv.setVisibility(View.GONE);
        showRightLayout(holder.right_ll);
        holder.right_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // preCallBack fires on every click; afterCallBack follows only a successful remark
                // update, never a delete.
                if (mListListener != null)
                    mListListener.preCallBack();
                try {
                    // The row is closed before deleting so the swipe state does not carry over to
                    // the next session bound to it.
                    if (isOpen(position))
                        closeItem(position);
                    delete(session);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showRemarkLayout(final ViewHolder holder, final String jid, final SessionInfo session, final int position) {
        holder.uninstall_iv.setVisibility(View.GONE);
        holder.remark_tv.setVisibility(View.VISIBLE);
        showRightLayout(holder.right_ll);
        // The label reflects the current state: a jid in the disturb set offers subscribing, any
        // other offers unsubscribing.
        if (isDisturb(jid)) {
            holder.remark_tv.setText(R.string.message_subscribe);
        } else {
            holder.remark_tv.setText(R.string.message_unsubscribe);
        }
        holder.right_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListListener != null)
                    mListListener.preCallBack();
                try {
                    if (isOpen(position))
                        closeItem(position);
                    updateRemark(session);
                } catch (Exception e) {
                    FxLog.e(e.getMessage());
                }
            }
        });
    }

    @Background
    void updateRemark(final SessionInfo session) {
        try {
            final String jid = session.getJid();
            final ModuleInfo moduleInfo = moduleDao.queryByServiceNo(XMPPUtils.parseName(jid).toUpperCase());
            if (moduleInfo != null) {
                String scheme = moduleInfo.getIdentifier();
                BaseResult r;
                if (isDisturb(jid))
                    r = mServiceNoBean.upateWidgetPostSetting(new String[]{scheme}, null);
                else
                    r = mServiceNoBean.upateWidgetPostSetting(null, new String[]{scheme});
                refreshRemarkUI(r, jid);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    @UiThread
    void refreshRemarkUI(BaseResult r, String jid) {
        // The local disturb set is flipped only after the server accepts. The redraw then reloads
        // that set from settings.
        if (mdRestErrorHandler.checkResult(r)) {
            if (isDisturb(jid))
                mSettingBean.removeDistuibSet(jid);
            else
                mSettingBean.addDistuibSet(jid);
            if (mListListener != null)
                mListListener.afterCallBack();
            notifyDataSetChanged();
        } else {
            applicationBean.showToast(R.string.tips_set_update_widget_post_error);
        }
    }

    private void showRightLayout(LinearLayout right_ll) {
    }

    private String getBareJid(String jid) {
        return XMPPUtils.parseBareAddress(jid);
    }

    static class ViewHolder {
        SwipeLayout swipe_sl;
        LinearLayout right_ll;
        ImageView icon_iv;
        TextView title_tv, times_tv;
        TextView date_tv, remark_tv, uninstall_iv;
        EmojiconTextView subtitle_tv;
        ImageView mute_tv;
        View multi_layout;
    }

    /**
     * A null or empty map is ignored, so the previous heads stay and the map cannot be cleared
     * this way.
     */
    public void setMultiHeadMap(Map<String, List<String>> bigMap) {
        if (bigMap != null && !bigMap.isEmpty()) {
            multiHeadMap = bigMap;
        }
    }

    /**
     * Heads are keyed by the full jid. More than one entry shows the combined layout; otherwise
     * the single discussion icon is used.
     */
    private void createDiscussMultiHeadView(ViewHolder holder, String jid) {
        if (multiHeadMap != null) {
            List<String> headIndex = multiHeadMap.get(jid);
            if (headIndex != null && headIndex.size() > 1) { // 多头像显示
                holder.icon_iv.setVisibility(View.GONE);
                holder.multi_layout.setVisibility(View.VISIBLE);
                MultiHeadUitl.loadHeadImage(mContext, holder.multi_layout, headIndex);
                return;
            }
        }
        // 单头像
        holder.icon_iv.setVisibility(View.VISIBLE);
        holder.icon_iv.setImageResource(com.branoro.connect.R.drawable.ic_content_button_discussion);
        holder.multi_layout.setVisibility(View.GONE);
    }

}
