/*
 * Shows the message history of one conversation, chosen by the jid extra, with a search header,
 * pull-down reload, an edit mode for bulk mark-read and delete, and a compose-mail button for mail
 * modules. afterViews wires up the list and then starts getModuleIdentifier and handleData.
 * handleData queries messages on a background thread and passes them to refreshView on the UI
 * thread. Edit mode shares the adapter's selection set and the canRead and canDelete flags:
 * exitCanReadAndDeleteItem or preMark update them, and clickRead and clickDelte check them first.
 * Read, received and roaming events are debounced with counters and one-second delayed calls, so a
 * burst of events leads to a single reload.
 */
package com.branoro.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.ConnectApplication;
import com.branoro.adapter.PushMessageListAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.MailBean;
import com.branoro.bean.PluginBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.ServiceNoBean;
import com.branoro.bean.SessionBean;
import com.branoro.bean.SessionManager;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.database.ModuleDao;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ModuleInfo;
import com.lannonix.unicorn.logs.RyLog;
import com.lannonix.unicorn.storage.interfaces.RyConfiguration;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageRoamingManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 消息记录
 */
@OptionsMenu(com.branoro.core.R.menu.message_list)
@EActivity(R.layout.activity_message_list)
public class MessageListActivity extends MdBaseActivity {

    @App
    ConnectApplication application;

    @Bean
    PluginBean mPluginBean;
    @Bean
    ApplicationBean applicationBean;
    @Bean
    AdapterBean adapterBean;
    @Bean
    RyConfigBean configBean;

    /**
     * Conversation address and screen title come from the launching intent; the jid is lowercased
     * for the message queries and when matching read and received events.
     */
    @Extra
    String jid, title;
    @ViewById(R.id.message_list_edit_ll)
    LinearLayout mEditLayout;
    @ViewById(R.id.message_list_mark)
    TextView mMarkTV;
    @ViewById(R.id.message_list_read)
    TextView mReadTV;
    @ViewById(R.id.message_list_delete)
    TextView mDeleteTV;

    @ViewById(R.id.message_list_write_email)
    RelativeLayout mWriteMailLayout;

    @ViewById(com.branoro.core.R.id.pullToRefreshListView)
    PullToRefreshListView pullToRefreshListView;

    @ViewById(com.branoro.core.R.id.empty_layout)
    View empty_layout;

    /**
     * Inner ListView of the pull-to-refresh wrapper, assigned in afterViews; it holds the search
     * header and footer rows as well as the adapter's rows.
     */
    ListView listView;

    @Bean
    PushMessageListAdapter mMessageListAdapter;

    @Bean
    ServiceNoBean mServiceNoBean;

    @Bean
    SessionBean mSessionBean;

    @Bean
    ModuleDao mModuleDao;

    @Bean
    SessionManager mSessionManager;

    @Bean
    MailBean mMailBean;

    /**
     * Toggled only by pressEidtBtn; it decides whether a row tap toggles its checkbox or opens the
     * message.
     */
    boolean isEditMode = false;
    /**
     * Set when the module identifier is a mail module; in that mode entering or leaving edit mode
     * hides the compose-mail button.
     */
    boolean isMailMode = false;
    boolean isCheckAllMode = false;
    /**
     * Recomputed from the selection set; clickRead and clickDelte do nothing while the matching
     * flag is false.
     */
    boolean canRead = false;
    boolean canDelete = false;

    /**
     * Module identifier found for the jid by getModuleIdentifier in the background; it stays null
     * until that lookup succeeds, so early taps compare against null.
     */
    private String identifier;

    /**
     * Number of read or received events whose delayed preRefresh has not run yet.
     */
    private int mRefreshCount;
    /**
     * Row limit passed to getMessages; at the maximum int a query returns everything from its
     * offset, so load-more starts at the adapter's current count.
     */
    private int mLimit = Integer.MAX_VALUE;

    /**
     * Message types used by every query; filled in afterViews before the first handleData call.
     */
    private Collection<RyMessage.Type> messageTypes;
    @Bean
    RyXMPPBean xmppBean;

