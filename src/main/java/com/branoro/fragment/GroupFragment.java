/*
 * Main list of the user's group chats, with a search bar header and pull-to-refresh. Normally a
 * tap opens the group's chat. When started with isLm, the list acts as a picker: a Direct type
 * starts ChooseContactGroupActivity, and any other type returns the jid to the caller. Loading
 * uses the same background fetch, sort and count path as the group chooser and ends in refreshView
 * on the UI thread, which also stops the pull indicator. Group add and remove events are merged
 * through count and handleDelay, while nickname changes only redraw rows.
 */
package com.branoro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshStickyListHeadersListView;
import com.branoro.adapter.GroupListAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.SearchBarBean;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.luckymoney.activity.ChooseContactGroupActivity_;
import com.branoro.luckymoney.model.LMType;
import com.lannonix.unicorn.tools.JavaUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RySession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@EFragment(R.layout.view_common_pullrefresh_stickylistheaderslistview)
public class GroupFragment extends MdBaseFragment {
    @ViewById
    PullToRefreshStickyListHeadersListView pullToRefreshListView;
    @Bean
    GroupListAdapter adapter;
    @ViewById
    View empty_layout;
    @Bean
    AdapterBean adapterBean;
    private StickyListHeadersListView stickyListHeadersListView;

    @Bean
    ConnectApplicationBean applicationBean;

    @Bean
    SearchBarBean searchBarBean;
    @SystemService
    LayoutInflater inflater;

    /**
     * Fragment arguments: isLm switches tap handling to picker mode, and type and quantity are
     * read only in that mode.
     */
    @FragmentArg
    boolean isLm;

    @FragmentArg
    LMType type;

    @FragmentArg
    int quantity;


