/*
 * Binds chat messages to list rows for one conversation, choosing an outgoing or incoming layout
 * for each message and filling in nickname, timestamp, avatar, rich text and status indicators.
 * Rich content is rendered by the injected RichTextStringBuilder, which calls back through
 * ViewDrawableCallback to redraw rows or refresh read counts. Two per-adapter caches hold results
 * from background lookups that are delivered on the UI thread: confirms for unread counts and
 * mediaStates for upload state. Later getView calls reuse these cached results, and clearData
 * empties both. setJid must be called before any row is drawn, because getView reads both the
 * address and the chat type it caches. Long-press menus, avatar taps and the resend icon lead to
 * copy, forward, profile screens and resend.
 */
package com.branoro.adapter;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.activity.MessageReadStateActivity_;
import com.branoro.activity.SupplierUserActivity_;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.JidBean;
import com.branoro.bean.RichTextStringBuilder;
import com.branoro.bean.RoleBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.TimeUtil;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.GetMessageReadResult;
import com.branoro.tool.AppUtils;
import com.veldevia.activity.VCardActivity_;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyFeatureManager;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSessionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RyPresence;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;

/**
 * Built by AndroidAnnotations as an EBean, so every field marked with an injection annotation is
 * filled before afterInject runs. The list items themselves live in mDatas, inherited from
 * MdBaseAdapter.
 */
@EBean
public class MessageListAdapter extends MdBaseAdapter<RyMessage> {
    /**
     * View type values returned by getItemViewType: TO for messages this account sent, FROM for
     * received ones. They are 0 and 1, which keeps them inside the range allowed by
     * getViewTypeCount returning 2.
     */
    public static final int LAYOUT_TYPE_TO = 0;
    public static final int LAYOUT_TYPE_FROM = 1;
    /**
     * Bare address of the open conversation. getView calls contains on it to decide on nicknames,
     * so it must be set before the list draws.
     */
    private String jid;
    /**
     * Address used only by the contact branches of reSend and chatInsertDb.
     */
    private String fullJid;
    /**
     * Passed to the group REST client when read counts are fetched.
     */
    private String sessionKey;
    private OnHeadViewClickListener onHeadViewClickListener;
    private ReSendClickListener reSendClickListener;
    /**
     * Unread count per confirm id, computed as total minus read, or -1 when the lookup failed.
     * setText fills it, and getView reads it to skip a repeat network call.
     */
    private HashMap<String, Integer> confirms;
    /**
     * Media state per message id, filled by refreshMediaState so that later bindings of the same
     * message skip the background lookup.
     */
    private HashMap<Long, RyChat.MediaState> mediaStates;
    /**
     * Chat type cached by setJid; it decides the nickname text and whose avatar is loaded.
     */
    private RyJidProperty.Type type;
    /**
     * Most recent long-press menu. Each showPopupWindow call replaces it, and the menu's click
     * listener dismisses whichever one is current.
     */
    private PopupWindow popupWindow;
    private View toastView;
    public static final String TAG = "MessageListAdapter";
    @RootContext
    Context context;
    @SystemService
    LayoutInflater inflater;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    JidBean jidBean;
    @Bean
    MdRestErrorHandler restErrorHandler;
    @Bean
    RoleBean roleBean;
    @Bean
    RyConfigBean configBean;
    @Bean
    RyXMPPBean xmppBean;
    @Bean
    RichTextStringBuilder stringBuilder;
    @App
    ConnectApplication application;

    /**
     * Managers taken from xmppBean in afterInject; they are null until then.
     */
    RyConnection connection;
    RyPresenceManager presenceManager;
    RyJidProperty property;
    RyFeatureManager featureManager;
    RyChat chat;
    RyMessageManager messageManager;
    RyFileSessionManager fileSessionManager;
    /**
     * Optional listener; while it is null, avatar long-presses are consumed with no action.
     */
    private ChatClickListener chatClickListener;

    /**
     * Runs once after injection: it creates both caches and pulls the XMPP managers, so no row can
     * be bound before it. The two listeners are single instances shared by all rows, which is why
     * each reads its target from the tag of the clicked view.
     */
    @AfterInject
    void afterInject() {
        confirms = new HashMap<String, Integer>();
        mediaStates = new HashMap<Long, RyChat.MediaState>();
        connection = xmppBean.provideConnection();
        presenceManager = xmppBean.providePresenceManager();
        property = xmppBean.provideJidProperty();
        featureManager = xmppBean.provideFeatureManager();
        chat = xmppBean.provideChat();
        messageManager = xmppBean.provideMessageManager();
        fileSessionManager = xmppBean.provideFileSessionManager();
        onHeadViewClickListener = new OnHeadViewClickListener();
        reSendClickListener = new ReSendClickListener();
    }

    /**
     * Returns the id of the item at index 0, or 0 when the list is empty.
     */
    public long getLastMessageId() {
        if (this.mDatas.size() > 0) {
            return this.mDatas.get(0).getId();
        } else {
            return 0;
        }
    }

