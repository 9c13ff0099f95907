/*
 * Shows the user's chat sessions in a pull-to-refresh list with a search bar as its header, and
 * opens the matching screen when a row is tapped. afterView wires the list, then starts
 * initSessionList, which reads sessions off the UI thread and passes them to refreshView on the UI
 * thread. The first load with sessions also copies them into SessionDao, guarded by a
 * configuration flag. A pull gesture queues background refreshes of groups, discussions, apps and
 * service numbers, plus wallet and roaming-message work, then reloads the list.
 */
package com.branoro.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.ConnectApplication;
import com.branoro.activity.ChatActivity_;
import com.branoro.activity.InviteListActivity_;
import com.branoro.activity.ModuleNativeActivity_;
import com.branoro.activity.NoticeActivity_;
import com.branoro.activity.ServiceChatActivity_;
import com.branoro.adapter.SessionListAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.AppBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyConfigBean;
import com.branoro.bean.SearchBarBean;
import com.branoro.bean.ServiceNoBean;
import com.branoro.bean.ServiceNoBean_;
import com.branoro.bean.SessionBean;
import com.branoro.bean.SessionManager;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.database.SessionDao;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ModuleInfo;
import com.branoro.model.ServiceNoInfo;
import com.branoro.model.SessionInfo;
import com.branoro.tool.ConnectUtil;
import com.branoro.wallet.bean.WalletBean;
import com.lannonix.unicorn.tools.XMPPUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_session_list)
public class SessionListFragment extends MdBaseFragment {

    /**
     * Configuration store holding the "user_migrate_session" flag that limits the session copy to
     * a single run.
     */
    @Bean
    RyConfigBean configBean;

    @ViewById
    PullToRefreshListView pullToRefreshSwipeListView;

    /**
     * Backs the list and tracks which rows are swiped open, which decides whether a tap opens a
     * session or only closes rows.
     */
    @Bean
    SessionListAdapter sessionListAdapter;
    @Bean
    AdapterBean adapterBean;
    @App
    ConnectApplication application;
    @Bean
    SessionManager mSessionManager;
    @Bean
    WalletBean walletBean;
    /**
     * Used for the image loader that the scroll listener pauses and resumes.
     */
    @Bean
    ConnectApplicationBean applicationBean;

    /**
     * Same type as applicationBean; here it handles roaming messages on pull-to-refresh.
     */
    @Bean
    ConnectApplicationBean connectApplicationBean;

    @Bean
    ServiceNoBean mServiceNoBean;
    /**
     * 消息列表View
     */
    ListView listView;
    /**
     * Receives the sessions written by migrateSession.
     */
    @Bean
    SessionDao mSessionDao;
    @Bean
    SearchBarBean mSearchBarBean;

    @Bean
    SessionBean sessionBean;

    @Bean
    AppBean appBean;


    /**
     * Made visible by refreshView when the adapter reports no rows, and hidden otherwise.
     */
    @ViewById
    View empty_layout;

