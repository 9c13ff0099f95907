/*
 * Runs one chat conversation, picked by the jid extra, for a contact, a discussion or a group
 * chat. afterViews sets the shared state that many later branches read (jidType, pageSize,
 * messageTypes, roamingType, sessionKey), so it must run before anything else; it runs again when
 * onNewIntent switches conversation. Older rows come in pages from the local message store, topped
 * up from server roaming history, and both kinds of work share the serial background queue
 * "ChatActivity", which keeps roaming fetches ahead of the local reads that depend on them. The
 * composer builds rich objects (text, @ mentions, emoji, images, voice, files, location, cloud
 * shares) and sends them on background threads, while the onEventMainThread handlers add, replace
 * or remove rows as the messaging layer reports changes.
 */
package com.branoro.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.DynamicDrawableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ipaulpro.afilechooser.FileChooserActivity;
import com.branoro.ConnectApplication;
import com.branoro.adapter.ExtendButtonAdapter;
import com.branoro.adapter.MessageListAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.CallBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.JidBean;
import com.branoro.bean.NotificationCenter;
import com.branoro.bean.RoleBean;
import com.branoro.bean.RooyeeAudioPlayer;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.SystemBean;
import com.branoro.cloud.android.filebrowser.activity.CloudShareFileActivity;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.FragmentUtil;
import com.branoro.common.util.ScreenUtil;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.branoro.fragment.ScrollPhotoFragment;
import com.branoro.fragment.ScrollPhotoFragment_;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.luckymoney.activity.CreateActivity_;
import com.branoro.luckymoney.model.LMType;
import com.branoro.model.GalleryInfo;
import com.branoro.model.ShareInfo;
import com.branoro.provider.ResourcesProvider;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.request.AddMessageRequest;
import com.branoro.rest.request.ChangeFeedbackRequest;
import com.branoro.rest.request.ListConfirm;
import com.branoro.rest.result.AddMessageResult;
import com.branoro.rest.result.BaseResult;
import com.branoro.tool.AppUtils;
import com.branoro.tool.RemindHandler;
import com.branoro.widget.ActionSheet;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.lannonix.unicorn.logs.RyLog;
import com.lannonix.unicorn.tools.AlgorithmUtils;
import com.lannonix.unicorn.tools.AndroidUtils;
import com.lannonix.unicorn.tools.RyFileUtils;
import com.lannonix.unicorn.tools.VersionUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSession;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSessionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageRoamingManager;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;
import com.lannonix.unicorn.xmpp.interfaces.RyRooyeeRichText;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.FocusChange;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.api.BackgroundExecutor;

/**
 * Screen for a single conversation; besides its own clicks it answers resource selection, emoji
 * grid clicks and backspace, proximity sensor changes and photo-strip selections through the
 * listener interfaces it implements.
 */