    @AfterViews
    void afterViews() {
        stickyListHeadersListView = pullToRefreshListView.getRefreshableView();
        // The search bar is added as a list header, so it scrolls with the rows.
        stickyListHeadersListView.addHeaderView(searchBarBean.createGroupSearchBar());
        stickyListHeadersListView.setAdapter(adapter);
        // Only a pull down from the top starts a refresh, and over-scrolling does not start one.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        adapter.setOnMyItemClickListenter(new GroupListAdapter.MyOnItemClickListenter() {
            @Override
            public void onItemClick(View v, int pos) {
                RyGroupChat groupChat = adapter.getItem(pos);
                if (groupChat != null) {
                    if (isLm) {
                        // A Direct pick continues in ChooseContactGroupActivity with request code
                        // 100, passing type and quantity. This happens only for jids typed
                        // groupchat or discuss; any other type ignores the tap.
                        if (type == LMType.Direct) {
                            RyJidProperty.Type jidType = property.getType(groupChat.getJid());
                            if (jidType == RyJidProperty.Type.groupchat || jidType == RyJidProperty.Type.discuss) {
                                ChooseContactGroupActivity_.intent(getActivity()).jid(groupChat.getJid()).type(type).quantity(quantity).startForResult(100);
                            }
                        } else {
                            // Other types end the picker at once and return the jid under the
                            // "jid" extra with RESULT_OK.
                            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("jid", groupChat.getJid()));
                            getActivity().finish();
                        }
                    } else
                        startActivity(ConnectIntentBuilder.buildChat(groupChat.getJid()));
                }
            }
        });
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StickyListHeadersListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
                // A pull reloads from the local group manager through handleData, whose
                // refreshView ends the refresh animation.
                handleData();
            }
        });

        stickyListHeadersListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    applicationBean.getImageLoader().resume();
                } else {
                    applicationBean.getImageLoader().pause();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        adapter.setMultiMode(false);
        handleData();
    }

    /**
     * Leaves the group, or destroys it when this user's entry is listed as owner, then drops its
     * local messages and session. A jid with no known group does nothing, and a failure is logged
     * and shown as a toast.
     */
    @Background
    void quitGroup(String jid) {
        showLoading(false);
        try {
            RyGroupChat chat = groupChatManager.getGroupChat(jid);
            if (chat != null) {
                // the owner destroys the group, anyone else just leaves it
                for (RyGroupChat.Member member : chat.getMembers()) {
                    // Finds this user's own entry by matching member jids against the connection's
                    // jid.
                    if (XMPPUtils.sameJid(member.getJid(), connection.getJid(), false) && member.getType() == RyGroupChat.MemberType.owner) {
                        chat.destroy();
                        clearMessagesAndSession(jid);
                        // Needed here because the return skips the hideLoading at the end of the
                        // method.
                        hideLoading();
                        return;
                    }
                }
                // Reached when no owner entry matches this user, including when the member list is
                // empty.
                chat.quit();
                clearMessagesAndSession(jid);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            applicationBean.showToast(R.string.tips_group_del_fail);
        }

        hideLoading();
    }


    /**
     * Removing the session also drops the group's time from the session-based sort in handleData.
     */
    void clearMessagesAndSession(String jid) {
        messageManager.clear(jid);
        sessionManager.remove(jid);
    }

    /**
     * Refreshes the group manager with featureManager.getGroupChat(), then ends the pull indicator
     * on the UI thread. The activity check skips that step once the fragment is detached and
     * getActivity() returns null.
     */
    @Background
    void refreshData() {
        try {
            groupChatManager.refresh(featureManager.getGroupChat());
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pullToRefreshListView.onRefreshComplete();
                    }
                });
            }
        }
    }

    /**
     * Sorts owned groups first, then each part by newest session time, with groups that have no
     * session at time 0. Example: owner A updated at 50, member B at 100 and member C with no
     * session give the order A, B, C.
     */
    @Background
    void handleData() {
        showLoading(false);
        Collection<RyGroupChat> lists = null;
        Map<String, List<String>> multiHeadMap = new HashMap<String, List<String>>();
        Map<String, Integer> multiCount = new HashMap<String, Integer>();
        try {
            lists = JavaUtils.collectionToList(groupChatManager.getGroupChats());
            if (!lists.isEmpty()) {
                Collections.sort((List<RyGroupChat>) lists, new Comparator<RyGroupChat>() {

                    @Override
                    public int compare(RyGroupChat first, RyGroupChat second) {
                        RyGroupChat.MemberType firstMemberType = first.getMemberType();
                        RyGroupChat.MemberType secondMemberType = second.getMemberType();
                        if (firstMemberType == RyGroupChat.MemberType.owner && secondMemberType != RyGroupChat.MemberType.owner) {
                            return -1;
                        } else if (secondMemberType == RyGroupChat.MemberType.owner && firstMemberType != RyGroupChat.MemberType.owner) {
                            return 1;
                        } else {
                            Long firstGroupTime = new Long(0);
                            Long secondGroupTime = new Long(0);

                            RySession session1 = sessionManager.getSession(first.getJid());
                            if (null != session1) {
                                firstGroupTime = session1.getLastUpdateTime().getTime();
                            }
                            RySession session2 = sessionManager.getSession(second.getJid());
                            if (null != session2) {
                                secondGroupTime = session2.getLastUpdateTime().getTime();
                            }

                            return secondGroupTime.compareTo(firstGroupTime);
                        }
                    }
                });

                // Builds per-group data keyed by jid: in multi mode up to four member jids for
                // avatars, and always the total member count.
                for (RyGroupChat chat : lists) {
                    if (chat != null) {
                        int full = 0;
                        List<String> head = new ArrayList<String>();
                        Collection<RyGroupChat.Member> memberList =  chat.getMembers();
                        if (adapter.isMultiMode()) {
                            //获取头像
                            for(RyGroupChat.Member member : memberList) {
                                if (member != null) {
                                    if (!TextUtils.isEmpty(member.getJid())) {
                                        head.add(member.getJid());
                                        full++;
                                    }
                                }
                                // Checked after each member, so the loop stops once four jids are
                                // collected.
                                if (full > 3)
                                    break;
                            }
                            multiHeadMap.put(chat.getJid(), head);
                        }
                        multiCount.put(chat.getJid(), memberList.size());
                    }
                }

            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // Runs in finally, so the list, empty view and pull indicator update even after a
            // failure. lists is still null if getGroupChats threw.
            refreshView(lists, multiHeadMap, multiCount);
        }

        hideLoading();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<RyGroupChat> chats, Map<String, List<String>> multiHeadMap, Map<String, Integer> multiCount) {
        adapter.setData(chats);
        adapter.setMultiHeads(multiHeadMap);
        adapter.setMultiCount(multiCount);
        adapter.notifyDataSetChanged();
        // Ends the pull-to-refresh animation for reloads that a pull started.
        pullToRefreshListView.onRefreshComplete();
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Number of add or remove events whose delayed handleDelay call has not run yet.
     */
    private int count;

    /**
     * Each event schedules one call a second later. Example: three events arriving together raise
     * count to 3, and the three delayed calls bring it to 2, 1 and then 0. Only the last call
     * starts handleData, so a burst of events gives one reload a second after its last event.
     */
    @UiThread(delay = 1000, propagation = UiThread.Propagation.REUSE)
    void handleDelay() {
        count--;
        if (count <= 0) {
            handleData();
            count = 0;
        }
    }

    //加群
    public void onEventMainThread(RyGroupChatManager.RyEventXMPPGroupChatManagerChanged event) {
        // Counted rather than reloaded at once, so that bursts of changes are merged by
        // handleDelay.
        count++;
        handleDelay();
    }

    //删除群
    public void onEventMainThread(RyGroupChatManager.RyEventXMPPGroupChatRemove event) {
        // Removals go through the same merging as additions.
        count++;
        handleDelay();
    }


    //更新群的名称
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        // Redraws rows only when the changed jid is a known group and its nickname changed. Other
        // property changes are ignored.
        RyGroupChat groupChat = groupChatManager.getGroupChat(event.getJid());
        if (groupChat != null && event.isNickNameChanged()) {
            adapterBean.refreshView(adapter, true);
        }
    }
}