    // 每次获取消息漫游条数
    private int roamingMessageMax = 30;
    /**
     * Roaming total, page count, page index and last-message cursor are set by getRoamingMessage
     * and advanced by getNextRoamingMessage.
     */
    private int roamingCount; // 消息总数
    private int roamingPageIndex = -1; // 当前页数
    private int countRoamingPage = 0; // 总页数
    private String roamingMID; // 当前索引位置
    /**
     * Pending roaming events; it is changed inside synchronized(this) because event handling
     * raises it and a background task lowers it.
     */
    private int roamingDelayCount = 0;

    @AfterViews
    void afterViews() {
        // The type filter has to exist before handleData runs at the end of this method, because
        // the query reads it.
        messageTypes = new ArrayList<>();
        messageTypes.add(RyMessage.Type.message);
        messageTypes.add(RyMessage.Type.groupchat);
        messageTypes.add(RyMessage.Type.file);
        messageTypes.add(RyMessage.Type.normal);
        messageTypes.add(RyMessage.Type.notice);
        messageTypes.add(RyMessage.Type.headline);
        getCustomActionBar().setTitle(title);
        View searchView = LayoutInflater.from(context).inflate(R.layout.view_message_header_search, null);
        View footerView = LayoutInflater.from(context).inflate(R.layout.view_message_list_bottom, null);

        searchView.setFocusable(false);// not auto focus
        searchView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Tapping the search header opens a separate search screen for the same
                // conversation and title.
                Intent intent = new Intent(ConnectIntentBuilder.buildMessageListSearch(jid, title));
                startActivity(intent);
            }
        });
        listView = pullToRefreshListView.getRefreshableView();
        // Header and footer are added before setAdapter, which older platform versions require.
        listView.addHeaderView(searchView);
        listView.addFooterView(footerView);

        // 去除黑边
        listView.setFadingEdgeLength(0);
        listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Blocking focus for child views keeps controls such as the row checkbox from taking the
        // item click; the item listener toggles the checkbox itself.
        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        listView.setAdapter(mMessageListAdapter);

        // Only pulling from the start is enabled, so gestures trigger the pull-down callback and
        // not the pull-up one.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.setFadingEdgeLength(0);
        pullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        // 设置下拉刷新监听器
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            // Pull-down reloads from offset zero and, in parallel, refreshes the roaming page
            // count and first-page cursor.
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                handleData(false);
                getRoamingMessage();
            }

            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                handleData(true);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the adapter reports its copy option as showing.
                if (mMessageListAdapter.showCopy()) {
                    return;
                }
                if (isEditMode) {
                    // In edit mode a tap flips the row's checkbox and then recomputes the read and
                    // delete flags from the selection set; a row without that checkbox is ignored.
                    CheckBox cb = (CheckBox) view.findViewById(R.id.view_message_list_item_select);
                    if (cb == null) {
                        return;
                    }
                    cb.setChecked(!cb.isChecked());
                    exitCanReadAndDeleteItem();
                } else {
                    // The parent's adapter includes the header and footer rows, which give null
                    // here, so tapping them does nothing.
                    RyMessage message = (RyMessage) parent.getAdapter().getItem(position);
                    if (message == null) {
                        return;
                    }
                    // An unread message is marked read on tap, even when the message then opens
                    // nothing.
                    if (!message.isRead()) {
                        messageManager.read(message.getId(), true);
                    }
                    if (TextUtils.equals(identifier, "com.branoro.wallet")) {
                        return;
                    }
                    Map<String, String> extra = message.getExtra();
                    if (extra != null) {
                        // A message opens only if its extra map exists and its on_click value is
                        // missing or not "0".
                        if (!extra.containsKey("on_click") || !TextUtils.equals(extra.get("on_click"), "0")) {
                            boolean istodo = mServiceNoBean.isToDoByIdentifier(identifier);
                            // For to-do modules a message opens on the device only when mc_mobile
                            // is "1"; otherwise a toast says it must be handled on a PC.
                            if (istodo && (!extra.containsKey("mc_mobile") || !TextUtils.equals(extra.get("mc_mobile"), "1"))) {
                                applicationBean.showToast(com.branoro.core.R.string.messages_can_only_handle_on_pc);
                            } else {
                                mPluginBean.createExtra(extra);
                                try {
                                    // For this identifier the meeting id is everything after
                                    // "fdId=" in href. For example, a href ending in "?fdId=42"
                                    // gives "42". An empty href opens nothing. A href without fdId
                                    // throws, the exception is logged, and the generic module web
                                    // page opens instead.
                                    if (TextUtils.equals(identifier, "com.branoro.mip.telconference")) {
                                        String href = extra.get("href");
                                        if (!TextUtils.isEmpty(href)) {
                                            int start = href.indexOf("fdId=");
                                            if (start < 0) {
                                                throw new IllegalArgumentException("fdId not found in href");
                                            }
                                            String fdid = href.substring(start + "fdId=".length());
                                            Intent meetingInfoIntent = ConnectIntentBuilder.buildMeetingInfo(fdid, "");
                                            startActivity(meetingInfoIntent);
                                        }
                                        return;
                                    }
                                } catch (Exception e) {
                                    FxLog.e(e.getMessage());
                                }
                                startActivity(ConnectIntentBuilder.buildModuleWeb("main", identifier));
                            }
                        }
                    }
                    // no open
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading is paused while the list scrolls and resumed when it stops; the
                // adapter is told the idle state as well.
                if (scrollState == SCROLL_STATE_IDLE) {
                    applicationBean.getImageLoader().resume();
                    mMessageListAdapter.setListViewIdle(true);
                } else {
                    applicationBean.getImageLoader().pause();
                    mMessageListAdapter.setListViewIdle(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Both calls run in the background at the same time, so the identifier may not be set yet
        // when the first data arrives.
        getModuleIdentifier();
        handleData(false);
        // The loading indicator shown here is hidden in refreshView's finally block.
        showLoading(false);
        // Edit-mode controls start unselected, and the mark label starts as "check all".
        setOperateViewSelected(false, false);
        setMarkViewText(isCheckAllMode);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showTipDialog() {
        try {
            // The dialog is 4/5 of the screen width with a 560:678 aspect. For example, a width of
            // 1080 gives sw = 864 and sh = 864*678/560 = 1046.
            int sw = ScreenUtil.getDisplayWidth(MessageListActivity.this) * 4 / 5;
            int sh = sw * 678 / 560;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sw, sh);
            FrameLayout view = (FrameLayout) LayoutInflater.from(MessageListActivity.this).inflate(R.layout.dialog_guide, null);
            params.gravity = Gravity.CENTER;

            final Dialog dialog = new AlertDialog.Builder(MessageListActivity.this).create();
            dialog.setCanceledOnTouchOutside(false);
            view.findViewById(R.id.knowed).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != dialog) {
                        dialog.cancel();
                    }
                }
            });
            // The content view is set on the window after show(), replacing the layout that the
            // AlertDialog installs when it is first shown.
            dialog.show();
            Window dialogWindow = dialog.getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setContentView(view, params);
        } catch (Exception e) {
            // Any failure while building or showing the guide is only logged; the screen carries
            // on without it.
            FxLog.e(e.getLocalizedMessage());
        }
    }

    @Background
    void getRoamingMessage() {
        // Runs only when roaming is supported; if the count result is null, roamingCount keeps its
        // previous value.
        if (isSupportRoaming()) {
            try {
                RyMessageRoamingManager.RoamingResult roamingResult = messageRoamingManager.getRoamingMessageCount(jid);
                if (roamingResult != null) {
                    roamingCount = Integer.valueOf(roamingResult.getCount());
                }
                if (roamingCount != 0) {
                    // The page count is the ceiling of total over page size. For example, 65
                    // messages at 30 per page gives 2 full pages plus a remainder of 5, so 3
                    // pages.
                    countRoamingPage = roamingCount / roamingMessageMax;
                    if (roamingCount % roamingMessageMax > 0) {
                        ++countRoamingPage;
                    }
                    // Fetching the first page resets the index to 0 and stores the last message id
                    // as the cursor for later pages.
                    roamingPageIndex = 0;
                    RyMessageRoamingManager.RoamingResult result = messageRoamingManager.getFirstPageMessage(jid, roamingMessageMax);
                    if (result != null) {
                        roamingMID = result.getLastMessageId();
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

    @Background
    void exitCanReadAndDeleteItem() {
        canDelete = false;
        canRead = false;
        Set<Integer> set = mMessageListAdapter.getSelectSet();
        if (!set.isEmpty()) {
            canDelete = true;
        }
        RyMessage message;
        for (Integer pos : set) {
            if (pos == null) {
                continue;
            }
            message = mMessageListAdapter.getItem(pos);
            if (message == null) {
                continue;
            }
            if (!message.isRead()) {
                canRead = true;
                break;
            }
        }
        setOperateViewSelected(canRead, canDelete);
        setMarkViewText(mMessageListAdapter.getCount() == set.size() ? false : true);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void setOperateViewSelected(boolean canRead, boolean canDelete) {
        mReadTV.setSelected(canRead);
        mDeleteTV.setSelected(canDelete);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void setMarkViewText(boolean isCheckAllMode) {
        if (isCheckAllMode) {
            mMarkTV.setText(com.branoro.core.R.string.messages_check_all);
        } else {
            mMarkTV.setText(com.branoro.core.R.string.messages_inverse);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void setMailLayoutVisibility(boolean isVisibility) {
        if (isVisibility) {
            mWriteMailLayout.setVisibility(View.VISIBLE);
        } else {
            mWriteMailLayout.setVisibility(View.GONE);
        }
    }

    @Click(R.id.message_list_write_email)
    void clickWriteMail() {
        // Opens mail compose using the email that the profile lookup gives for the current
        // connection's jid.
        mMailBean.write(this, property.getEmail(connection.getJid()));
    }

    /**
     * Events are matched against the lowercased jid, so an event jid in any other case is ignored.
     */
    public void onEventMainThread(final RyMessageManager.RyEventMessageRead e) {
        if (e.getJid().equals(jid.toLowerCase())) {
            mRefreshCount++;
            preRefresh();
        }
    }

    public void onEventMainThread(RyMessageManager.RyEventMessageReceived e) {
        if (e.getJid().equals(jid.toLowerCase())) {
            mRefreshCount++;
            preRefresh();
        }
    }

    /**
     * Each event raises the counter and schedules this method one second later; each run lowers
     * it, and only the run that reaches zero reloads. For example, three events in one second give
     * 3, 2, 1, 0, so one reload. The reset to 0 keeps the counter from going negative.
     */
    @UiThread(delay = 1000, propagation = UiThread.Propagation.REUSE)
    void preRefresh() {
        // Ensure refresh once per second;
        --mRefreshCount;
        if (0 >= mRefreshCount) {
            handleData(false);
            mRefreshCount = 0;
        }
    }

    @OptionsItem(com.branoro.core.R.id.action_edit)
    void edit() {
        pressEidtBtn();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void pressEidtBtn() {
        if (!isEditMode) {
            mEditLayout.setVisibility(View.VISIBLE);
        } else {
            mEditLayout.setVisibility(View.GONE);
        }
        isEditMode = !isEditMode;
        if (isMailMode) {
            setMailLayoutVisibility(false);
        }
        refreshEditOrCancel(isEditMode);
        mMessageListAdapter.setEditMode(isEditMode);
        mMessageListAdapter.notifyDataSetChanged();
        isCheckAllMode = false;
        canRead = false;
        canDelete = false;
        setOperateViewSelected(false, false);
        setMarkViewText(true);
    }

    @UiThread(propagation = UiThread.Propagation.ENQUEUE)
    void refreshEditOrCancel(boolean isEditMode) {
        if (isEditMode) {
            getCustomActionBar().setMenuText(com.branoro.core.R.id.action_edit, com.branoro.style.R.string.cancel);
        } else {
            getCustomActionBar().setMenuText(com.branoro.core.R.id.action_edit, com.branoro.core.R.string.edit);
        }
    }

    @Click(R.id.message_list_mark)
    void clickAllMark() {
        preMark();
    }

    @Background
    void preMark() {
        canRead = false;
        canDelete = false;
        isCheckAllMode = mMessageListAdapter.getCount() != mMessageListAdapter.getSelectSet().size();
        if (isCheckAllMode) {
            for (int pos = 0; pos < mMessageListAdapter.getCount(); ++pos) {
                mMessageListAdapter.addToSelectSet(pos);
            }
        } else {
            mMessageListAdapter.getSelectSet().clear();
        }
        afterMark();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void afterMark() {
        mMessageListAdapter.notifyDataSetChanged();
        // After selecting all rows the label offers "inverse"; after clearing, it offers "check
        // all".
        setMarkViewText(!isCheckAllMode);
        if (isCheckAllMode) {
            // After selecting all rows the flags are recomputed, since the read action depends on
            // whether any row is unread.
            exitCanReadAndDeleteItem();
        } else {
            setOperateViewSelected(false, false);
        }
    }

    @Background
    @Click(R.id.message_list_read)
    void clickRead() {
        if (!canRead) {
            return;
        }
        showLoading(false);
        Set<Integer> set = mMessageListAdapter.getSelectSet();
        RyMessage message;
        for (Integer pos : set) {
            if (pos == null) {
                continue;
            }
            message = mMessageListAdapter.getItem(pos);
            if (message == null) {
                continue;
            }
            if (!message.isRead()) {
                messageManager.read(message.getId(), true);
            }
        }
        pressEidtBtn();
    }

    @Click(R.id.message_list_delete)
    void clickDelte() {
        if (canDelete) {
            new MaterialDialog.Builder(this).title(com.branoro.core.R.string.tips_dialog).content(com.branoro.core.R.string.message_list_clear_dialog).negativeText(com.branoro.style.R.string.cancel).positiveText(com.branoro.style.R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {

                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    delete();
                }
            }).show();
        }
    }

    @Background
    void delete() {
        showLoading(false);
        Set<Integer> set = mMessageListAdapter.getSelectSet();
        RyMessage message;
        for (Integer pos : set) {
            if (pos == null) {
                continue;
            }
            message = mMessageListAdapter.getItem(pos);
            if (message == null) {
                continue;
            }
            if (!message.isRead()) {
                messageManager.read(message.getId(), true);
            }
            messageManager.remove(message.getId());
        }
        pressEidtBtn();
        handleData(false);
    }

    @Background
    void handleData(boolean isLoadMore) {
        Collection<RyMessage> lists = null;
        try {
            lists = messageManager.getMessages(jid.toLowerCase(), messageTypes, isLoadMore ? mMessageListAdapter.getCount() : 0, mLimit);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshView(lists, isLoadMore);
        }
    }

    /**
     * 获取下一页漫游消息
     */
    @Background
    void getNextRoamingMessage(String operater) {
        // Fetches a page only while pages remain and a cursor exists; on success it moves the
        // cursor to the new last message and increases the page index.
        if ((roamingPageIndex < countRoamingPage) && !TextUtils.isEmpty(roamingMID)) {
            RyMessageRoamingManager.RoamingResult mResult = null;
            try {
                mResult = messageRoamingManager.getMessage(jid, operater, roamingMessageMax);
                if (mResult != null) {
                    roamingMID = mResult.getLastMessageId();
                    ++roamingPageIndex;
                }
            } catch (RyXMPPException e) {
                RyLog.e(e.getMessage());
            }
        }
    }

    @Background
    void getModuleIdentifier() {
        // The service number is the name part that XMPPUtils parses from the jid, uppercased. A
        // missing module throws on getIdentifier; the exception is logged, and the finally block
        // then hides the compose button and returns.
        if (!TextUtils.isEmpty(jid)) {
            ModuleInfo moduleInfo = null;
            try {
                moduleInfo = mModuleDao.queryByServiceNo(XMPPUtils.parseName(jid).toUpperCase());
                identifier = moduleInfo.getIdentifier();
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            } finally {
                if (moduleInfo == null || TextUtils.isEmpty(identifier)) {
                    setMailLayoutVisibility(false);
                    return;
                }
                mMessageListAdapter.setIdentifier(identifier);
                // Mail modules show the compose button. To-do modules show the guide dialog once,
                // and every other module hides the button.
                if (mServiceNoBean.isMailByIdentifier(identifier)) {
                    setMailLayoutVisibility(true);
                    isMailMode = true;
                } else if (mServiceNoBean.isToDoByIdentifier(identifier)) {

                    // 首次进入待办时弹出说明对话框
                    boolean isShown = configBean.getConfiguration().getBoolean("user_message_todo_show_dialog");
                    // The flag is saved right after showing the dialog, so later visits to a to-do
                    // conversation skip it.
                    if (!isShown) {
                        showTipDialog();

                        RyConfiguration.Editor editor = configBean.getConfiguration().edit();

                        editor.putBoolean("user_message_todo_show_dialog", true);

                        editor.apply();
                    }
                    setMailLayoutVisibility(false);
                } else {
                    setMailLayoutVisibility(false);
                }
            }
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<RyMessage> lists, boolean isLoadMore) {
        try {
            if (isLoadMore) {
                mMessageListAdapter.addData(lists);
            } else {
                mMessageListAdapter.setData(lists);
            }
            mMessageListAdapter.notifyDataSetChanged();
            pullToRefreshListView.onRefreshComplete();
            if (mMessageListAdapter.getCount() <= 0) {
                empty_layout.setVisibility(View.VISIBLE);
                // 清空为空之后也需要把丛会话列表中移出
                mSessionManager.remove(jid.toLowerCase(), false);
            } else {
                empty_layout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            hideLoading();
        }
    }

    /**
     * Uses the same one-second debounce as preRefresh, but the counter lives on a background path,
     * so it is guarded by synchronized(this).
     */
    void delayRefreshRoamingMessage() {
        synchronized (this) {
            roamingDelayCount++;
        }
        // 每次接到消息则延迟刷新消息列表
        refreshRoamingMessageData();
    }

    @Background(delay = 1000)
    void refreshRoamingMessageData() {
        int remaining;
        synchronized (this) {
            remaining = --roamingDelayCount;
        }
        if (remaining <= 0) {
            // Reloads from offset 0 with at least 10 rows, or the current row count if that is
            // larger, and then marks the conversation read.
            int currentCount = mMessageListAdapter.getCount();
            if (currentCount < 10) {
                currentCount = 10;
            }

            Collection<RyMessage> lists = null;
            try {
                lists = messageManager.getMessages(jid.toLowerCase(), messageTypes, 0, currentCount);
                // 已读处理
                messageManager.read(jid, true);
            } catch (Exception e) {
                RyLog.e(e.getMessage());
            }
            refreshRoamingMessageList(lists);
        }
    }

    @UiThread
    void refreshRoamingMessageList(Collection<RyMessage> messages) {
        mMessageListAdapter.clearData();
        if (messages != null) {
            for (RyMessage message : messages) {
                mMessageListAdapter.addData(0, message);
            }
        }
        adapterBean.refreshView(mMessageListAdapter, false);
    }

    public void onEventMainThread(RyMessageManager.RyEventRoamingMessageReciever roamingEvent) {
        // Only roaming events for this conversation's jid start the delayed refresh.
        if (XMPPUtils.sameJid(jid, roamingEvent.getJid(), false)) {
            delayRefreshRoamingMessage();
        }
    }

}