@EActivity(R.layout.activity_chat)
@OptionsMenu(R.menu.chat)
public class ChatActivity extends MdBaseActivity implements ResourcesProvider.ResourceListener,
        EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        SensorEventListener, ScrollPhotoFragment.PhotoSelectListener  {
    public static final String TAG = "ChatActivity";
    public static final int REQUEST_CODE_REMIND = 13;
    public static final int REQUEST_CODE_CLOUD = 14;
    public static final int REQUEST_CODE_LOCATION = 15;
    public static final int REQUEST_CODE_CALL = 16;
    public static final int REQUEST_CODE_ALBUM = 10;
    public static final int REQUEST_CODE_CAMERA = 11;
    public static final int REQUEST_CODE_FILE = 12;
    /**
     * Recording cap in milliseconds; updateAmplitude compares the elapsed uptime with it and stops
     * and sends the clip once it is reached, so a clip runs at most about 59 seconds plus one 500
     * ms polling step.
     */
    private static final int MAX_TIME_RECORD = 59000;
    /**
     * Upper bound on DynamicDrawableSpan objects in the input box that clickSend accepts; 21 spans
     * are refused with the emoji tip formatted with 20.
     */
    private static final int EMOJI_COUNT_MAX = 20;
    /**
     * Limit that clickSend applies to each RichText piece on its own, not to the whole message;
     * text split by @ mentions into several pieces is checked piece by piece, so the total can go
     * beyond 500.
     */
    private static final int WORD_COUNT_MAX = 500;
    /**
     * Rows on screen, oldest first: older pages and unread loads are inserted at index 0, while
     * received, sent and locally inserted messages are appended at the end.
     */
    @Bean
    MessageListAdapter adapter;
    @Bean
    AdapterBean adapterBean;
    @Bean
    ExtendButtonAdapter extendButtonAdapter;
    @Bean
    RooyeeAudioPlayer audioPlayer;
    @Bean
    RyConfigBean configBean;
    @Bean
    NotificationCenter notificationCenter;
    @Bean
    CallBean callBean;
    @Bean
    RoleBean roleBean;
    @Bean
    MdRestErrorHandler mdRestErrorHandler;
    /**
     * The error handler whose checkResult decides whether a REST result from sendMessage or
     * handleFeedback counts as success.
     */
    @Bean
    MdRestErrorHandler restErrorHandler;
    @Bean
    JidBean jidBean;
    @Bean
    SystemBean systemBean;
    @App
    ConnectApplication application;
    @ViewById(R.id.chat_unread_layout)
    View viewNoReadMessageTip;
    @ViewById(R.id.chat_unread_tv)
    TextView textNoReadMessage;
    @StringRes(com.branoro.core.R.string.tip_chat_word_too_long)
    String tipChatWordToolong;
    @StringRes(com.branoro.core.R.string.tip_emoji_too_long)
    String tipEmojiToolong;
    @StringRes(com.branoro.core.R.string.chat_setting_person)
    String chat_setting_person;
    @StringRes(R.string.chat_send_photo)
    String sendPhotoText;
    @StringRes(R.string.chat_send_orginal_photo)
    String sendOrginalPhotoText;
    /**
     * Conversation address; it may carry a resource part, which getBareJid strips. An empty value
     * makes afterViews show a toast and finish. onNewIntent can replace it and rebuild the screen.
     */
    @Extra
    String jid;
    /**
     * When true, leaving with Back also starts the main screen built by
     * ConnectIntentBuilder.buildMain.
     */
    @Extra("isFromNotify")
    boolean isFromNotify;
    @ViewById(R.id.layout_record)
    View layoutRecord;
    @ViewById(R.id.image_record)
    ImageView imageRecord;
    @ViewById(R.id.button_input_type)
    ImageView buttonInputType;
    @ViewById(R.id.button_add)
    ImageView buttonAdd;
    @ViewById(R.id.button_send)
    View buttonSend;
    @ViewById(R.id.edit_input_text)
    EmojiconEditText editInputText;
    @ViewById(R.id.text_record)
    TextView textRecord;
    @ViewById(R.id.text_record_audio)
    TextView textRecordAudio;
    @ViewById(R.id.extend_container)
    View extendContainer;
    @ViewById(R.id.extend_layout)
    View extendView;
    @ViewById(R.id.emojicons)
    View emojicons;
    @SystemService
    AudioManager audioManager;
    @SystemService
    Vibrator vibrator;
    @Bean
    ConnectApplicationBean applicationBean;
    @SystemService
    PowerManager powerManager;
    @SystemService
    SensorManager sensorManager;
    @ViewById(com.branoro.core.R.id.pullToRefreshListView)
    PullToRefreshListView pullToRefreshListView;
    @ViewById(R.id.toolbar_bottom)
    View toolbar_bottom;
    @ViewById(R.id.expand_bg)
    FrameLayout expandBackground;
    @ViewById(R.id.expand_scroll)
    HorizontalScrollView expandScroll;
    @ViewById(R.id.select_file)
    View selectFileView;
    @ViewById(R.id.select_phone)
    TextView select_phone;
    @ViewById
    TextView select_disk;
    @ViewById
    TextView select_red_packets;
    @ViewById
    View chat_tips_layout;
    @ViewById
    ImageView chat_tips_head_iv;
    @ViewById(R.id.send_photo_layout)
    LinearLayout sendPhotoLayout;
    @ViewById(R.id.send_photo)
    TextView sendPhoto;
    @ViewById(R.id.send_original_photo)
    TextView sendOriginalPhoto;
    @ViewById(R.id.chat_receive_tv)
    TextView chat_receive_tv;
    /**
     * Inner list of pullToRefreshListView, taken in afterViews; scroll listeners, selection and
     * transcript mode are all set on this view.
     */
    ListView listView;
    /**
     * Tracks @ mention spans inside editInputText; created in afterViews and asked for the current
     * mentions by getCurrentRemindJids.
     */
    private RemindHandler remindHandler;
    /**
     * True whenever the list's scroll state is not idle; refreshMessageList does not auto-scroll
     * while it is set, so an arriving message does not move a list the user is dragging.
     */
    private boolean isScrolling;

    /**
     * Builds all per-conversation state, wires list and composer listeners and starts the first
     * loads; onNewIntent calls it again for a new jid, so every step here has to tolerate running
     * more than once.
     */
    @AfterViews
    void afterViews() {
        // Leaves before anything else is set up, so none of the queries below run with an empty
        // jid.
        if (TextUtils.isEmpty(jid)) {
            applicationBean.showToast(com.branoro.core.R.string.tip_jid_null);
            this.finish();
            return;
        }

        // pageSize is read only when a user jid is configured; otherwise it keeps its earlier
        // value, which is 0 on the first run.
        if (!TextUtils.isEmpty(configuration.getUserJid())) {
            pageSize = configuration.getInt("user_message_page_size");
        }
        this.remindHandler = new RemindHandler(this.editInputText);

        // The proximity sensor is registered in onResume and unregistered in onPause;
        // onSensorChanged uses it to switch audio between earpiece and speaker.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sessionKey = configuration.getString("user_sessionkey");
        //显示的消息类型
        messageTypes = new ArrayList<RyMessage.Type>();
        // Row types that every local page query here filters on (showLastMessage,
        // handleUnreadMessage, handleRemindMessage, refreshRoamingMessageData); a type left out
        // never appears in the list.
        messageTypes.add(RyMessage.Type.message);
        messageTypes.add(RyMessage.Type.groupchat);
        messageTypes.add(RyMessage.Type.file);
        messageTypes.add(RyMessage.Type.notice);
        // jidType decides contact versus group behaviour everywhere below; only a contact uses the
        // chat roaming type, and any other kind, discussion and group chat included, asks roaming
        // for groupchat history.
        jidType = property.getType(getBareJid());
        if(jidType == RyJidProperty.Type.contact) {
            roamingType = RyMessage.RoamingType.chat;
        } else {
            roamingType = RyMessage.RoamingType.groupchat;
        }
        // An empty argument makes setResource keep the current resource if it is still online, or
        // pick the first one the presence manager lists.
        setResource("");
        // Emptied first because showLastMessage reads from offset adapter.getCount(); rows left
        // from an earlier conversation would shift that offset.
        adapter.clearData();
        // Tapping a sender's head in the list adds an @ mention for that jid, but only when the
        // input does not already mention it; the keyboard is then raised 300 ms later unless it is
        // already showing.
        adapter.setChatClickListener(new MessageListAdapter.ChatClickListener() {
            @Override
            public void clickHead(String jid) {
                if(!TextUtils.isEmpty(jid)) {
                    if(!getCurrentRemindJids().contains(jid)) {
                        appendRemind(jid);
                        if(!SystemUtil.isSoftInputShow(ChatActivity.this)) {
                            showSoftView();
                        }
                    }
                }
            }
        });
        xmppBean.clearFiterCount();

        adapter.setJid(getBareJid());
        adapter.setFullJid(getFullJid());
        adapter.setSessionKey(sessionKey);

        pullToRefreshListView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.pull_release));
        pullToRefreshListView.getLoadingLayoutProxy().setRefreshingLabel(getString(R.string.release_ing));
        pullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        listView = pullToRefreshListView.getRefreshableView();
        // An empty BitmapDrawable as selector leaves tapped rows without the default highlight.
        listView.setSelector(new BitmapDrawable());
        listView.setAdapter(adapter);
        // Always-scroll transcript mode during the first load keeps the list pinned to the newest
        // row until updateMessageList switches it off.
        setListViewBottom(true);

        // Pulling down loads the next older page; the unread tip is hidden and unReadCount zeroed
        // first, and loadMore true makes updateMessageList keep the old top row in view instead of
        // jumping to the end.
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                viewNoReadMessageTip.setVisibility(View.GONE);
                unReadCount = 0;
                showLastMessage(true);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SystemUtil.hideSoftInput(activity);
                hideExpand();
            }
        });
        // flag makes the first touch-scroll or fling of a gesture hide the keyboard and panels and
        // drop always-scroll just once; an idle state re-arms it for the next gesture.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            boolean flag = true;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (flag && ((scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING))) {
                    SystemUtil.hideSoftInput(activity);
                    hideExpand();
                    setListViewBottom(false);
                    flag = false;
                } else if (scrollState == SCROLL_STATE_IDLE) {
                    flag = true;
                }
                if (scrollState == SCROLL_STATE_IDLE) {
                    isScrolling = false;
                } else {
                    isScrolling = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Counts down the new-message badge as the user scrolls onto rows that arrived off
                // screen. With 50 rows and receiveCount 3, reaching last visible position 47 drops
                // the count to 2, after which position 48 is the next trigger; the badge hides at
                // 0.
                if(receiveCount >= 0 ) {
                    if(listView.getLastVisiblePosition() == totalItemCount - receiveCount) {
                        if(receiveCount > 0) {
                            receiveCount--;
                        }
                        chat_receive_tv.setText(String.valueOf(receiveCount));
                        chat_receive_tv.setVisibility(receiveCount == 0 ? View.GONE : View.VISIBLE);
                    }
                }
                // Seeing the last row at any time clears the badge at once.
                if(((firstVisibleItem + visibleItemCount) == totalItemCount)) {
                    clearReceive();
                }
            }
        });

        layoutRecord.setVisibility(View.GONE);

        // 更新未读消息条数
        unReadCount = messageManager.getUnread(getBareJid());
        // The tip only appears when more messages are unread than one page holds; 35 unread with a
        // page size of 20 shows it with 35.
        if(unReadCount > configuration.getInt("user_message_page_size")) {
            viewNoReadMessageTip.setVisibility(View.VISIBLE);
            textNoReadMessage.setText(String.format(getString(com.branoro.core.R.string.chat_noread_message_tip), unReadCount));
        }
        // 初始化 最后一条未读消息位置
        lastRemindMessagePosition = messageManager.getFirstUnreadRemindMessagePosition(getBareJid(), connection.getJid());
        // The offset of the first unread message mentioning this user is counted the same way
        // getMessages counts, or -1 when there is none; the mention bar only shows when it falls
        // inside the unread range, for example offset 12 with 30 unread.
        if(lastRemindMessagePosition != -1 && lastRemindMessagePosition < unReadCount) {
            showRemindLayout();
        }

        // 讨论组,群组隐藏文件传输
        if(jidType == RyJidProperty.Type.discuss || jidType == RyJidProperty.Type.groupchat) {
            selectFileView.setVisibility(View.GONE);
        }

        updateTitle();
        // getRoamingMessage and the showLastMessage below both run on the serial "ChatActivity"
        // queue, so the roaming count and cursor are in place before updateMessageList decides
        // whether to fetch more roaming pages.
        getRoamingMessage();
        //获取更多消息
        showLastMessage(false);
        //获取对方状态
        BackgroundExecutor.cancelAll("probePresence", false);
        probePresence(getBareJid());

        // Only discussions and group chats watch for "@": typing it opens the member picker, whose
        // answer comes back through onResultRemind. setFilters replaces the box's whole filter
        // array.
        if(jidType == RyJidProperty.Type.discuss || jidType == RyJidProperty.Type.groupchat) {
            editInputText.setFilters(new InputFilter[]{new AtInputFilter() {
                @Override
                protected void onPressAt() {
                    //转至选择Remind Activity
                    if (jidType == RyJidProperty.Type.groupchat) {
                        ChatActivity.this.startActivityForResult(
                                ConnectIntentBuilder.buildGroupMember(getBareJid(), true),
                                REQUEST_CODE_REMIND);
                    } else if (jidType == RyJidProperty.Type.discuss) {
                        ChatActivity.this.startActivityForResult(
                                ConnectIntentBuilder.buildDiscussionMember(getBareJid(), true),
                                REQUEST_CODE_REMIND);
                    }
                }
            }});
        }
        // Scheduled 10 seconds ahead, so the unread tip shown above disappears by itself unless
        // tapped first.
        hideUnreadLayout();
        // Both fragments are created anew on each run and replace whatever sat in their
        // containers.
        emojiconsFragment = new EmojiconsFragment();
        FragmentUtil.replaceFragment(getSupportFragmentManager(), emojiconsFragment, R.id.emojicons);
        scrollPhotoFragment = ScrollPhotoFragment_.builder().build();
        FragmentUtil.replaceFragment(getSupportFragmentManager(), scrollPhotoFragment, R.id.scroll_image_frame);
        // The kind of account behind the jid picks which extend-panel entries show: employee
        // accounts get the cloud disk always and red packets or phone by role, while supplier,
        // third-party and any other kind get none of the three.
        switch (jidBean.getType(jid)) {
            case CONNECT_JID://员工
                select_red_packets.setVisibility(roleBean.hasLuckyMoneyRole() ? View.VISIBLE : View.GONE);
                select_disk.setVisibility(View.VISIBLE);
                if (roleBean.hasQuanshiRole()) {//角色控制 是否显示电话
                    if (jidType == RyJidProperty.Type.discuss || jidType == RyJidProperty.Type.groupchat) {
                        select_phone.setVisibility(View.VISIBLE);
                    } else {
                        select_phone.setVisibility(View.VISIBLE);
                    }
                } else {
                    select_phone.setVisibility(View.GONE);
                }
                break;
            case CONNECT_SUPPLIER_JID://供应商
            case OUT_JID://第三方
                select_red_packets.setVisibility(View.GONE);
                select_disk.setVisibility(View.GONE);
                select_phone.setVisibility(View.GONE);
                break;
            default:
                select_red_packets.setVisibility(View.GONE);
                select_disk.setVisibility(View.GONE);
                select_phone.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Posts to the UI thread 300 ms after the call, then shows the keyboard for the input box.
     */
    @UiThread(delay = 300)
    void showSoftView() {
        SystemUtil.showSoftInput(this, editInputText);
    }

    /**
     * Cancels any recording in progress, so a clip interrupted by leaving the screen is dropped
     * rather than sent.
     */
    @Override
    protected void onStop() {
        stopRecord(true);
        super.onStop();
    }

    /**
     * Handles a relaunch of this screen: a jid extra switches conversation by rerunning
     * afterViews, and an "index" extra also forwards the row at that adapter position into the new
     * conversation. The row is read before afterViews because afterViews clears the adapter. A
     * negative index makes the whole intent do nothing, jid switch included.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent.hasExtra("jid")) {
            if (intent.hasExtra("index")) {
                String indexStr = intent.getStringExtra("index");
                int index = Integer.valueOf(indexStr);
                if (index >= 0) {
                    RyMessage message = adapter.getItem(index);
                    jid = intent.getStringExtra("jid");
                    afterViews();
                    // A message without rich objects is forwarded as one plain text of its body.
                    Collection<RyChat.RichObject> richObjects = adapter.createRyRichObjectFromMessage(message);
                    if (richObjects.size() == 0) {
                        richObjects.add(new RyChat.RichText(message.getBody()));
                    }
                    // A forwarded copy of a message that carried a read-confirm id goes out
                    // without extras, so it does not reuse the old confirm id; other messages keep
                    // their extras.
                    if (message.getExtra() != null && message.getExtra().containsKey("midea_groupchat_confirm")) {
                        chat(richObjects, null);
                    } else {
                        chat(richObjects, message.getExtra());
                    }
                }
            } else {
                jid = intent.getStringExtra("jid");
                afterViews();
            }
        }
    }

    /**
     * Contacts get the message at the full jid, resource included, together with the extras; every
     * other kind goes to the bare jid as a group message. An XMPP failure is only logged.
     */
    @Background
    void chat(final Collection<RyChat.RichObject> richObjects, final Map<String, String> extra) {
        try {
            if (jidType == RyJidProperty.Type.contact) {
                chat.chat(getFullJid(), richObjects, false, extra);
            } else {
                chat.groupChat(getBareJid(), richObjects, extra);
            }
        } catch (RyXMPPException e) {
            RyLog.e(e.getMessage());
        }
    }

    /**
     * 未读消息提示备份-隐藏
     */
    @UiThread(delay = 10 * 1000)
    void hideUnreadLayout() {
        // Runs 10 seconds after the call and hides the tip only if it is still on screen.
        if(viewNoReadMessageTip.isShown()) {
            viewNoReadMessageTip.setVisibility(View.GONE);
        }
    }

    /**
     * 显示 xxx@你
     */
    @UiThread
    void showRemindLayout() {
        // Loads the single message at lastRemindMessagePosition to show its sender's head in the
        // mention bar; the bar shows even when that lookup finds nothing.
        List<RyMessage> messageList = messageManager.getMessages(getBareJid(), lastRemindMessagePosition, 1);
        if(messageList.size() == 1) {
            applicationBean.loadHeadImage(chat_tips_head_iv, messageList.get(0).getResource(), true);
        }
        chat_tips_layout.setVisibility(View.VISIBLE);
    }

    /**
     * 获取输入框内RichRemind的Jid
     */
    ArrayList<String> getCurrentRemindJids() {
        // Collects the jids of all mention spans in the input; callers use it to keep each person
        // mentioned at most once.
        ArrayList<String> jids = new ArrayList<String>();
        for (RemindHandler.RemindDynamicDrawableSpan remindDynamicDrawableSpan: remindHandler.getReminds()) {
            jids.add(remindDynamicDrawableSpan.getJid());
        }
        return jids;
    }

    /**
     * 转至群成员-选择的@对象返回
     */
    @OnActivityResult(REQUEST_CODE_REMIND)
    void onResultRemind(int resultCode, Intent data) {
        // The picker was opened by typing "@", so the character just before the cursor, that "@",
        // is removed before the chosen member is inserted as a mention span. With the cursor at 0
        // nothing is removed, and the removal happens even when the answer is empty or the member
        // is already mentioned.
        if (resultCode == RESULT_OK) {
            int curIndex = editInputText.getSelectionStart();
            if(curIndex >= 1) {
                editInputText.getText().replace(curIndex - 1, curIndex, "");
            }
            String result = data.getStringExtra("jid");
            if(!TextUtils.isEmpty(result) && !getCurrentRemindJids().contains(result)) {
                appendRemind(result);
            }
        }
    }

    /**
     * Inserts "@" plus the member's nickname as a span tied to the jid; getInputBody later turns
     * that span into a RichRemind.
     */
    private void appendRemind(String jid) {
        String nickName = property.getNickName(jid);
        remindHandler.insert("@" + nickName, jid);
    }

    private Collection<RyMessage.Type> messageTypes;
    private RyJidProperty.Type jidType;
    private RyMessage.RoamingType roamingType;
    /**
     * Tells whether the group or discussion session is usable right now. A missing one gives
     * false; an offline one triggers a login attempt and still gives false for this call, so only
     * a later call can see it online. Contacts and other kinds give true. The callers shown only
     * log a false result and carry on.
     */
    boolean couldChat() {
        if (jidType == RyJidProperty.Type.groupchat) {
            RyGroupChat groupChat = groupChatManager.getGroupChat(getBareJid());
            if(groupChat == null) return false;
            if(!groupChat.isOnline()) {
                try {
                    groupChat.login(true);
                } catch (RyXMPPException e) {
                    e.printStackTrace();
                }
                return false;
            }
        } else if(jidType == RyJidProperty.Type.discuss) {
            RyDiscussion discussion = discussionManager.getDiscussion(getBareJid());
            if(discussion == null) return false;
            if(!discussion.isOnline()) {
                try {
                    discussion.login();
                } catch (RyXMPPException e) {
                    e.printStackTrace();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Grows across the several rounds of one load in updateMessageList and goes back to 0 only
     * after the list has been positioned.
     */
    private int lastRealPage = 0; //最后一次取到的Message DB的真实数量 (丢弃本地没有的消息)
    private int lastRemindMessagePosition = 0;
    /**
     * Rows per local page query; isListViewBottom also uses it as its distance threshold.
     */
    private int pageSize;
    /**
     * Unread messages not yet brought into the list; showLastMessage lowers it by each page's
     * size, while unread and remind loads set it to 0.
     */
    private int unReadCount;

    /**
     * ALWAYS_SCROLL keeps the newest row in view on every data change; NORMAL only follows new
     * rows when the last one is already visible. Loads and panel buttons turn it on, scrolling and
     * positioning turn it off.
     */
    void setListViewBottom(boolean scroll) {
        listView.setTranscriptMode(scroll ? ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL : ListView.TRANSCRIPT_MODE_NORMAL);
    }

    /**
     * 更新对方状态
     */
    @Background(id = "probePresence", delay = 15000)
    void probePresence(String jid) {
        // Every 15 seconds, while the contact's roster entry is missing or not subscribed, sends a
        // presence probe and schedules itself again under the same id, so it repeats until
        // subscription or until cancelAll in afterViews or onDestroy stops it. Group chats,
        // discussions and customer service are never probed, and a failing probe is logged while
        // the loop goes on.
        if (!TextUtils.isEmpty(jid)) {
            if (contactManager.getEntry(jid) == null || !contactManager.getEntry(jid).isSubscription()) {
                if (jidType != RyJidProperty.Type.groupchat && jidType != RyJidProperty.Type.discuss && jidType != RyJidProperty.Type.customerService) {
                    try {
                        presenceManager.probePresence(jid);
                    } catch (Exception e) {
                        FxLog.e(e.getMessage());
                    }
                    probePresence(jid);
                }
            }
        }
    }

    private EmojiconsFragment emojiconsFragment;
    private ScrollPhotoFragment scrollPhotoFragment;
    /**
     * Emoji grid callback; writes the picked emoji into the input box.
     */
    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(editInputText, emojicon);
    }

    /**
     * Backspace key of the emoji grid, applied to the input box by the emoji library.
     */
    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(editInputText);
    }

    /**
     * 当前jid无resource
     */
    String getBareJid() {
        // Bare form of jid, used for store queries, group sends and event matching.
        return XMPPUtils.parseBareAddress(jid);
    }

    /**
     * 当前jid包含resource
     * 方便获取presence状态
     */
    String getFullJid() {
        // Adds "/" and the current resource when one is known, so resource "pc" gives the bare jid
        // plus "/pc"; with an empty resource it equals the bare jid.
        return TextUtils.isEmpty(getResource()) ? getBareJid() : getBareJid() + "/" + getResource();
    }
    private String resource;

    /**
     * Called by ResourcesProvider when a specific resource of the contact is chosen.
     */
    @Override
    public void onResourceSelect(String resource) {
        setResource(resource);
    }

    /**
     * A non-empty argument is always taken. An empty one keeps the current resource if the
     * presence manager still lists it, otherwise takes the first listed one, or "" when none is
     * online.
     */
    void setResource(String resource) {
        if(!TextUtils.isEmpty(resource)) {
            this.resource = resource;
        } else if(TextUtils.isEmpty(resource)) {
            Collection<String> resources = presenceManager.getResources(getBareJid());
            if (!resources.contains(this.resource)) {
                if (resources.size() > 0) {
                    this.resource = resources.iterator().next();
                } else {
                    this.resource = "";
                }
            }
        }
    }

    String getResource() {
        return resource;
    }
    private Sensor sensor;
    /**
     * Loaded from configuration in afterViews and passed to the adapter and to every REST call
     * made here.
     */
    private String sessionKey;

    /**
     * Marks this conversation as the one in front for the notification center and clears its
     * unread notification count before the sensor is registered.
     */
    @Override
    protected void onResume() {
        notificationCenter.setUnreadNotification(0);
        notificationCenter.setTokenJid(getBareJid());
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        super.onResume();
    }

    /**
     * Undoes onResume: the notification token is cleared, playback stops, any recording is
     * cancelled without sending, and the sensor listener is removed.
     */
    @Override
    protected void onPause() {
        notificationCenter.setTokenJid("");
        audioPlayer.stop();
        stopRecord(true);
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    /**
     * Stops the presence probe loop and drops the rows held by the adapter.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BackgroundExecutor.cancelAll("probePresence", false);
        adapter.clearData();
    }

    /**
     * 监听Back键，从通知进入时返回首页
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys adjust the music stream with on-screen UI and a sound and are consumed. Back
        // first closes an open emoji or extend panel and stops there; otherwise it starts the main
        // screen when opened from a notification and then falls through to default, since the back
        // case has no break.
        boolean value = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                break;
            case KeyEvent.KEYCODE_BACK:
                if(isExpand()) {
                    hideExpand();
                    return true;
                }
                if(isFromNotify) {
                    startActivity(ConnectIntentBuilder.buildMain(null));
                }
            default:
                value = super.onKeyDown(keyCode, event);
                break;
        }
        return value;
    }

    /**
     * Runs again each time updateTitle calls invalidateOptionsMenu. The transfer item shows only
     * while this jid has live file sessions; discussions and group chats lose the phone item and
     * get the group settings icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem actionTransfer = menu.findItem(R.id.action_transfer);
        if(fileSessionManager.getLiveCount(getBareJid()) > 0) {
            actionTransfer.setVisible(true);
        } else {
            actionTransfer.setVisible(false);
        }

        MenuItem actionSetting = menu.findItem(R.id.action_setting);
        MenuItem actionTel = menu.findItem(R.id.action_tel);
        if (jidType == RyJidProperty.Type.discuss || jidType == RyJidProperty.Type.groupchat) {
            actionTel.setVisible(false);
            actionSetting.setIcon(R.drawable.mc_ic_chat_group);
        } else {
            actionTel.setVisible(true);
            actionSetting.setIcon(R.drawable.mc_ic_chat_person);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens chat settings for contacts, discussions and group chats even when couldChat says no,
     * which is only logged and may start a login; other kinds do nothing.
     */
    @OptionsItem(R.id.action_setting)
    void clickSetting() {
        switch (jidType) {
            case contact:
            case discuss:
            case groupchat:
                if (!couldChat()) {
                    FxLog.d(getString(com.branoro.core.R.string.tip_group_not_login) + " jid=" + getBareJid());
                }
                ChatSettingActivity_.intent(this).jid(getBareJid()).start();
                break;
            default:
                break;
        }
    }

    @OptionsItem(R.id.action_tel)
    void clickTel() {
        clickButtonPhone();
    }

    @OptionsItem(R.id.action_transfer)
    void clickTransfer() {
        FileTransferActivity_.intent(this).jid(getBareJid()).start();
    }

    /**
     * @param loadMore 是否加载更多
     */
    @Background(serial = "ChatActivity")
    void showLastMessage(final boolean loadMore) {
        // Starts empty, so a failed query hands updateMessageList no rows rather than null.
        Collection<RyMessage> lists = new ArrayList<RyMessage>();
        try {
            // Reads the next older local page from offset adapter.getCount(), sends a read confirm
            // for each unread row that asks for one, marks the conversation read and lowers
            // unReadCount. The finally block always hands the result on, so the refresh spinner
            // ends even when the query fails. It runs on the serial queue, after any roaming
            // request queued before it.
            lists = messageManager.getMessages(getBareJid(), messageTypes, adapter.getCount(), pageSize);
            for(RyMessage message: lists) {
                if(!message.isRead()) {
                    updateMessageState(message);
                }
            }
            messageManager.read(getBareJid(), messageTypes, true);
            // Lowers the count only when the page fits: 25 unread and 20 rows leave 5, while 5
            // unread and 20 rows leave the 5 untouched.
            if(unReadCount >= lists.size() ) {
                unReadCount -= lists.size();
            }
        } catch(Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            updateMessageList(lists, loadMore);
        }
    }

    /**
     * Total messages the server holds for this conversation, as reported by getRoamingMessage;
     * while it is 0 updateMessageList never fetches roaming pages.
     */
    private int roamingCount;
    /**
     * Messages asked for in each roaming page request.
     */
    private int roamingMessageMax = 100;
    /**
     * Id of the last message of the last fetched roaming page, used as the cursor for the next
     * request.
     */
    private String roamingMID;
    /**
     * -1 until getRoamingMessage finds messages, then 0 after the first page;
     * getNextRoamingMessage adds one per page fetched.
     */
    private int roamingPageIndex = -1;
    /**
     * Number of roaming pages, the count divided by 100 and rounded up.
     */
    private int countRoamingPage = 0;
    /**
     * Delayed roaming refreshes still pending; see delayRefreshRoamingMessage.
     */
    private int roamingDelayCount = 0;
    /**
     * New messages that arrived while the list was not at the bottom, shown in chat_receive_tv.
     */
    private int receiveCount = 0;
    // Set when a roaming page request fails, so the load in progress ends instead of asking again.
    private boolean roamingFailed;
    /**
     * Time of the last message accepted by sendText, for its 500 ms rate check.
     */
    long lastChatTime = 0L;
    /**
     * Time stamp the title touch listener compares against.
     */
    private long firstTime = 0L;

    /**
     * Moves the cursor and the page index only when a result comes back, so a failed request
     * leaves both unchanged and marks roamingFailed.
     */
    @Background(serial = "ChatActivity")
    void getNextRoamingMessage(String nextPageMessageId) {
        try {
            // Asks for up to 100 messages older than the cursor; a null result changes nothing
            // here, not even roamingFailed.
            RyMessageRoamingManager.RoamingResult roamingResult = messageRoamingManager.getMessage(getBareJid(), nextPageMessageId,
                    roamingMessageMax, roamingType);
            if(roamingResult != null) {
                roamingMID = roamingResult.getLastMessageId();
                roamingPageIndex++;
            }
        } catch (RyXMPPException e) {
            RyLog.e(e.getMessage());
            roamingFailed = true;
        }
    }

    /**
     * Runs at once when already on the UI thread (REUSE), otherwise posts there. Each row is
     * inserted at index 0 in iteration order, so the last row of lists ends up at the top and the
     * list reads oldest first when lists comes newest first.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void updateMessageList(Collection<RyMessage> lists, final boolean loadMore) {
        int count = lists.size();
        for(RyMessage item : lists) {
            adapter.addData(0, item);
            FxLog.d(TAG, "message lists id=" + item.getId() + " jid=" + item.getJid() + " boby" + item.getBody());
        }
        adapter.notifyDataSetChanged();
        lastRealPage += count;
        // Keeps loading until a full page has arrived, the roaming pages run out or a roaming
        // request fails (the next load asks again). With pageSize 20 and only 8 local rows, one
        // roaming page is fetched and local rows are read again from offset 8. lastRealPage keeps
        // growing across these rounds and is reset only when positioning happens below.
        if(lastRealPage < pageSize && roamingCount > 0 &&
                roamingPageIndex < countRoamingPage &&
                !TextUtils.isEmpty(roamingMID) && !roamingFailed) {
            // Both calls are queued on the serial queue in this order, so the roaming page lands
            // before the local store is read again.
            getNextRoamingMessage(roamingMID);
            showLastMessage(loadMore);
        } else {
            // Cleared so the next pull-down can try roaming again.
            roamingFailed = false;
            pullToRefreshListView.onRefreshComplete(false);
            // 500 ms later always-scroll is dropped and the list positioned: the first load
            // selects the last row, a load-more selects lastRealPage + 1, just past the rows
            // added, so 20 added rows select position 21 and the previous top stays near the top
            // of the screen.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setListViewBottom(false);
                    int pos = !loadMore ? adapter.getCount() - 1 : lastRealPage + 1;
                    setListViewSelection(pos);
                    lastRealPage = 0;
                }
            }, 500);
        }
    }

    /**
     * Posted to the list so it runs after pending layout. getChildAt takes an index among visible
     * children, not an adapter position, so focus lands on a row only when pos also indexes a
     * visible child.
     */
    private void setListViewSelection(final int pos) {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(pos);
                View v = listView.getChildAt(pos);
                if(v != null) {
                    v.requestFocus();
                }
            }
        });
    }

    /**
     * Shows the peer's nickname, redraws the options menu and sets a new title touch listener on
     * each call.
     */
    void updateTitle() {
        getCustomActionBar().setTitle(property.getNickName(getBareJid()));
        getCustomActionBar().showBottomLine(true);
        getCustomActionBar().invalidateOptionsMenu();
        getCustomActionBar().getTitleView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch within 2000 ms of firstTime moves firstTime to this touch, consumes the
                // event and jumps the list to row 0; any other touch is not consumed and leaves
                // firstTime as it was.
                boolean isBottom = false;
                long secondTime = System.currentTimeMillis();
                if (secondTime - firstTime <= 2000) {//判断是否双击
                    firstTime = secondTime;
                    isBottom = true;
                    setListViewSelection(0);
                }
                return isBottom;
            }
        });
    }

    /**
     * Sends with the 500 ms rate check on.
     */
    void sendText(Collection<RyChat.RichObject> richObjects) {
        sendText(richObjects, true);
    }

    /**
     * @param rate 是否检测500毫秒频率
     */
    @Background
    void sendText(Collection<RyChat.RichObject> richObjects, boolean rate) {
        // Offline shows a toast and sends nothing; couldChat is only logged. With rate on, a send
        // within 500 ms of the last accepted one is refused with a toast: sends at 1000 and 1300
        // ms leave lastChatTime at 1000 and drop the second. Contacts get the message at the bare
        // jid.
        if(!connection.isConnected()) {
            applicationBean.showToast(getString(com.branoro.core.R.string.chat_activity_offline_tip));
        } else {
            if (!couldChat()) {
                FxLog.d(getString(com.branoro.core.R.string.tip_group_not_login) + " jid=" + getBareJid());
            }
            long currentTime = System.currentTimeMillis();
            if (rate && (currentTime - lastChatTime) < 500) {
                applicationBean.showToast(com.branoro.core.R.string.tip_chat_too_fast);
            } else {
                lastChatTime = currentTime;
                String messageId = null;
                // For discussions and group chats the mentions are first registered over REST; a
                // non-empty id goes out as an extra so each mentioned receiver can confirm it
                // through handleFeedback.
                if(isGroupChat() || isDiscussChar()) {
                    messageId = sendMessage(richObjects);
                }
                try {
                    if (jidType == RyJidProperty.Type.contact) {
                        chat.chat(getBareJid(), richObjects);
                    } else {
                        if(TextUtils.isEmpty(messageId)) {
                            chat.groupChat(getBareJid(), richObjects);
                        } else {
                            Map<String, String> extras = new HashMap<String, String>();
                            extras.put("midea_groupchat_confirm", messageId);
                            chat.groupChat(getBareJid(), richObjects, extras);
                        }
                    }
                } catch (Exception e) {
                    // Send failures are logged only; the user sees no toast.
                    e.printStackTrace();
                    FxLog.e(e.getMessage());
                }
            }
        }
    }

    /**
     * 把@消息发到服务端，服务端回执
     */
    String sendMessage(Collection<RyChat.RichObject> richObjects) {
        // Blocking REST call, run off the main thread inside sendText. Returns "" when there are
        // no objects, no mentions, or the result fails checkResult or has no content; otherwise
        // the server's id. Each mention adds one ListConfirm with the mentioned user's name and
        // state 0, and the packet gets a random string.
        if(richObjects.isEmpty()) {
            return "";
        } else {
            AddMessageRequest request = new AddMessageRequest();
            request.setPacket(AlgorithmUtils.randomString());
            request.setJid(getBareJid());
            request.setFrom(XMPPUtils.parseName(connection.getJid()));
            List<ListConfirm> listConfirms = new ArrayList<>();
            for (RyChat.RichObject richObject:richObjects) {
                if(richObject instanceof RyChat.RichRemind) {
                    ListConfirm addMessageRequestListConfirm = new ListConfirm(
                            XMPPUtils.parseName(((RyChat.RichRemind) richObject).getJid()),0);
                    listConfirms.add(addMessageRequestListConfirm);
                }
            }
            if(listConfirms.isEmpty()) {
                return "";
            } else {
                request.setListConfirm(listConfirms);
                AddMessageResult result = application.getGroupRestClient().sendMessage(sessionKey, request);
                return restErrorHandler.checkResult(result) && result.getContent() != null ? result.getContent().getId() : "";
            }
        }
    }

    private boolean isGroupChat() {
        return jidType == RyJidProperty.Type.groupchat;
    }

    private boolean isDiscussChar() {
        return jidType == RyJidProperty.Type.discuss;
    }

    void refreshMessageList() {
        refreshMessageList(true, false);
    }

    /**
     * @param bottom 是否强制滚动到底部
     */
    void refreshMessageList(boolean bottom) {
        refreshMessageList(bottom, false);
    }

    /**
     * @param bottom 是否强制滚动到底部
     * @param added  是否新增项
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshMessageList(final boolean bottom, final boolean added) {
        // added counts one more new message for the badge. The list scrolls only when forced or
        // near the bottom and not being dragged: a new message scrolls smoothly to the end,
        // leaving the badge to onScroll, while other changes jump to the last row and clear the
        // badge. When it does not scroll, a new message shows the badge with the updated count.
        adapter.notifyDataSetChanged();
        if(added) {
            receiveCount++;
        }
        if ((bottom || isListViewBottom()) && !isScrolling) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if(added) {
                        listView.smoothScrollToPosition(adapter.getCount());
                    } else {
                        listView.setSelection(adapter.getCount() - 1);
                        clearReceive();
                    }
                }
            });
        } else {
            if(added) {
                showReceive();
            }
        }
    }

    /**
     * Zeroes the new-message count and hides its badge.
     */
    void clearReceive() {
        receiveCount = 0;
        chat_receive_tv.setText(String.valueOf(receiveCount));
        chat_receive_tv.setVisibility(View.GONE);
    }

    /**
     * Shows the badge with the current new-message count.
     */
    void showReceive() {
        chat_receive_tv.setText(String.valueOf(receiveCount));
        chat_receive_tv.setVisibility(View.VISIBLE);
    }

    /**
     * 最后一条显示消息是否可见
     */
    public boolean isListViewBottom() {
        // Treats the list as at the bottom when no more than pageSize - 5 rows lie between the
        // first visible row and the last one. With pageSize 20 and 100 rows, first visible 86
        // gives 13 and counts as bottom; first visible 80 gives 19 and does not.
        boolean hasGetBottom = false;
        if (listView.getCount() - 1 - listView.getFirstVisiblePosition() <= pageSize - 5) {
            hasGetBottom = true;
        }
        return hasGetBottom;
    }

    /**
     * Tapping the unread tip hides it and loads every remaining unread message.
     */
    @Click(R.id.chat_unread_layout)
    void readAllUnreadMessage() {
        viewNoReadMessageTip.setVisibility(View.GONE);
        handleUnreadMessage();
    }

    /**
     * Tapping the mention bar hides it and brings the mentioning message into view.
     */
    @Click(R.id.chat_tips_layout)
    void clickRemind() {
        chat_tips_layout.setVisibility(View.GONE);
        handleRemindMessage();
    }

    /**
     * Cancel in the photo strip clears the selection before closing the panels.
     */
    @Click(R.id.expand_cancel)
    void clickExpandCancel() {
        scrollPhotoFragment.clearSelected();
        hideExpand();
    }

    @Click(R.id.expand_bg)
    void clickExpandBg() {
        hideExpand();
    }

    /**
     * Loads unReadCount more rows older than those shown, marks the conversation read and zeroes
     * unReadCount; a failure passes null on, which keeps the list and skips positioning. These
     * rows are not run through updateMessageState.
     */
    @Background
    void handleUnreadMessage() {
        Collection<RyMessage> messages = null;
        try {
            messages = messageManager.getMessages(getBareJid(), messageTypes, adapter.getCount(), unReadCount);
            messageManager.read(this.getBareJid(), true);
            unReadCount = 0;
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshUnreadMessage(messages);
        }
    }

    /**
     * When the mention offset is below one page, the message is taken as already shown and
     * selected at adapter.getCount() minus the offset, so 20 rows and offset 5 select row 15.
     * Otherwise enough older rows are loaded to include it: offset 45 with 20 rows loads 26, and
     * the top row, selected afterwards, is the mentioning message.
     */
    @Background
    void handleRemindMessage() {
        if(lastRemindMessagePosition < pageSize) {
            setSelection(adapter.getCount() - lastRemindMessagePosition);
        } else {
            Collection<RyMessage> messages = null;
            int len = lastRemindMessagePosition - adapter.getCount() + 1;
            try {
                messages = messageManager.getMessages(getBareJid(), messageTypes, adapter.getCount(), len);
                messageManager.read(this.getBareJid(), true);
                unReadCount = 0;
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            } finally {
                refreshUnreadMessage(messages);
            }
        }
    }

    /**
     * Prepends loaded rows the same way updateMessageList does, ends the pull spinner, and selects
     * row 0, the oldest loaded, only when rows came back.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshUnreadMessage(Collection<RyMessage> messages) {
        if(messages != null) {
            for(RyMessage message : messages) {
                adapter.addData(0, message);
            }
        }
        adapter.notifyDataSetChanged();
        pullToRefreshListView.onRefreshComplete(false);
        if(messages != null) {
            setSelection(0);
        }
    }

    /**
     * Always-scroll would keep moving to the last row, so it is turned off before the selection
     * applied 500 ms later.
     */
    @UiThread
    void setSelection(final int selection) {
        setListViewBottom(false);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(selection);
            }
        }, 500);
    }

    /** 切换输入状态为 文字/语音 */
    private void switchInputType(boolean audio) {
        // Audio mode hides the input box and send button, shows the hold-to-talk bar and hides
        // keyboard and panels. Text mode only swaps the input box back and the icon; the send and
        // add buttons then follow the text listeners.
        buttonInputType.setSelected(audio);
        if(audio) {
            editInputText.setVisibility(View.GONE);
            textRecordAudio.setVisibility(View.VISIBLE);
            buttonInputType.setImageResource(R.drawable.ic_menu_button_keyboard);
            buttonInputType.setContentDescription(getString(R.string.keyboard));
            buttonAdd.setImageResource(R.drawable.ic_menu_button_more);
            buttonAdd.setContentDescription(getString(R.string.add));
            buttonSend.setVisibility(View.GONE);
            buttonAdd.setVisibility(View.VISIBLE);
            SystemUtil.hideSoftInput(activity);
            hideExpand();
        } else {
            editInputText.setVisibility(View.VISIBLE);
            textRecordAudio.setVisibility(View.GONE);
            buttonInputType.setImageResource(R.drawable.ic_menu_button_mic);
            buttonInputType.setContentDescription(getString(R.string.voice));
        }
    }

    /**
     * Checks in order: connection, emoji span count, then each text piece against 500 characters;
     * the first failure shows its toast and keeps the text. getInputBody runs twice, once to check
     * and once to send.
     */
    @Click(R.id.button_send)
    void clickSend() {
        if(!connection.isConnected()) {
            applicationBean.showToast(getString(com.branoro.core.R.string.chat_activity_offline_tip));
        } else {
            Editable editable = editInputText.getText();
            DynamicDrawableSpan[] emojiSpan = editable.getSpans(0, editable.length(), DynamicDrawableSpan.class);
            if(emojiSpan.length > EMOJI_COUNT_MAX) {
                applicationBean.showToast(String.format(tipEmojiToolong, EMOJI_COUNT_MAX));
                return;
            }
            for (RyChat.RichObject object: getInputBody()) {
                if(object instanceof RyChat.RichText) {
                    RyChat.RichText richText = (RyChat.RichText) object;
                    if(richText.getText().length() > WORD_COUNT_MAX) {
                        applicationBean.showToast(String.format(tipChatWordToolong, WORD_COUNT_MAX));
                        return;
                    }
                }
            }
            sendText(getInputBody());
            editInputText.setText("");

        }

    }

    Collection<RyChat.RichObject> getInputBody() {
        final Editable editable = editInputText.getText();
        List<RyChat.RichObject> richObjects = new ArrayList<RyChat.RichObject>();

        if(editable != null) {
            RemindHandler.RemindDynamicDrawableSpan[] spans = editable.getSpans(0, editable.length(), RemindHandler.RemindDynamicDrawableSpan.class);
            if(spans.length == 0) {
                richObjects.add(new RyChat.RichText(editable.toString()));
            } else {
                int index = 0;
                for (RemindHandler.RemindDynamicDrawableSpan span: spans) {
                    int start = editable.getSpanStart(span);
                    int end = editable.getSpanEnd(span);
                    richObjects.add(new RyChat.RichText(editable.subSequence(index, start).toString()));
                    richObjects.add(new RyChat.RichRemind(span.getNickname(), span.getJid()));
                    index = end;
                }
                richObjects.add(new RyChat.RichText(editable.subSequence(index, editable.length()).toString()));
            }
        } else {
            richObjects.add(new RyChat.RichText(""));
        }

        return richObjects;
    }

    /**
     * Reports a read confirm only for a message that carries a confirm id and mentions the
     * logged-in user, once per message, then stops. It makes a blocking REST call through
     * handleFeedback, and every caller shown runs it on a background thread.
     */
    void updateMessageState(RyMessage message) {
        if (message != null) {
            Map<String, String> extras = message.getExtra();
            String user = connection.getJid();
            if(extras != null && extras.containsKey("midea_groupchat_confirm")) {
                for (RyRooyeeRichText.RyRichElement element : message.getRichText().getElements()) {
                    if(element instanceof RyRooyeeRichText.RyRichRemind && XMPPUtils.sameJid(user, ((RyRooyeeRichText.RyRichRemind)element).getJid(), false)) {
                        String msgId = extras.get("midea_groupchat_confirm");
                        handleFeedback(user, msgId);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reports state 1 for the logged-in user's name against msgId, where sendMessage registers
     * mentions with state 0; only success is logged.
     */
    void handleFeedback(String jid, String msgId) {
        ChangeFeedbackRequest request = new ChangeFeedbackRequest();
        request.setId(msgId);
        List<ListConfirm> listConfirms = new ArrayList<>();
        listConfirms.add(new ListConfirm(XMPPUtils.parseName(jid), 1));
        request.setListConfirm(listConfirms);
        BaseResult result = application.getGroupRestClient().changeFeedback(sessionKey, request);
        if(restErrorHandler.checkResult(result)) {
            FxLog.d("设置消息已读成功 id=" + msgId);
        }
    }

    /**
     * Shows send when there is text and add otherwise; gaining focus also closes the panels.
     */
    @FocusChange(R.id.edit_input_text)
    void focusChangedOnEditText(View v, boolean focused) {
        if(!TextUtils.isEmpty(editInputText.getText())) {
            buttonAdd.setVisibility(View.GONE);
            buttonSend.setVisibility(View.VISIBLE);
        } else {
            buttonAdd.setVisibility(View.VISIBLE);
            buttonSend.setVisibility(View.GONE);
        }
        if(focused) {
            hideExpand();
        }
    }

    /**
     * Same send/add switch on every text change, so the right button shows while typing.
     */
    @AfterTextChange(R.id.edit_input_text)
    void textChangeInputText(Editable editable, TextView hello) {
        if(!TextUtils.isEmpty(editInputText.getText())) {
            buttonAdd.setVisibility(View.GONE);
            buttonSend.setVisibility(View.VISIBLE);
        } else {
            buttonAdd.setVisibility(View.VISIBLE);
            buttonSend.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the bottom area to rest: every panel and the photo send bar hidden, the photo strip
     * visible again and the add button back to its "more" icon.
     */
    private void hideExpand() {
        expandBackground.setVisibility(View.GONE);
        extendView.setVisibility(View.GONE);
        emojicons.setVisibility(View.GONE);
        sendPhotoLayout.setVisibility(View.GONE);
        expandScroll.setVisibility(View.VISIBLE);
        buttonAdd.setImageResource(R.drawable.ic_menu_button_more);
        buttonAdd.setContentDescription(getString(R.string.add));
    }

    /**
     * Only the extend and emoji panels count as open; Back uses this to decide whether to close
     * them instead of leaving.
     */
    private boolean isExpand() {
        return  extendView.getVisibility() == View.VISIBLE || emojicons.getVisibility() == View.VISIBLE ;
    }

    /**
     * Runs on the UI thread 200 ms after the call; shows the emoji panel and hides the extend
     * panel.
     */
    @UiThread(delay = 200)
    void showEmojiView() {
        emojicons.setVisibility(View.VISIBLE);
        extendView.setVisibility(View.GONE);
    }

    /**
     * Runs on the UI thread 200 ms after the call; shows the extend panel with its background and
     * hides the emoji panel.
     */
    @UiThread(delay = 200)
    void showExtendView() {
        expandBackground.setVisibility(View.VISIBLE);
        extendView.setVisibility(View.VISIBLE);
        emojicons.setVisibility(View.GONE);
    }

    /**
     * 点击输入框.
     */
    @Click(R.id.edit_input_text)
    void clickInputEditText() {
        // Tapping the input box closes the panels and pins the list to its newest row.
        setListViewBottom(true);
        hideExpand();
    }

    /**
     * Toggles the emoji panel: closing it brings the keyboard back, opening it switches to text
     * mode and hides the keyboard.
     */
    @Click(R.id.button_face)
    void clickButtonFace() {
        setListViewBottom(true);
        if(emojicons.getVisibility() == View.VISIBLE) {
            hideExpand();
            SystemUtil.toggleSoftInput(this);
        } else {
            switchInputType(false);
            showEmojiView();
            SystemUtil.hideSoftInput(this);
        }
        buttonAdd.setImageResource(R.drawable.ic_menu_button_more);
        buttonAdd.setContentDescription(getString(R.string.add));
    }

    /**
     * Toggles the extend panel; opening it puts the keyboard icon on the add button and switches
     * to text mode.
     */
    @Click(R.id.button_add)
    void clickButtonAdd() {
        setListViewBottom(true);
        SystemUtil.hideSoftInput(activity);
        if(extendView.getVisibility() == View.VISIBLE) {
            hideExpand();
        } else {
            buttonAdd.setImageResource(R.drawable.ic_menu_button_keyboard);
            buttonAdd.setContentDescription(getString(R.string.hide));
            switchInputType(false);
            showExtendView();
        }
    }

    /**
     * 文字/语音切换
     */
    @Click(R.id.button_input_type)
    void clickInputType() {
        // The selected flag is flipped here and then set to the same value by switchInputType;
        // going back to text also toggles the keyboard.
        setListViewBottom(true);
        buttonInputType.setSelected(!buttonInputType.isSelected());
        boolean isAudio = buttonInputType.isSelected();
        switchInputType(isAudio);
        if(!isAudio) {
            SystemUtil.toggleSoftInput(this);
        }
    }

    /**
     * The chosen images come back in onResultAlbum.
     */
    @Click(R.id.select_album)
    void clickButtonImage() {
        //加载相册
        hideExpand();
        startActivityForResult(ConnectIntentBuilder.buildChatGallery(), REQUEST_CODE_ALBUM);
    }

    /**
     * The camera writes to a new temporary file whose path is kept in filePathCamera for
     * onResultCamera and passed as a file Uri in EXTRA_OUTPUT.
     */
    @Click(R.id.select_camera)
    void clickButtonCamera() {
        hideExpand();
        filePathCamera = applicationBean.getDirectory().newTempFile().getAbsolutePath();
        Uri uri = Uri.fromFile(new File(filePathCamera));
        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(photoIntent, REQUEST_CODE_CAMERA);
    }

    /**
     * The chosen file comes back in onResultFileChooser.
     */
    @Click(R.id.select_file)
    void clickButtonFile() {
        //文件系统查找
        hideExpand();
        Intent intent = new Intent(this, FileChooserActivity.class);
        startActivityForResult(intent, REQUEST_CODE_FILE);
    }

    /**
     * The picked place comes back in onResultLocation.
     */
    @Click(R.id.select_position)
    void clickButtonPosition() {
        hideExpand();
        LocationActivity_.intent(this).startForResult(REQUEST_CODE_LOCATION);
    }

    /**
     * Only closes the panels.
     */
    @Click(R.id.select_video)
    void clickButtonVideo() {
        hideExpand();
    }

    /**
     * The picked cloud file comes back in onResultCloud.
     */
    @Click(R.id.select_disk)
    void clickButtonDisk() {
        hideExpand();

        Intent intent = new Intent(ChatActivity.this, CloudShareFileActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CLOUD);
    }

    /**
     * Group chats and discussions open their member picker for a call, answered in onResultCall. A
     * contact gets an action sheet: index 0 always starts a network call to the jid; when a mobile
     * number is known two more entries use it, index 1 through callBean.TelCall with the nickname
     * and index 2 through AppUtils.doCallAction.
     */
    @Click(R.id.select_phone)
    void clickButtonPhone() {
        hideExpand();
        if(jidType == RyJidProperty.Type.discuss || jidType == RyJidProperty.Type.groupchat) {
            if(jidType == RyJidProperty.Type.groupchat) {
                GroupCallActivity_.intent(this).jid(getBareJid()).startForResult(REQUEST_CODE_CALL);
            } else if(jidType == RyJidProperty.Type.discuss) {
                DiscussionCallActivity_.intent(this).jid(getBareJid()).startForResult(REQUEST_CODE_CALL);
            }
        } else {
            List<String> list = new ArrayList<String>();
            list.add(getString(R.string.midea_phone));
            final String mobile = property.getMobile(jid);
            if(!TextUtils.isEmpty(property.getMobile(jid))) {
                list.add(String.format(getString(R.string.special_line), mobile));
                list.add(String.format(getString(R.string.normal_line), mobile));
            }
            String[] tels = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                tels[i] = list.get(i);
            }
            ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {

                @Override
                public void onDismiss(ActionSheet actionSheet, boolean isCancle) {
                }

                @Override
                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                    if(index == 0) {
                        callBean.Call(jid);
                    } else if(index == 1){
                        String nickName = property.getNickName(jid);
                        callBean.TelCall(mobile, nickName);
                    }
                    else {
                        AppUtils.doCallAction(mobile, context);
                    }
                }
            };
            ActionSheet sheet = ActionSheet.createBuilder(context, getSupportFragmentManager()).setCancelButtonTitle(
                    com.branoro.style.R.string.cancel).setOtherButtonTitles(tels).setCancelableOnTouchOutside(true).setListener(listener).build();
            sheet.show();
        }
    }

    /**
     * Same as clickButtonPhone but run on StartCallEvent and with at most two entries, so only
     * index 0 and 1 can be chosen.
     */
    void reNetworkPhone() {
        hideExpand();
        if (jidType == RyJidProperty.Type.discuss || jidType == RyJidProperty.Type.groupchat) {
            if(jidType == RyJidProperty.Type.groupchat) {
                GroupCallActivity_.intent(activity).jid(getBareJid()).startForResult(REQUEST_CODE_CALL);
            } else if(jidType == RyJidProperty.Type.discuss) {
                DiscussionCallActivity_.intent(activity).jid(getBareJid()).startForResult(REQUEST_CODE_CALL);
            }
        } else {
            List<String> list = new ArrayList<String>();
            list.add(getString(R.string.midea_phone));
            final String mobile = property.getMobile(jid);
            if(!TextUtils.isEmpty(property.getMobile(jid))) {
                list.add(String.format(getString(R.string.special_line), mobile));
            }
            String[] tels = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                tels[i] = list.get(i);
            }
            ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {

                @Override
                public void onDismiss(ActionSheet actionSheet, boolean isCancle) {
                }

                @Override
                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                    if(index == 0) {
                        callBean.Call(jid);
                    } else if(index == 1){
                        String nickName = property.getNickName(jid);
                        callBean.TelCall(mobile, nickName);
                    }
                }
            };
            ActionSheet sheet = ActionSheet.createBuilder(context, getSupportFragmentManager()).setCancelButtonTitle(
                    com.branoro.style.R.string.cancel).setOtherButtonTitles(tels).setCancelableOnTouchOutside(true).setListener(listener).build();
            sheet.show();
        }
    }

    /**
     * Clears the badge and scrolls smoothly to the end.
     */
    @Click(R.id.chat_receive)
    void clickReceive() {
        clearReceive();
        listView.smoothScrollToPosition(adapter.getCount());
    }

    /**
     * Contacts get a single common red packet, every other kind a lucky one with change enabled;
     * the jid is passed as received.
     */
    @Click(R.id.select_red_packets)
    void clickButtonRedPackets() {
        hideExpand();
        if (jidType == RyJidProperty.Type.contact ) {//单聊
            CreateActivity_.intent(this).jid(jid).type(LMType.Common).isSingle(true).start();
        } else {//群聊
            CreateActivity_.intent(this).jid(jid).type(LMType.Lucky).change(true).start();
        }
    }

    /**
     * When opened from a notification the main screen is started before the usual back handling.
     */
    @Override
    public void onBackPressed() {
        if(isFromNotify) {
            startActivity(ConnectIntentBuilder.buildMain(null));
        }
        super.onBackPressed();
    }

    /**
     * A barcode-scan result, as parsed by IntentIntegrator, only produces a toast; any other
     * result goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            // handle scan result
            String contents = scanResult.getContents();
            if (contents == null) {
                applicationBean.showToast("Cancelled");
            } else {
                applicationBean.showToast("Scanned: " + scanResult.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * The jids picked in the member picker are called together with this conversation's bare jid.
     */
    @OnActivityResult(REQUEST_CODE_CALL)
    void onResultCall(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if(data != null && data.hasExtra("jids")) {
                ArrayList<String> jids = (ArrayList<String>) data.getSerializableExtra("jids");
                callBean.groupCall(jids, getBareJid());
            }
        }
    }

    /**
     * Each picked path is queued on the serial queue, so images are compressed and sent in list
     * order; "original" skips compression.
     */
    @OnActivityResult(REQUEST_CODE_ALBUM)
    void onResultAlbum(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if(data != null && data.hasExtra("files")) {
                ArrayList<String> filePaths = (ArrayList<String>) data.getSerializableExtra("files");
                boolean original = data.getBooleanExtra("original", false);
                for (String filePath : filePaths) {
                    handleChatImage(filePath, original);
                }
            }
        }
    }

    /**
     * Builds a share record from the picked cloud file with a readable size, its extension and
     * URL, marks the own jid as sender and sends it in the background. A missing size counts as 0.
     */
    @OnActivityResult(REQUEST_CODE_CLOUD)
    void onResultCloud(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if(data != null) {
                String fileName = data.getStringExtra("fileName");
                long fileSize = data.getLongExtra("fileSize", 0);
                String fileUrl = data.getStringExtra("fileUrl");
                ShareInfo shareInfo = new ShareInfo(
                        fileName,
                        cn.drasalio.android.utils.FileUtils.convertStorage(fileSize),
                        "openUrl",
                        null,
                        cn.drasalio.android.utils.FileNameUtil.getExtFromFilename(fileName),
                        fileUrl,
                        null,
                        "3");
                shareInfo.setSendJid(connection.getJid());
                handleCloudShareIm(shareInfo);
            }
        }
    }


    /**
     * Sends the strip's selected photos compressed.
     */
    @Click(R.id.send_photo)
    void clickSendPhoto() {
        handChatPhoto(false);
    }

    /**
     * Sends the strip's selected photos at original size.
     */
    @Click(R.id.send_original_photo)
    void clickSendOriginalPhoto() {
        handChatPhoto(true);
    }

    /**
     * Queues every selected image, then clears the selection and closes the panels.
     */
    private void handChatPhoto(boolean original) {
        //发送图片
        for (String url:scrollPhotoFragment.getSelectedImages()) {
            handleChatImage(url, original);
        }
        scrollPhotoFragment.clearSelected();
        hideExpand();
    }

    /**
     * A camera shot is not sent directly: it is wrapped as one pre-checked gallery entry with id
     * -1 and a size from available(), and the image selector is opened with REQUEST_CODE_ALBUM, so
     * the final send goes through onResultAlbum like a gallery pick. Nothing happens when the file
     * is absent.
     */
    @OnActivityResult(REQUEST_CODE_CAMERA)
    void onResultCamera(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            File file = new File(filePathCamera);
            if(file.exists()) {
                ArrayList<GalleryInfo> lists = new ArrayList<GalleryInfo>();
                GalleryInfo galleryInfo = new GalleryInfo();
                galleryInfo.setId(-1);
                galleryInfo.setData(filePathCamera);
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(filePathCamera);
                    galleryInfo.setSize(inputStream.available());
                } catch (Exception e) {
                    FxLog.e(e.getMessage());
                } finally {
                    RyFileUtils.closeQuietly(inputStream);
                }
                galleryInfo.setCheck(true);
                lists.add(galleryInfo);
                Intent intent = ConnectIntentBuilder.buildChatImageSelector();
                intent.putExtra("gallery", lists);
                startActivityForResult(intent, REQUEST_CODE_ALBUM);
            }
        }
    }

    /**
     * Sends a location only with latitude and longitude both above 0 and a non-empty address;
     * anything else gets a failure toast.
     */
    @OnActivityResult(REQUEST_CODE_LOCATION)
    void onResultLocation(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if(data != null) {
                double lat = data.getDoubleExtra("latitude", 0);
                double lng = data.getDoubleExtra("longitude", 0);
                String addr = data.getStringExtra("address");
                if(lat > 0 && lng > 0 && !TextUtils.isEmpty(addr)) {
                    Collection<RyChat.RichObject> richObjects = new ArrayList<RyChat.RichObject>();
                    richObjects.add(new RyChat.RichLocation(lat, lng, 0, addr));
                    sendText(richObjects);
                } else {
                    applicationBean.showToast("发送位置失败");
                }
            }
        }
    }

    /**
     * A zero-length file, which includes one that does not exist since File.length then returns 0,
     * gets a toast instead of an upload.
     */
    @OnActivityResult(REQUEST_CODE_FILE)
    void onResultFileChooser(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if(data == null) return;
            // Get the Uri of the selected file
            Uri uri = data.getData();

            // Get the path
            String path = com.ipaulpro.afilechooser.utils.FileUtils.getPath(this, uri);
            // Get the File instance
            File file = new File(path);

            if(file.length() == 0) {
                applicationBean.showToast(com.branoro.core.R.string.file_size_null);
            } else {
                uploadFile(path);
            }
        }
    }

    /**
     * Creates a file session with the offline-file feature setting, stores it so it shows as a
     * message, then starts the transfer; errors are only logged.
     */
    @Background
    void uploadFile(String path) {
        try {
            RyFileSession session = fileSessionManager.sendFile(featureManager.getOfflineFile(), path, null, jid);
            messageManager.insert(session);
            session.start();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * Sends a fixed share caption with the share record's map as extras, as chat for contacts and
     * as group message otherwise; failures only print a stack trace.
     */
    @Background
    void handleCloudShareIm(ShareInfo shareInfo) {
        try {
            if (jidType == RyJidProperty.Type.contact) {
                chat.chat(jid, getString(R.string.cloud_my_share), false, shareInfo.getMap());
            } else {
                chat.groupChat(jid, getString(R.string.cloud_my_share), shareInfo.getMap());
            }
        } catch (RyXMPPException e) {
            e.printStackTrace();
        }
    }

    /**
     * Target path of the last camera capture, read back by onResultCamera.
     */
    private String filePathCamera;
    /**
     * 处理聊天页面图片（压缩，发送），在串行队列中执行。
     */
    @Background(serial = "ChatActivity")
    void handleChatImage(String filePath, boolean original) {
        // Nothing is sent and no toast shown when the file is absent.
        File file = new File(filePath);
        if (file.exists()) {
            boolean done = true;
            Bitmap bitmap =  null;
            FileInputStream is = null;
            FileOutputStream os = null;
            try {
                is = new FileInputStream(file);
                // The first pass decodes only the bounds, giving the image size without allocating
                // pixels.
                if(!original) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), options);
                    ImageSize srcSize = new ImageSize(options.outWidth, options.outHeight);
                    ImageSize targetSizeMax = new ImageSize(ScreenUtil.getDisplayWidth(context), ScreenUtil.getDisplayHeight(context));
                    // A scale above 1 becomes inSampleSize after truncation, so 2.7 gives 2;
                    // BitmapFactory itself rounds sample sizes down to a power of two.
                    Float scale = ImageSizeUtils.computeImageScale(targetSizeMax, srcSize, ViewScaleType.FIT_INSIDE, true);
                    if (scale > 1) {
                        options.inSampleSize = scale.intValue();
                    }
                    options.inJustDecodeBounds = false;
                    // RGB_565 stores two bytes per pixel instead of four.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inPurgeable = true;
                    options.inInputShareable = true;

                    bitmap = BitmapFactory.decodeFile(file.getPath(), options);

                    // 解码失败时发送原图
                    if (bitmap != null) {
                        // On success filePath points at a new JPEG at quality 80, and done takes
                        // the result of compress.
                        filePath = applicationBean.getDirectory().newTempFile().getAbsolutePath();
                        os = new FileOutputStream(filePath);
                        done = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
                    }
                }
            } catch (Exception e) {
                // Any exception or OutOfMemoryError marks the send failed and ends with the
                // send_fail toast.
                FxLog.e(e.getMessage());
                done = false;
            } catch (OutOfMemoryError e) {
                FxLog.e(e.getMessage());
                done = false;
            } finally {
                // Closes both streams and frees the bitmap whatever happened.
                RyFileUtils.closeQuietly(is);
                RyFileUtils.closeQuietly(os);
                if (bitmap != null) {
                    bitmap.recycle();
                    System.gc();
                }
            }
            // The MD5 of the file to send is both the image reference in the message and the
            // upload key; the message is stored locally first so its id can be tied to the upload.
            if(done) {
                String fileMd5 = AlgorithmUtils.md5File(filePath);
                List<RyChat.RichObject> objects = new ArrayList<RyChat.RichObject>();
                objects.add(new RyChat.RichImage(false, fileMd5));
                String messageId = insertMessageDb(objects);
                chat.uploadMediaFile(featureManager.getOfflineFile(), filePath, fileMd5, RyFileUtils.MIMETYPE_JPG, messageId);
            } else {
                applicationBean.showToast(com.branoro.core.R.string.send_fail);
            }

        }
    }

    /**
     * Stores a message locally without sending it and returns its id; contacts use the full jid,
     * other kinds the bare one.
     */
    String insertMessageDb(Collection<RyChat.RichObject> richObjects) {
        String messageId;
        if (jidType == RyJidProperty.Type.contact) {
            messageId = chat.chatInsertDB(getFullJid(), richObjects);
        } else {
            messageId = chat.groupChatInsertDB(getBareJid(), richObjects);
        }
        return messageId;
    }

    /**
     * Takes over touches only while the hold-to-talk bar is visible. Down inside the bar starts
     * recording; moving out of the bottom toolbar switches to the cancel state, and moving back
     * restores it and refreshes the level; up or cancel stops and sends only when released inside
     * the toolbar. Any other action is consumed here and never reaches the views, while down, move
     * and up still go on to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean value = false;
        if (textRecordAudio.getVisibility() == View.VISIBLE) {
            int[] location = new int[2];
            textRecordAudio.getLocationInWindow(location);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (AndroidUtils.pointInView(event.getX(), event.getY(), textRecordAudio)) {
                    imageRecord.setImageResource(R.drawable.mic_01);
                    textRecordAudio.setText(com.branoro.core.R.string.loosen_send);
                    textRecordAudio.setBackgroundResource(com.branoro.core.R.drawable.custom_edittext_bg_press);
                    textRecord.setBackgroundResource(0);
                    startRecord();
                }
            } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
                if(isRecording) {
                    if(!AndroidUtils.pointInView(event.getX(), event.getY(), toolbar_bottom)) {
                        if(!isRecordingCancel) {
                            imageRecord.setImageResource(com.branoro.core.R.drawable.cancel);
                            textRecord.setText(getString(com.branoro.core.R.string.record_loosen_cancel));
                            textRecord.setBackgroundResource(R.drawable.shape_record_text_background);
                        }
                        isRecordingCancel = true;
                    } else {
                        if(isRecordingCancel) {
                            imageRecord.setImageResource(R.drawable.mic_01);
                            textRecord.setText(getString(com.branoro.core.R.string.record_cancel));
                            textRecord.setBackgroundResource(0);
                        }
                        isRecordingCancel = false;
                        double amplitude = recorder.getMaxAmplitude();
                        updateAmplitude(amplitude);
                    }
                }
            } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // 在底部工具栏内松开则发送，否则取消
                boolean cancel = true;
                if(AndroidUtils.pointInView(event.getX(), event.getY(), toolbar_bottom)) {
                    cancel = false;
                }
                stopRecord(cancel);
            } else {
                return true;
            }
        }
        if(value == false) {
            value = super.dispatchTouchEvent(event);
        }
        return value;
    }

    /**
     * Recorder of the clip in progress, stopped and released by stopRecord.
     */
    private MediaRecorder recorder;
    private String recorderFile;
    /**
     * Uptime when recording started, base for the clip duration and the 59-second cap.
     */
    private long recordStart;
    private boolean isRecording = false;
    /**
     * True while the finger is outside the bottom toolbar; it pauses amplitude polling and makes
     * release cancel.
     */
    private boolean isRecordingCancel = false;
    /**
     * Keeps the screen bright during recording; it is not reference counted, so one release frees
     * it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * 开始录音
     */
    void startRecordTask() {
        // Sets up an AMR narrowband recorder at 8000 Hz writing to a new temporary file, starts it
        // and begins amplitude polling.
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioSamplingRate(8000);
            recorderFile = applicationBean.getDirectory().newTempFile().getAbsolutePath();
            recorder.setOutputFile(recorderFile);
            recorder.prepare();
            recorder.start();
            isRecording = true;
            recordStart = SystemClock.uptimeMillis();
            double maxAmplitude = recorder.getMaxAmplitude();
            updateAmplitude(maxAmplitude);
        } catch (Exception e) {
            applicationBean.showToast(getString(com.branoro.core.R.string.record_failed));
            // stopRecord lets go only of a running recording, so a failed start counts as one here
            isRecording = true;
            stopRecord(true);
        } finally {
            // After a failed start stopRecord has already set isRecording back to false, so the
            // wake lock is only taken for a recording that really started.
            if(isRecording) {
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "record");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    /**
     * Posts itself 500 ms later while recording, so the level icon updates twice a second. Levels
     * below 500, up to 2000, 7000, 15000, 28000 and beyond map to mic_01 through mic_06, so 3000
     * shows mic_03. In the cancel state nothing is updated and the chain stops until a move back
     * inside calls it again. At 59000 ms or more it stops and sends.
     */
    @UiThread(delay = 500)
    void updateAmplitude(double amplitude) {
        if(imageRecord != null && !isRecordingCancel) {
            long recordTime = SystemClock.uptimeMillis() - recordStart;
            if(amplitude < 500) {
                imageRecord.setImageResource(R.drawable.mic_01);
            } else if(amplitude >= 500 && amplitude < 2000) {
                imageRecord.setImageResource(R.drawable.mic_02);
            } else if(amplitude >= 2000 && amplitude < 7000) {
                imageRecord.setImageResource(R.drawable.mic_03);
            } else if(amplitude >= 7000 && amplitude < 15000) {
                imageRecord.setImageResource(R.drawable.mic_04);
            } else if(amplitude >= 15000 && amplitude < 28000) {
                imageRecord.setImageResource(R.drawable.mic_05);
            } else {
                imageRecord.setImageResource(R.drawable.mic_06);
            }
            if(recordTime >= MAX_TIME_RECORD) { //超过59秒停止录音
                stopRecord(false);
            } else if(isRecording) {
                updateAmplitude(recorder.getMaxAmplitude());
            }
        }
    }

    /**
     * Ignores a second start while a clip is running; otherwise stops playback, shows the overlay
     * and vibrates before the recorder starts.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void startRecord() {
        if(!isRecording) {
            audioPlayer.stop();
            layoutRecord.setVisibility(View.VISIBLE);
            textRecord.setText(getResources().getText(com.branoro.core.R.string.record_cancel));
            vibrate();
            startRecordTask();
        }
    }

    @TargetApi(11)
    public void vibrate() {
        // Before Honeycomb hasVibrator does not exist, so the vibration is attempted without the
        // check.
        if(!VersionUtils.hasHoneycomb() || vibrator.hasVibrator()) {
            vibrator.vibrate(100);
        }
    }

    /**
     * Does nothing unless recording. Clips shorter than 1000 ms only produce the too-short toast,
     * whatever cancel says; longer ones are stored and uploaded with their MD5 and duration unless
     * cancelled. Any exception, including MediaRecorder.stop failing when no audio was captured,
     * releases the recorder and hides the overlay. The wake lock is released in every case.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void stopRecord(boolean cancel) {
        if(isRecording) {
            try {
                textRecordAudio.setText(com.branoro.core.R.string.press_speak);
                textRecordAudio.setBackgroundResource(com.branoro.core.R.drawable.custom_edittext_bg);
                if(recorder != null) {
                    recorder.stop();
                    recorder.release();
                }
                isRecording = false;
                layoutRecord.setVisibility(View.GONE);
                long recordTime = SystemClock.uptimeMillis() - recordStart;
                if(recordTime < 1000) { //录制少于1秒认为取消
                    applicationBean.showToast(getString(com.branoro.core.R.string.record_too_short));
                } else {
                    if (!cancel) {
                        String fileMd5 = AlgorithmUtils.md5File(recorderFile);
                        List<RyChat.RichObject> objects = new ArrayList<RyChat.RichObject>();
                        objects.add(new RyChat.RichAudio(fileMd5, recordTime, RyFileUtils.MIMETYPE_AUDIO_AMR));
                        String messageId = insertMessageDb(objects);
                        chat.uploadMediaFile(featureManager.getOfflineFile(), recorderFile, fileMd5, RyFileUtils.MIMETYPE_AUDIO_AMR, messageId);
                    }
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
                if(recorder != null) {
                    recorder.release();
                }
                isRecording = false;
                layoutRecord.setVisibility(View.GONE);
            } finally {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * When the server supports roaming, reads the message count and fetches the first page to set
     * the cursor. The page count is rounded up: 250 messages at 100 per page give 2 with remainder
     * 50, so 3 pages. A null count result leaves roamingCount as it was.
     */
    @Background(serial = "ChatActivity")
    void getRoamingMessage() {
        if(isSupportRoaming()) {
            try {
                RyMessageRoamingManager.RoamingResult roamingResult = messageRoamingManager.getRoamingMessageCount(getBareJid(), roamingType);
                if (roamingResult != null) {
                    roamingCount = Integer.valueOf(roamingResult.getCount());
                }
                if (roamingCount != 0) {
                    countRoamingPage = roamingCount / roamingMessageMax;
                    if (roamingCount % roamingMessageMax > 0) countRoamingPage++;
                    roamingPageIndex = 0;
                    roamingResult = messageRoamingManager.getFirstPageMessage(getBareJid(), roamingMessageMax, roamingType);
                    if (roamingResult != null) {
                        roamingMID = roamingResult.getLastMessageId();
                    }
                }
            } catch (RyXMPPException e) {
                RyLog.e(e.getMessage());
            }
        }
    }

    private boolean isSupportRoaming() {
        return featureManager.supportMessageRoaming();
    }

    /**
     * 延迟获取漫游记录
     */
    void delayRefreshRoamingMessage() {
        // Debounces roaming refreshes: each event adds one and each delayed run subtracts one, and
        // only a run that brings the count to 0 reloads. Three events within one second give runs
        // that leave 2, 1 and 0, so a single reload.
        roamingDelayCount++;
        refreshRoamingMessageData();
    }

    /**
     * 延迟获取漫游记录
     */
    @Background(delay = 1000)
    void refreshRoamingMessageData() {
        // Re-reads as many newest rows as the list holds, sends read confirms for all of them,
        // marks the conversation read and replaces the rows.
        roamingDelayCount--;
        if(roamingDelayCount <= 0) {
            Collection<RyMessage> messages = null;
            try {
                messages = messageManager.getMessages(getBareJid(), messageTypes, 0, adapter.getCount());
                for(RyMessage message : messages) {
                    updateMessageState(message);
                }
                messageManager.read(getBareJid(), true);
            } catch (Exception e) {
                RyLog.e(e.getMessage());
            }
            refreshRoamingMessageList(messages);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshRoamingMessageList(Collection<RyMessage> messages) {
        // messages is null when the query failed. The rows already shown then stay.
        if(messages != null) {
            // Rows are rebuilt like a fresh load, each inserted at index 0.
            adapter.clearData();
            for(RyMessage message : messages) {
                adapter.addData(0, message);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs updateMessageState off the main thread, because it may make a blocking REST call.
     */
    @Background
    void updateMessageStateBackgroud(RyMessage message) {
        updateMessageState(message);
    }

    /**
     * Roaming messages for this conversation trigger a delayed reload.
     */
    public void onEventMainThread(RyMessageManager.RyEventRoamingMessageReciever reciever) {
        if(XMPPUtils.sameJid(getBareJid(), reciever.getJid(), false)) {
            delayRefreshRoamingMessage();
        }
    }

    /** 收到此事件表示收到消息 */
    public void onEventMainThread(RyMessageManager.RyEventMessageReceived event) {
        // The sender's resource becomes the reply target, the row is appended, a read confirm is
        // sent when asked for, the badge count grows when the list is not at the bottom, and the
        // conversation is marked read.
        if (XMPPUtils.sameJid(event.getJid(), this.getBareJid(), false)) {
            setResource(event.getResource());
            RyMessage message = event.getMessage();
            adapter.addData(message);
            updateMessageStateBackgroud(message);
            refreshMessageList(false, true);
            messageManager.read(this.getBareJid(), true);
        }
    }

    /** 消息回执 不更新UI */
    public void onEventMainThread(RyMessageManager.RyEventMessageReceipt event) {
    }

    /** 收到此事件表示消息发送成功 */
    public void onEventMainThread(RyMessageManager.RyEventMessageSent event) {
        // Sent messages are appended and the list is forced to the end.
        if (XMPPUtils.sameJid(event.getJid(), this.getBareJid(), false)) {
            RyMessage message = event.getMessage();
            adapter.addData(message);
            refreshMessageList();
            updateMessageStateBackgroud(message);
        }
    }

    /**
     * Messages stored locally before upload, such as images and voice, show at once, read back
     * from the store by id.
     */
    public void onEventMainThread(RyChat.RyEventInsertMessage event) {
        if (XMPPUtils.sameJid(event.getJid(), this.getBareJid(), false)) {
            RyMessage message = messageManager.getMessage(event.getMessageId());
            adapter.addData(message);
            refreshMessageList();
        }
    }

    /** 删除消息时更新 删除单条信息 用户删除消息 */
    public void onEventMainThread(RyMessageManager.RyEventRemoveMessage event) {
        // Removes the first row with the event's id and stops looking.
        if (XMPPUtils.sameJid(event.getJid(), getBareJid(), false)) {
            int size = adapter.getDatas().size();
            for (int i = 0; i < size; i++) {
                RyMessage ryMessage = adapter.getDatas().get(i);
                if (ryMessage.getId() == event.getMessageId()) {
                    adapter.removeData(ryMessage);
                    refreshMessageList(false);
                    break;
                }
            }
        }
    }

    /** 在线状态更新时更新 */
    public void onEventMainThread(RyPresenceManager.RyEventXMPPPresence event) {
        // Presence events may carry a full jid; its bare form is compared, then the title and
        // resource are refreshed.
        String jid = XMPPUtils.parseBareAddress(event.getJid());
        if (XMPPUtils.sameJid(jid, getBareJid(), false)) {
            updateTitle();
            setResource("");
        }
    }

    /** 清除消息 立即更新 */
    public void onEventMainThread(MdEvent.MessageClearEvent event) {
        // Rebuilds the list from empty after a clear.
        if (XMPPUtils.sameJid(event.getJid(), getBareJid(), false)) {
            adapter.clearData();
            xmppBean.clearFiterCount();
            showLastMessage(false);
        }
    }

    /** 好友属性改变时更新 */
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        if (XMPPUtils.sameJid(event.getJid(), getBareJid(), false)) {
            updateTitle();
        }
        // A nickname change of any jid, not only this one, redraws the rows.
        if(event.isNickNameChanged())
            refreshMessageList(false);
    }

    /**
     * Media and file progress of any conversation redraws the list without forcing the bottom.
     */
    public void onEventMainThread(RyChat.RyEventMediaFileComplete event) {
        refreshMessageList(false);
    }

    /** 文件传输状态更新时更新 */
    public void onEventMainThread(RyFileSessionManager.RyEventFileSessionStateChange event) {
        refreshMessageList(false);
    }

    public void onEventMainThread(RyFileSessionManager.RyEventFileSessionProgress event) {
        refreshMessageList(false);
    }

    /**
     * Leaves the screen when the user quits this group.
     */
    public void onEventMainThread(MdEvent.QuitGroupEvent event) {
        if (XMPPUtils.sameJid(this.getBareJid(), event.getJid(), false)) {
            this.finish();
        }
    }

    /**
     * Leaves the screen when this discussion is removed.
     */
    public void onEventMainThread(RyDiscussionManager.RyEventXMPPDiscussionRemove event) {
        if (XMPPUtils.sameJid(this.getBareJid(), event.getJid(), false)) {
            this.finish();
        }
    }

    /**
     * Leaves the screen when this group chat is removed.
     */
    public void onEventMainThread(RyGroupChatManager.RyEventXMPPGroupChatRemove event) {
        if (XMPPUtils.sameJid(this.getBareJid(), event.getJid(), false)) {
            this.finish();
        }
    }

    public void onEventMainThread(RyMessageManager.RyEventMessageState event) {
        // A row holds its message as it was read when it came: it takes the stored one, in its new state.
        if (XMPPUtils.sameJid(event.getJid(), getBareJid(), false) && event.getMessage() != null) {
            List<RyMessage> messages = adapter.getDatas();
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i) != null && messages.get(i).getId() == event.getMessageId()) {
                    messages.set(i, event.getMessage());
                }
            }
        }
        // Every state change except sent redraws the list, whether or not it belongs to this
        // conversation.
        if (event.getState() != RyMessage.State.sent) {
            refreshMessageList();
        }
    }

    /** 文件上传回调 */
    public void onEventMainThread(RyChat.RyEventOutputStreamComplete event) {
    }

    /**
     * 通话
     */
    public void onEventMainThread(ConnectEvent.StartCallEvent event) {
        // A call request opens the same choice as the phone button, with the shorter option list.
        reNetworkPhone();
    }

    /**
     * 距离为0时使用听筒，否则使用扬声器
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_PROXIMITY){
            // Only an exact reading of 0.0 counts as near; in-call mode with the speaker off
            // routes sound to the earpiece.
            if(event.values[0] == 0.0){
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(false);
            }else{
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Strip selection callback: no selection brings the strip back, any selection shows the send
     * bar with the count and total size.
     */
    @Override
    public void onPhotoSelect(List<String> photoUrls) {
        //有选中图片时显示发送栏
        if(photoUrls.isEmpty()) {
            sendPhotoLayout.setVisibility(View.GONE);
            expandScroll.setVisibility(View.VISIBLE);
        } else {
            sendPhotoLayout.setVisibility(View.VISIBLE);
            expandScroll.setVisibility(View.GONE);
            sendPhoto.setText(String.format(sendPhotoText, photoUrls.size()));
            // Totals the sizes of the selected files that still exist for the original-size label;
            // files of 1.2 MB and 800 KB read as about 2.0 MB.
            long size = 0;
            for (String url: photoUrls) {
                File file = new File(url);
                if(file.exists()) {
                    size += file.length();
                }
            }
            sendOriginalPhoto.setText(String.format(sendOrginalPhotoText, photoUrls.size(), Formatter.formatFileSize(activity, size)));
        }
    }

    /**
     * Fires onPressAt only when the inserted source is exactly "@" or the full-width "＠", so an @
     * inside pasted text does not open the picker.
     */
    private abstract class AtInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The source is returned unchanged, so the "@" still lands in the box and
            // onResultRemind removes it later.
            if(source.toString().equalsIgnoreCase("@") || source.toString().equalsIgnoreCase("＠")) {
                onPressAt();
            }
            return source;
        }

        /**
         * 输入@时触发
         */
        protected abstract void onPressAt();
    }
}