    /**
     * Drops the cached read counts, the media states and the builder's rendered text together with
     * the data. This keeps values keyed by old ids or positions from being applied to new rows.
     */
    @Override
    public void clearData() {
        super.clearData();
        this.confirms.clear();
        this.mediaStates.clear();
        stringBuilder.clearCache();
    }

    public String getJid() {
        return jid;
    }

    /**
     * Also caches the chat type for this address. getView and the avatar logic rely on that type,
     * so reassign the address through this setter rather than the field.
     */
    public void setJid(String jid) {
        this.jid = jid;
        this.type = property.getType(jid);
    }

    public String getFullJid() {
        return fullJid;
    }

    public void setFullJid(String fullJid) {
        this.fullJid = fullJid;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    private boolean isMessageTimeOut(RyMessage message) {
        // The gap is in milliseconds, so "send_message_timeout" is read as milliseconds (the string
        // resource of that name gives 20000). For example, a stamp 30000 ms old counts as timed out.
        long between = new Date().getTime() - message.getStamp().getTime();
        // Only messages still in the sent state can count as timed out.
        return message.getState() == RyMessage.State.sent
                && between > configBean.getConfiguration().getInt("send_message_timeout");
    }

    /**
     * Two layouts, matching the two LAYOUT_TYPE constants, so ListView recycles outgoing and
     * incoming rows separately.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Sent messages map to LAYOUT_TYPE_TO (0) and received ones to LAYOUT_TYPE_FROM (1).
     */
    @Override
    public int getItemViewType(int position) {
        RyMessage message = getItem(position);
        return message.isSent() ? 0 : 1;
    }

    /**
     * Binds one row in fixed stages: reuse or inflate the holder, pick the bubble background,
     * decide the time header and nickname, and choose the body from the extras and rich text. It
     * then sets the read-state line and the avatar, and finally decides which long-press actions
     * are allowed. Rows are recycled, so every view whose visibility some branch may change is
     * reset first.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        ViewHolder holder = null;
        // A fresh row inflates the layout for its view type and stores all child lookups in a
        // ViewHolder kept as the row's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (viewType) {
                case LAYOUT_TYPE_FROM:
                    convertView = inflater.inflate(R.layout.view_chat_message_from, null);
                    break;
                case LAYOUT_TYPE_TO:
                    convertView = inflater.inflate(R.layout.view_chat_message_to, null);
                    break;
                default:
                    break;
            }
            holder.nickNameView = (TextView) convertView.findViewById(R.id.nick_name);
            holder.messageView = (EmojiconTextView) convertView.findViewById(R.id.message_emoji);
            holder.datetimeView = (TextView) convertView.findViewById(R.id.date_time);
            holder.imageView = (ImageView) convertView.findViewById(R.id.head_image);
            holder.stateView = (ImageView) convertView.findViewById(R.id.message_state);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.message_progress);
            holder.messageReadState = (TextView) convertView.findViewById(R.id.message_read_state);
            holder.messageLayout = (RelativeLayout) convertView.findViewById(R.id.message_layout);
            holder.redPacketMessage = (TextView) convertView.findViewById(R.id.red_packet_message);
            holder.message_share_layout = (LinearLayout) convertView.findViewById(R.id.message_share_layout);
            holder.message_share_iv = (ImageView) convertView.findViewById(R.id.message_share_iv);
            holder.message_share_tv = (TextView) convertView.findViewById(R.id.message_share_tv);
            holder.cloud_message_share_tv = (TextView) convertView.findViewById(R.id.cloud_message_share_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // Only actionType 5 shows this text, so a recycled row hides it before binding.
            holder.cloud_message_share_tv.setVisibility(View.GONE);
        }
        switch (viewType) {
            case LAYOUT_TYPE_FROM:
                holder.messageView.setBackgroundResource(R.drawable.ic_mc_message_from);
                break;
            case LAYOUT_TYPE_TO:
                holder.messageView.setBackgroundResource(R.drawable.ic_mc_message_to);
                break;
            default:
                break;
        }
        final RyMessage message = getItem(position);
        if (message != null) {
            // Recording the bound id lets asynchronous callbacks such as refreshMediaState detect
            // that this row now shows a different message.
            holder.messageId = message.getId();
            boolean isRemindMessage = false;
            boolean showTime = true;
            boolean isShowPopup = false;
            boolean isShowCopy = false;
            // Resets for recycled rows: actionTypes 4 and 5 hide the bubble, and actionTypes 1 and
            // 3 show the share strip.
            holder.messageLayout.setVisibility(View.VISIBLE);
            holder.redPacketMessage.setVisibility(View.GONE);
            holder.message_share_layout.setVisibility(View.GONE);
            // LinkMovementMethod makes links inside the rendered spans respond to taps.
            holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
            holder.redPacketMessage.setMovementMethod(LinkMovementMethod.getInstance());
            final RyRooyeeRichText richText = message.getRichText();
            // Position 0 always shows the time header; any later row shows it only when its stamp
            // is more than 60000 ms after the previous row's stamp. For example, stamps 100000 and
            // 130000 are 30000 ms apart, so the second row hides its time, while 100000 and 170000
            // show it. The upper bound check passes for every valid position.
            int prePos = position - 1;
            if (prePos >= 0 && prePos < getCount() - 1) {
                RyMessage preMessage = getItem(prePos);
                if (message.getStamp().getTime() - preMessage.getStamp().getTime() > 60000L) {
                    showTime = true;
                } else {
                    showTime = false;
                }
            }
            if (showTime) {
                holder.datetimeView.setVisibility(View.VISIBLE);
                holder.datetimeView.setText(TimeUtil.getRelativeTimeSpanString(context,
                        message.getStamp().getTime()));
            } else {
                holder.datetimeView.setVisibility(View.GONE);
            }
            // Nicknames appear only for received messages, in a conversation that is not with this
            // account's own address and whose address contains the text group. Contact-type chats
            // label the message with the device text of the sender resource; other chat types use
            // the nickname stored for that resource.
            if (!XMPPUtils.sameJid(this.jid, connection.getJid(), false) && !message.isSent() &&
                    this.jid.contains("group")) {
                holder.nickNameView.setVisibility(View.VISIBLE);
                if (type == RyJidProperty.Type.contact) {
                    if (message.isSent()) {
                        holder.nickNameView.setText(AppUtils.getDeviceText(context, message.getDevice()));
                    } else {
                        holder.nickNameView.setText(AppUtils.getDeviceText(context,
                                message.getResource()));
                    }
                } else {
                    holder.nickNameView.setText(property.getNickName(message.getResource()));
                }
            } else {
                holder.nickNameView.setVisibility(View.GONE);
            }
            // Extras steer the body in priority order: actionType first, then the group confirm
            // marker, then the plain body when there is no rich text, and otherwise rich text
            // rendering with media state.
            Map<String, String> extras = message.getExtra();
            if (extras != null && extras.containsKey("actionType")) {
                // Values 1 and 3 add a share strip, with an app or cloud-disk label and icon, next
                // to the normal body.
                if ("1".equals(extras.get("actionType"))) {
                    holder.message_share_layout.setVisibility(View.VISIBLE);
                    holder.message_share_tv.setText(com.branoro.core.R.string.app_name);
                    holder.message_share_iv.setImageResource(R.drawable.ic_launcher);
                }

                if ("3".equals(extras.get("actionType"))) {
                    holder.message_share_layout.setVisibility(View.VISIBLE);
                    holder.message_share_tv.setText(R.string.cloud_title_netdisk);
                    holder.message_share_iv.setImageResource(R.drawable.ic_chat_cloud);
                }
                if ("7".equals(extras.get("actionType"))) {
                    CharSequence text = stringBuilder.getSpannableString(position, holder.messageView, extras,
                            richText, jid, message.isSent(),
                            new ViewDrawableCallback(holder.messageView, holder.progressBar, holder.messageReadState));
                    holder.messageView.setText(text);
                }
                // Value 5 hides the bubble and the time header and renders the text into the
                // standalone cloud share view instead.
                if ("5".equals(extras.get("actionType"))) {
                    holder.datetimeView.setVisibility(View.GONE);
                    holder.messageLayout.setVisibility(View.GONE);
                    holder.cloud_message_share_tv.setVisibility(View.VISIBLE);
                    CharSequence text = stringBuilder.getSpannableString(position, holder.cloud_message_share_tv,
                            extras, richText, jid, message.isSent(),
                            new ViewDrawableCallback(holder.messageView, holder.progressBar, holder.messageReadState));
                    holder.cloud_message_share_tv.setText(text);
                    holder.messageView.setText("");
                }
                // This if/else tests only value 4, which moves the text into the red packet view
                // and hides the bubble. For every other actionType, the else branch renders the
                // spannable into messageView after any earlier branch has run.
                if ("4".equals(extras.get("actionType"))) {
                    holder.datetimeView.setVisibility(View.GONE);
                    holder.messageLayout.setVisibility(View.GONE);
                    holder.redPacketMessage.setVisibility(View.VISIBLE);
                    CharSequence text = stringBuilder.getSpannableString(position, holder.redPacketMessage, extras,
                            richText, jid, message.isSent(),
                            new ViewDrawableCallback(holder.messageView, holder.progressBar, holder.messageReadState));
                    holder.redPacketMessage.setText(text);
                    holder.messageView.setText("");
                } else {
                    CharSequence text = stringBuilder.getSpannableString(position, holder.messageView, extras,
                            richText, jid, message.isSent(),
                            new ViewDrawableCallback(holder.messageView, holder.progressBar, holder.messageReadState));
                    holder.messageView.setText(text);
                }
            } else if (extras != null && extras.containsKey("midea_groupchat_confirm")) {
                if (message.isSent()) {
                    isRemindMessage = true;
                    String confirmId = extras.get("midea_groupchat_confirm");
                    holder.messageReadState.setTag(confirmId);
                    if (confirms.containsKey(confirmId)) {
                        int count = confirms.get(confirmId);
                        this.setText(holder.messageReadState, count, confirmId);
                    } else {
                        updateMessageReadState(holder.messageReadState, confirmId);
                    }
                }
                CharSequence text = stringBuilder.getSpannableString(position, holder.messageView, extras, richText,
                        jid, message.isSent(),
                        new ViewDrawableCallback(holder.messageView, holder.progressBar, holder.messageReadState));
                holder.messageView.setText(text);
            } else if (richText == null) {
                holder.messageView.setText(message.getBody());
                holder.stateView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
            } else {
                CharSequence text = stringBuilder.getSpannableString(position, holder.messageView, richText,
                        jid, message.isSent(), new ViewDrawableCallback(holder.messageView, holder.progressBar,
                                holder.messageReadState));
                holder.messageView.setText(text);
                // A cached media state is applied at once; otherwise handleMediaState looks the
                // state up off the UI thread and then applies it.
                if (mediaStates.containsKey(message.getId())) {
                    RyChat.MediaState mediaState = mediaStates.get(message.getId());
                    refreshMediaState(holder, message, mediaState, position);
                } else {
                    handleMediaState(holder, message, position);
                }
            }
            if (isRemindMessage) {
                holder.messageReadState.setVisibility(View.VISIBLE);
            } else {
                holder.messageReadState.setVisibility(View.GONE);
            }
            // Clears any long-click left on a recycled avatar; only received rows in non-contact
            // chats set one again.
            holder.imageView.setOnLongClickListener(null);
            // The avatar tag holds the address whose picture is shown, and OnHeadViewClickListener
            // reads it on tap. Sent rows use this account's address, received rows in non-contact
            // chats use the sender resource, and received rows in contact chats use the message
            // address.
            if (message.isSent()) {
                applicationBean.loadHeadImage(holder.imageView, connection.getJid(), true);
                holder.imageView.setTag(connection.getJid());
            } else {
                if (type != RyJidProperty.Type.contact) {
                    applicationBean.loadHeadImage(holder.imageView, message.getResource(), true);
                    holder.imageView.setTag(message.getResource());
                    holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (chatClickListener != null) {
                                chatClickListener.clickHead(message.getResource());
                            }
                            return true;
                        }
                    });
                } else {
                    applicationBean.loadHeadImage(holder.imageView, message.getJid(), true);
                    holder.imageView.setTag(message.getJid());
                }
            }
            // Any rich text enables the long-press menu, but copy stays enabled only when no
            // element is audio or an image.
            if (null != richText) {
                isShowPopup = true;
                isShowCopy = true;
                for (RyRooyeeRichText.RyRichElement ryRichElement : richText.getElements()) {
                    if (ryRichElement instanceof RyRooyeeRichText.RyRichAudio ||
                            ryRichElement instanceof RyRooyeeRichText.RyRichImage) {
                        isShowCopy = false;
                        break;
                    }
                }
            }

            // actionType then overrides that decision: 1 keeps the menu but removes copy, 2 and 3
            // suppress the menu, and other values keep what the rich text decided.
            if (extras != null) {
                if ("1".equals(extras.get("actionType"))) {
                    isShowPopup = true;
                    isShowCopy = false;
                } else if ("2".equals(extras.get("actionType"))) {
                    isShowPopup = false;
                } else if ("3".equals(extras.get("actionType"))) {
                    isShowPopup = false;
                }
            }
            holder.imageView.setOnClickListener(onHeadViewClickListener);
            // The resend icon stores the row position, which ReSendClickListener turns back into
            // an item index.
            holder.stateView.setOnClickListener(reSendClickListener);
            holder.stateView.setTag(position);
            // Copied into final locals so the anonymous listener below captures this binding's
            // decision.
            final boolean popShow = isShowPopup;
            final boolean copyShow = isShowCopy;
            holder.messageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // This tag replaces any tag set through ViewDrawableCallback.setViewTag,
                    // because both write the single tag of messageView.
                    v.setTag("hasClick");
                    if (popShow) {
                        showPopupWindow(v, message, message.isSent(), position, copyShow);
                    }
                    return true;
                }
            });
            // The red packet view consumes long presses and marks itself the same way, but opens
            // no menu.
            holder.redPacketMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    view.setTag("hasClick");
                    return true;
                }
            });
        }
        return convertView;
    }

    /**
     * Runs on a background thread. Received messages always report none. For sent messages, the
     * state comes from the first rich element that has a non-null URI, looked up by its service
     * and hash; later elements are not checked. getView calls this only when rich text exists,
     * which getRichText here relies on.
     */
    @Background
    void handleMediaState(ViewHolder holder, final RyMessage message, int position) {
        RyChat.MediaState mediaState = RyChat.MediaState.none;
        if (message.isSent()) {
            Collection<RyRooyeeRichText.RyRichElement> richElements = message.getRichText().getElements();
            for (RyRooyeeRichText.RyRichElement element : richElements) {
                if (element instanceof RyRooyeeRichText.RyRichUrlElement) {
                    RyRooyeeRichText.RyRichUrlElement richUrlElement = (RyRooyeeRichText.RyRichUrlElement) element;
                    if (richUrlElement.getUri() != null) {
                        String hash = richUrlElement.getUri().getHash();
                        String service = richUrlElement.getUri().getService();
                        mediaState = chat.getMediaState(service, hash);
                        break;
                    }
                }
            }
        }
        // refreshMediaState stores the state on the UI thread, so the next getView takes the cached
        // path instead of querying again.
        refreshMediaState(holder, message, mediaState, position);
    }


    /**
     * Runs on the UI thread. The state is cached before the recycle check, so a result for a row
     * that has scrolled away is still kept for the next binding. Indicators appear only when the
     * peer's presence supports message states, when there is no presence but the local feature
     * manager supports them, or when the chat is a discuss type; otherwise all three are hidden.
     */
    @UiThread
    void refreshMediaState(ViewHolder holder, RyMessage message, RyChat.MediaState mediaState, int position) {
        this.mediaStates.put(message.getId(), mediaState);
        if (holder.messageId != message.getId()) {
            return;
        }
        RyPresence presence = presenceManager.getPresence(getJid());
        if ((null != presence && presence.supportMessageState())
                || ((featureManager.supportMessageState()) && null == presence)
                || property.getType(getJid()) == RyJidProperty.Type.discuss) {
            // Branch order matters. A placeholder shows the spinner. A dropped, timed-out or
            // failed-media message shows the resend icon. A message still in the sent state, or an
            // uploading file, shows the spinner. Anything else clears all three indicators.
            if (message.getState() == RyMessage.State.placeholder) {
                Log.d("INFO", "message.getState() == RyMessage.State.placeholder");
                holder.stateView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.messageReadState.setVisibility(View.GONE);
            } else if (message.getState() == RyMessage.State.dropped || isMessageTimeOut(message) ||
                    mediaState == RyChat.MediaState.failed) {
                Log.d("INFO", "message.getState() == RyMessage.State.dropped" +
                        (message.getState() == RyMessage.State.dropped));
                Log.d("INFO", "isMessageTimeOut(message)" + String.valueOf(isMessageTimeOut(message)));
                Log.d("INFO", "mediaState == RyChat.MediaState.failed" +
                        (mediaState == RyChat.MediaState.failed));
                holder.stateView.setVisibility(View.VISIBLE);
                // Re-tagging with the position keeps the resend icon pointing at the row it is
                // drawn in.
                holder.stateView.setTag(position);
                holder.progressBar.setVisibility(View.GONE);
                holder.messageReadState.setVisibility(View.GONE);
            } else if (message.getState() == RyMessage.State.sent ||
                    mediaState == RyChat.MediaState.uploading) {
                holder.stateView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.messageReadState.setVisibility(View.GONE);
            } else {
                holder.stateView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.messageReadState.setVisibility(View.GONE);
            }
        } else {
            holder.stateView.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
            holder.messageReadState.setVisibility(View.GONE);
        }
    }

    /**
     * Background fetch of the read summary for one confirm id. The unread count is total minus
     * read; for example, 10 members with 7 reads gives 3. If the result check fails or the content
     * is null, the count stays -1. The finally block runs even after the catch returns, so setText
     * is always called and a failure shows the error text rather than leaving the line stale.
     */
    @Background
    void updateMessageReadState(TextView messageReadState, String confirmId) {
        int result = -1;
        try {
            GetMessageReadResult messageReadResult = application.getGroupRestClient().getMessageRead(sessionKey,
                    confirmId);
            if (restErrorHandler.checkResult(messageReadResult) && messageReadResult.getContent() !=
                    null) {
                result = messageReadResult.getContent().getTotalCount() - messageReadResult.getContent().getReadCount();
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            return;
        } finally {
            setText(messageReadState, result, confirmId);
        }
    }


    /**
     * Runs on the UI thread. The count is cached first, and display is skipped when the view's tag
     * names a different confirm id, which happens when the row was recycled while the fetch ran.
     * Positive counts use the unread_count format, 0 shows the all-read text, and negative values
     * such as -1 show the error text. Tapping the line opens the read-state screen for that id in
     * a new task.
     */
    @UiThread
    void setText(TextView messageReadState, int readCount, final String confirmId) {
        confirms.put(confirmId, readCount);
        if (confirmId != null && !confirmId.equals(messageReadState.getTag())) {
            return;
        }
        if (readCount > 0) {
            messageReadState.setText(String.format(context.getString(R.string.unread_count),
                    readCount));
        } else if (readCount == 0) {
            messageReadState.setText(context.getString(R.string.all_read));
        } else {
            messageReadState.setText(context.getString(R.string.error_read));
        }
        messageReadState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageReadStateActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).id(confirmId).start();
            }
        });
    }

    /**
     * Builds a fresh copy-and-forward menu on every call and places it by the screen coordinates
     * of the pressed view, 40 px above its top. For sent messages it shifts 80 px left when copy
     * is shown and not at all when copy is hidden; for received messages it shifts 7 px right. For
     * a view at (500, 900), a sent message with copy places the menu at (420, 860).
     */
    void showPopupWindow(View view, final RyMessage message, final boolean isSend,
                         final int position, boolean isShowCopy) {
        toastView = inflater.inflate(R.layout.chat_popup_window, null);
        popupWindow = new PopupWindow(toastView, ActionBar.LayoutParams.WRAP_CONTENT, ActionBar
                .LayoutParams.WRAP_CONTENT);
        View copy_layout = toastView.findViewById(R.id.copy_layout);
        if (!isShowCopy) {
            copy_layout.setVisibility(View.GONE);
        }
        View chat_toast_copy = toastView.findViewById(R.id.chat_toast_copy);
        View chat_toast_transpond = toastView.findViewById(R.id.chat_toast_transpond);
        // Focusable plus outside-touchable, together with a background drawable, lets the menu
        // close on a back press or a touch outside it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        int sendPoputWidth = 80;
        if (!isShowCopy) {
            sendPoputWidth = 0;
        }
        int poputWidth = 7;
        int poputHeight = 40;
        if (isSend) {
            popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0] - sendPoputWidth, location[1] - poputHeight);
        } else {
            popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, location[0] + poputWidth, location[1] - poputHeight);
        }
        // One listener serves both buttons and tells them apart by view id.
        ChatContentOperationClickListener ccClickListener = new ChatContentOperationClickListener(message, position);
        chat_toast_copy.setOnClickListener(ccClickListener);
        chat_toast_transpond.setOnClickListener(ccClickListener);
    }

    /**
     * Passes the list position, not the message itself, as a string extra named index. The index
     * refers to the position at the time of the long-press.
     */
    void transpond(int messageIndex) {
        Intent intent = ConnectIntentBuilder.buildContactChooser(null, true);
        intent.putExtra("index", String.valueOf(messageIndex));
        context.startActivity(intent);
    }

    /**
     * Places only the message body on the clipboard through the android.text ClipboardManager,
     * replacing what was there.
     */
    void copyContent(CharSequence messageBody) {
        ClipboardManager copy = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        copy.setText(messageBody);
    }

    /**
     * REUSE propagation runs the call at once when already on the UI thread and posts it
     * otherwise, so both background callbacks and UI code can call it.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Removes the message from the message store by id, then redraws the list.
     */
    void deleteMessage(long messageId) {
        messageManager.remove(messageId);
        refresh();
    }

    /**
     * Background resend. The message is rebuilt into rich objects, falling back to a single text
     * object from the body when no element maps. Only the first image, audio, video or file
     * element is handled. Media is located locally, recorded through chatInsertDb and uploaded,
     * with video typed as video/mp4; a file goes out through a file session. Each of those paths
     * returns, so the chat send at the end runs only for messages without such elements, or after
     * sending a file threw.
     */
    @Background
    void reSend(RyMessage message) {
        if (message == null) {
            return;
        }
        Collection<RyChat.RichObject> richObjects = createRyRichObjectFromMessage(message);
        if (richObjects.size() == 0) {
            richObjects.add(new RyChat.RichText(message.getBody()));
        }
        RyRooyeeRichText rooyeeRichText = message.getRichText();
        Collection<RyRooyeeRichText.RyRichElement> elements = rooyeeRichText.getElements();
        for (RyRooyeeRichText.RyRichElement element : elements) {
            if (element instanceof RyRooyeeRichText.RyRichImage ||
                    element instanceof RyRooyeeRichText.RyRichAudio || element instanceof RyRooyeeRichText.RyRichVideo) {
                RyRooyeeRichText.RyRichUrlElement richUrlElement = (RyRooyeeRichText.RyRichUrlElement) element;
                String filePath = chat.getMediaLocalFile(richUrlElement.getUri().getService(),
                        richUrlElement.getUri().getHash());
                // When the chat layer has no local copy, the image loader's disk cache entry for
                // the URI is tried; filePath stays null if neither source has the file.
                if (filePath == null) {
                    File file = applicationBean.getImageLoader().getDiskCache().get(richUrlElement.getUri().toString());
                    if (file.exists()) {
                        filePath = file.getAbsolutePath();
                    }
                }
                if (element instanceof RyRooyeeRichText.RyRichVideo) {
                    // chatInsertDb records a new outgoing message first, and the packet name it
                    // returns is passed to the upload.
                    String reSendPacketName = chatInsertDb(richObjects, message.getExtra());
                    chat.uploadMediaFile(featureManager.getOfflineFile(), filePath, richUrlElement.getUri().getHash(),
                            "video/mp4", reSendPacketName);
                    return;
                }
                String reSendPacketName = chatInsertDb(richObjects, message.getExtra());
                chat.uploadMediaFile(featureManager.getOfflineFile(), filePath, richUrlElement.getUri().getHash(),
                        reSendPacketName);
                return;
            } else if (element instanceof RyRooyeeRichText.RyRichFile) {
                RyRooyeeRichText.RyRichFile fileElement = (RyRooyeeRichText.RyRichFile) element;
                final String sessionId = fileElement.getSession();
                // A missing local file aborts with a toast. A send error is only printed, and the
                // loop continues, which can fall through to the chat send below.
                String filePath = fileSessionManager.getSessionLocalFile(sessionId);
                File file = new File(filePath);
                if (!file.exists()) {
                    applicationBean.showToast("文件不存在");
                    return;
                }
                try {
                    fileSessionManager.sendFile(featureManager.getOfflineFile(), filePath, null,
                            jid).start();
                    return;
                } catch (RyXMPPException e) {
                    e.printStackTrace();
                }
            }
        }
        // Contact chats send to the full address; every other type sends as a group chat to the
        // bare address. Send errors and state errors are logged, not rethrown.
        try {
            if (property.getType(getJid()) == RyJidProperty.Type.contact) {
                chat.chat(getFullJid(), richObjects, false, message.getExtra());
            } else {
                chat.groupChat(getJid(), richObjects, message.getExtra());
            }
        } catch (RyXMPPException e) {
            FxLog.e(e.getMessage());
        } catch (IllegalStateException e) {
            FxLog.e(e.getMessage());
        }

    }

    /**
     * 插入数据库
     */
    private String chatInsertDb(Collection<RyChat.RichObject> richObjects, Map<String, String> extra) {
        String reSendPacketName = null;
        if (property.getType(getJid()) == RyJidProperty.Type.contact) {
            reSendPacketName = chat.chatInsertDB(getFullJid(), richObjects, extra);
        } else {
            reSendPacketName = chat.groupChatInsertDB(getJid(), richObjects, extra);
        }
        return reSendPacketName;
    }

    /**
     * Maps each stored rich element to its send-side object, in iteration order. Media objects
     * carry only their hash, plus length and mime type where the element has them. Remind elements
     * become plain text, and element types not listed here are dropped. The rich text must be
     * non-null. The result can be empty, and reSend then replaces it with the body text.
     */
    public Collection<RyChat.RichObject> createRyRichObjectFromMessage(RyMessage message) {
        RyRooyeeRichText richText = message.getRichText();
        Collection<RyRooyeeRichText.RyRichElement> elements = richText.getElements();
        Collection<RyChat.RichObject> richObjects = new ArrayList<RyChat.RichObject>();
        for (RyRooyeeRichText.RyRichElement element : elements) {
            if (element instanceof RyRooyeeRichText.RyRichImage) {
                RyRooyeeRichText.RyRichImage imageElement = (RyRooyeeRichText.RyRichImage) element;
                com.lannonix.unicorn.xmpp.interfaces.RyChat.RichImage richImage = new RyChat
                        .RichImage(false, imageElement.getUri().getHash());
                richObjects.add(richImage);
            } else if (element instanceof RyRooyeeRichText.RyRichAudio) {
                RyRooyeeRichText.RyRichAudio audioElement = (RyRooyeeRichText.RyRichAudio) element;
                RyChat.RichAudio richAudio = new RyChat.RichAudio(audioElement.getUri().getHash(),
                        audioElement.getLength(), audioElement.getMimetype());
                richObjects.add(richAudio);
            } else if (element instanceof RyRooyeeRichText.RyRichText) {
                RyRooyeeRichText.RyRichText textElement = (RyRooyeeRichText.RyRichText) element;
                RyChat.RichText richText1 = new RyChat.RichText(textElement.getText());
                richObjects.add(richText1);
            } else if (element instanceof RyRooyeeRichText.RyRichLocationElement) {
                RyRooyeeRichText.RyRichLocationElement locatElement = (RyRooyeeRichText.RyRichLocationElement) element;
                RyChat.RichLocation locatRich = new RyChat.RichLocation(locatElement.getLat(), locatElement.getLon(),
                        locatElement.getAccuracy(), locatElement.getDescription());
                richObjects.add(locatRich);
            } else if (element instanceof RyRooyeeRichText.RyRichVideo) {
                RyRooyeeRichText.RyRichVideo videoElement = (RyRooyeeRichText.RyRichVideo) element;
                RyChat.RichVideo richVideo = new RyChat.RichVideo(videoElement.getUri().getHash(),
                        videoElement.getLength(), videoElement.getMimetype());
                richObjects.add(richVideo);
            } else if (element instanceof RyRooyeeRichText.RyRichUrl) {
                RyRooyeeRichText.RyRichUrl urlElement = (RyRooyeeRichText.RyRichUrl) element;
                RyChat.RichUrl richUrl = new RyChat.RichUrl(urlElement.getUrl());
                richObjects.add(richUrl);
            } else if (element instanceof RyRooyeeRichText.RyRichRemind) {
                RyRooyeeRichText.RyRichRemind remindElement = (RyRooyeeRichText.RyRichRemind) element;
                RyChat.RichText text = new RyChat.RichText(remindElement.getText());
                richObjects.add(text);
            }
        }
        return richObjects;
    }

    /**
     * Reads the address that getView stored as the avatar's tag and opens a profile screen chosen
     * by jidBean's classification of that address. Empty tags and unlisted types do nothing.
     */
    class OnHeadViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String jid = (String) v.getTag();
            if (!TextUtils.isEmpty(jid)) {
                switch (jidBean.getType(jid)) {
                    case OUT_JID: {
                        // 我是科技链的用户，且不是自己
                        if (roleBean.hasChainRole() && !TextUtils.equals(application.getJid(), jid)) {
                            context.startActivity(ConnectIntentBuilder.buildVCard(jid));
                        } else {
                            // 查看名片
                            VCardActivity_.intent(context).jid(jid).start();
                        }
                    }
                    break;
                    case CONNECT_SUPPLIER_JID: {
                        SupplierUserActivity_.intent(context).jid(jid).flags(Intent
                                .FLAG_ACTIVITY_NEW_TASK).start();
                    }
                    break;
                    case CONNECT_JID: {
                        context.startActivity(ConnectIntentBuilder.buildVCard(jid));
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The tag is the row position set in getView. After confirmation the item is fetched first,
     * then removed from the adapter data and from the store, and the same object is resent. The
     * old row is therefore gone before reSend records the new message.
     */
    class ReSendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final int index = (Integer) v.getTag();
            new AlertDialog.Builder(context).setTitle(com.branoro.core.R.string.resend_tip).setMessage(com.branoro.core.R.string
                    .resend_tip_message).setNegativeButton(com.branoro.style.R.string.cancel, null).setPositiveButton
                    (com.branoro.style.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RyMessage message = getItem(index);
                    if (null != message) {
                        removeData(index);
                        deleteMessage(message.getId());
                        reSend(message);
                    }
                }
            }).create().show();
        }
    }

    /**
     * Holds the message and position from the long-press that opened the menu. Any tap first
     * dismisses the current menu, then copies the body or forwards by position.
     */
    class ChatContentOperationClickListener implements View.OnClickListener {
        private RyMessage message;
        private int messageIndex;

        ChatContentOperationClickListener(RyMessage message, int messageIndex) {
            this.message = message;
            this.messageIndex = messageIndex;
        }

        @Override
        public void onClick(View v) {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            switch (v.getId()) {
                case R.id.chat_toast_copy: {
                    copyContent(message.getBody());
                }
                break;
                case R.id.chat_toast_transpond: {
                    transpond(messageIndex);
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Cached child views of one row, plus the id of the message last bound to it; asynchronous
     * callbacks compare messageId to skip rows that were recycled in the meantime.
     */
    class ViewHolder {
        TextView nickNameView;
        EmojiconTextView messageView;
        TextView datetimeView;
        ImageView imageView;
        ImageView stateView;
        ProgressBar progressBar;
        TextView messageReadState;
        RelativeLayout messageLayout;
        TextView redPacketMessage;
        LinearLayout message_share_layout;
        ImageView message_share_iv;
        TextView message_share_tv;
        TextView cloud_message_share_tv;
        long messageId;

    }

    /**
     * Bridge that RichTextStringBuilder calls back into once content is ready: it redraws the
     * bubble, refreshes the whole list, exposes the spinner, tags the bubble or re-fetches the
     * read count. getView always passes the bubble, the spinner and the read-state line, and the
     * constructor takes them in that order, with the text view last.
     */
    class ViewDrawableCallback implements RichTextStringBuilder.UpdateCallback {

        private View view;
        private TextView textView;
        private View progressBar;

        @Override
        public void setViewTag(String liveId) {
            view.setTag(liveId);
            return;
        }

        ViewDrawableCallback(View view, View progressBar, TextView textView) {
            this.view = view;
            this.progressBar = progressBar;
            this.textView = textView;
        }

        @Override
        public View getProgressBarView() {
            return progressBar;
        }

        @Override
        public void updateTextView() {
            this.view.invalidate();
        }

        @Override
        public void notifyDataUpdate() {
            refresh();
        }

        /**
         * The read-state line's tag is the confirm id set in getView, so this re-queries the count
         * for whichever message that line currently shows.
         */
        @Override
        public void updateRemindMessage() {
            String confirmId = (String) textView.getTag();
            updateMessageReadState(textView, confirmId);
        }

    }

    /**
     * Only avatar long-presses in non-contact chats reach this listener, passing the sender
     * resource; setting null makes those presses do nothing.
     */
    public void setChatClickListener(ChatClickListener listener) {
        this.chatClickListener = listener;
    }

    public interface ChatClickListener {
        void clickHead(String jid);
    }
}