    /**
     * Runs once the views are injected. The header is added before the adapter is set, which older
     * ListView versions require.
     */
    @AfterViews
    void afterView() {
        listView = pullToRefreshSwipeListView.getRefreshableView();
        // Puts the pull indicator back into its idle state before any data arrives.
        pullToRefreshSwipeListView.onRefreshComplete();
        // The search bar takes list position 0, so every session row sits one position lower than
        // its adapter index.
        listView.addHeaderView(mSearchBarBean.createMessageSearchBar());
        listView.setAdapter(sessionListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                // A list holding -1 counts as no open rows, so the tap falls through and opens the
                // session.
                List<Integer> openIds = sessionListAdapter.getOpenItems();

                // close any swiped-open items instead of opening the session
                if (openIds != null && !openIds.isEmpty() && !openIds.contains(-1)) {
                    // The tap is used only to close every open swipe layout with animation; null
                    // entries are skipped.
                    List<SwipeLayout> layouts = sessionListAdapter.getOpenLayouts();
                    for (int i = 0; i < layouts.size(); i++) {
                        if (layouts.get(i) != null) {
                            layouts.get(i).close(true);
                        }
                    }
                } else {
                    // getItemAtPosition goes through the header-aware wrapper, so a tap on the
                    // search bar yields null and is ignored.
                    SessionInfo sessionInfo = (SessionInfo) adapterView.getItemAtPosition(pos);
                    if (sessionInfo != null) {
                        // Each session type maps to one screen; a type not listed here does
                        // nothing.
                        switch (sessionInfo.getType()) {
                            case NOTICE:
                            case SYS_NOTICE:
                                NoticeActivity_.intent(mActivity).jid(sessionInfo.getJid()).start();
                                break;
                            case CHAT:
                                ChatActivity_.intent(mActivity).jid(sessionInfo.getJid()).start();
                                break;
                            case SUBSCRIBE:
                                gotoServiceNoIntent(sessionInfo);
                                break;
                            case INVITE:
                                InviteListActivity_.intent(mActivity).start();
                                break;
                            case SER_NO:
                                // Removes "ser_no_" from the parsed name to get the service id, so
                                // a name of "ser_no_42" yields "42"; every occurrence is removed,
                                // not only a leading one.
                                String serviceNo = XMPPUtils.parseName(sessionInfo.getJid()).replace("ser_no_", "");
                                ServiceChatActivity_.intent(mActivity).sid(serviceNo).start();
                                break;
                        }
                    }
                }
            }
        });
        // After the adapter acts on a row, afterCallBack asks sessionBean to rebuild the session
        // list; nothing runs before.
        sessionListAdapter.setListListener(new SessionListAdapter.ListListener() {
            @Override
            public void preCallBack() {
            }

            @Override
            public void afterCallBack() {
                sessionBean.refreshSessionList();
            }
        });
        // Pausing the image loader while the list moves avoids loading images during a fling; it
        // resumes once scrolling is idle.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    applicationBean.getImageLoader().resume();
                } else {
                    applicationBean.getImageLoader().pause();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Only a pull down from the top of the list triggers a refresh.
        pullToRefreshSwipeListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshSwipeListView.getLoadingLayoutProxy().setReleaseLabel(mContext.getString(R.string.pull_release));
        pullToRefreshSwipeListView.getLoadingLayoutProxy().setRefreshingLabel(mContext.getString(R.string.release_ing));
        pullToRefreshSwipeListView.setPullToRefreshOverScrollEnabled(false);
        pullToRefreshSwipeListView.setBackgroundColor(Color.TRANSPARENT);
        pullToRefreshSwipeListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                // The indicator is closed at once because the work below runs in the background.
                // The annotated calls return immediately and are not serialized, so
                // initSessionList does not wait for the group, discussion or app refreshes.
                pullToRefreshSwipeListView.onRefreshComplete();
                try {
                    refreshGroup();
                    refreshDiscussion();
                    refreshMideaApp();
                    walletBean.refresh();
                    connectApplicationBean.dealRoamingMessage();
                    initSessionList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        pullToRefreshSwipeListView.setOnSmoothScrollingListener(new PullToRefreshBase.OnSmoothScrollingListener() {
            @Override
            public void onSmoothScrolling() {

            }
        });

        // Initial load when the view is first built.
        initSessionList();
    }

    /**
     * Runs on a background thread. A null or empty list leaves the view and the empty layout as
     * they were.
     */
    @Background
    void initSessionList() {
        try {
            List<SessionInfo> list = ConnectUtil.getSessionList(application.getJid());
            if (list != null && !list.isEmpty()) {
                // Map from a key string to a list of strings, handed to the adapter as its
                // multi-head map for discussion rows.
                Map<String, List<String>> tempMap = ConnectUtil.getDiscussHeadMap(application.getJid());

                // The copy runs only while the flag is false. The finally block sets it true after
                // any first call, even when the list was empty or a step threw.
                boolean isMigrated = configBean.getConfiguration().getBoolean("user_migrate_session");
                if (!isMigrated) {
                    migrateSession(list, tempMap);
                }


                // Runs in both cases, so after a copy the view is set twice with the same data.
                refreshView(list, tempMap);

            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            configBean.getConfiguration().edit().putBoolean("user_migrate_session", true).apply();
        }
    }

    /**
     * Copies each session whose JID is non-empty and contains "@" into SessionDao. A SQLException
     * on one row is printed and the loop goes on, so one bad row does not stop the rest. A loading
     * indicator is shown for the duration.
     */
    private void migrateSession(List<SessionInfo> list, Map<String, List<String>> tempMap) {
        showLoading(false);
        for (SessionInfo sessionInfo : list) {
            if (sessionInfo != null) {
                try {
                    if (!TextUtils.isEmpty(sessionInfo.getJid()) && sessionInfo.getJid().contains("@")) {
                        mSessionDao.createOrUpdate(sessionInfo);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        refreshView(list, tempMap);
        hideLoading();
    }

    /**
     * 跳转到订阅消息列表
     *
     * @param sessionInfo
     */

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void gotoServiceNoIntent(SessionInfo sessionInfo) {
        // With REUSE it runs directly when called on the UI thread, as from the click listener,
        // and is posted otherwise. The extra must be a JSON object whose two values are themselves
        // JSON strings. A missing key makes Gson return null for that object. Any parse or cast
        // failure is only logged, so the tap then has no effect.
        try {
            if (!TextUtils.isEmpty(sessionInfo.getExtra())) {
                Gson gson = new Gson();
                Map<String, String> map = gson.fromJson(sessionInfo.getExtra(), Map.class);

                ServiceNoInfo serviceNoInfo = gson.fromJson(map.get("extra_service_no_info"), ServiceNoInfo.class);
                ModuleInfo module = gson.fromJson(map.get("extra_module_info"), ModuleInfo.class);

                if (serviceNoInfo != null ) {
                    // The group assistant module opens the native "com.branoro.assistant" module
                    // instead of a message list, and its messages are marked read.
                    if(module!=null&&TextUtils.equals(module.getIdentifier(), "com.branoro.group.assistant") ){
                        String identifier = "com.branoro.assistant";

                        ModuleNativeActivity_.intent(getActivity()).identifier(identifier).start();
                        readNativeMessage(sessionInfo.getJid());
                    }else
                    if (serviceNoInfo.isSingleType()) {
                        String subSessionName = serviceNoInfo.getGroupNameCN();
                        Intent intent = new Intent(ConnectIntentBuilder.buildMessageList(sessionInfo.getJid(), subSessionName));

                        startActivity(intent);
                    } else {
                        // Any other service number opens the message-app list, titled by
                        // ServiceNoBean from the service info.
                        String subSessionName = ServiceNoBean_.getInstance_(mActivity).getServiceNoName(serviceNoInfo);
                        Intent intent = new Intent(ConnectIntentBuilder.buildMessageAppList(sessionInfo, subSessionName));
                        startActivity(intent);
                    }
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * Marks the session's messages as read on a background thread, after the native module has
     * been started.
     */
    @Background
    void readNativeMessage(final String jid){
        messageManager.read(jid,true);
    }

    /**
     * Reloads the app list and then the service numbers. Both share one try, so a failure in
     * loadApp skips loadServiceNo.
     */
    @Background
    void refreshMideaApp() {
        try {
            appBean.loadApp();
            // the service-number groups and their mute settings, which SUBSCRIBE rows are built from
            application.loadServiceNo();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * Refreshes group chats with the group-chat feature setting; errors are only logged.
     */
    @Background
    void refreshGroup() {
        try {
            groupChatManager.refresh(featureManager.getGroupChat());
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * Refreshes discussions with the discussion feature setting; errors are only logged.
     */
    @Background
    void refreshDiscussion() {
        try {
            discussionManager.refresh(featureManager.getDiscussion());
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }


    /**
     * Each time the fragment returns to the foreground, adapterBean refreshes the session adapter.
     */
    @Override
    public void onResume() {
        super.onResume();
        adapterBean.refreshView(sessionListAdapter, true);
    }

    /**
     * Posted to the UI thread when called from the background, as from migrateSession. The count
     * comes from the adapter, so the header row does not keep the empty layout hidden. It also
     * ends any pull-to-refresh still showing.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void refreshView(Collection<SessionInfo> lists, Map<String, List<String>> tempMap) {
        sessionListAdapter.setData(lists);
        sessionListAdapter.setMultiHeadMap(tempMap);
        sessionListAdapter.notifyDataSetChanged();
        if (sessionListAdapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);

        } else {
            empty_layout.setVisibility(View.GONE);
        }
        pullToRefreshSwipeListView.onRefreshComplete();
    }
}
