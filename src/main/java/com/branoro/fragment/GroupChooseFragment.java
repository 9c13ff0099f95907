/*
 * Lists the user's group chats so one can be picked, and a pick opens that group's member chooser
 * inside the hosting ContactChooserActivity. afterViews wires the adapter and scroll handling,
 * then starts handleData on a background thread. handleData fetches, sorts and counts the groups
 * and hands the results to refreshView on the UI thread. Event handlers reload the whole list when
 * the set of groups changes, and only redraw rows when a group message arrives or a group nickname
 * changes.
 */
package com.branoro.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import com.handmark.pulltorefresh.library.PullToRefreshStickyListHeadersListView;
import com.branoro.activity.ContactChooserActivity;
import com.branoro.adapter.GroupListAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.tool.SelectAble;
import com.lannonix.unicorn.tools.JavaUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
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
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@EFragment(R.layout.view_common_pullrefresh_stickylistheaderslistview)
public class GroupChooseFragment extends MdBaseChooserFragment implements SelectAble<RyGroupChat> {
    @ViewById
    View empty_layout;
    @Bean
    GroupListAdapter adapter;
    @ViewById
    PullToRefreshStickyListHeadersListView pullToRefreshListView;

    /**
     * Inner list taken from the pull-to-refresh wrapper; the adapter and scroll listener are set
     * on it, not on the wrapper.
     */
    private StickyListHeadersListView stickyListHeadersListView;

    @AfterViews
    void afterViews() {
        stickyListHeadersListView = pullToRefreshListView.getRefreshableView();
        stickyListHeadersListView.setAdapter(adapter);
        adapter.setOnMyItemClickListenter(new GroupListAdapter.MyOnItemClickListenter() {
            @Override
            public void onItemClick(View v, int pos) {
                RyGroupChat groupChat = adapter.getItem(pos);
                onSelect(groupChat, v);
            }
        });
        // Pauses the image loader while the list moves and resumes it once scrolling stops, so
        // avatar loading does not compete with scrolling.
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
        // Multi mode is switched off before the first load, so handleData skips collecting avatar
        // jids and only records member counts.
        adapter.setMultiMode(false);
        handleData();
    }

    @Bean
    AdapterBean adapterBean;
    @Bean
    ConnectApplicationBean applicationBean;

    /**
     * Opens the member chooser for the picked group, passing its jid under the "jid" key. The cast
     * assumes the host is a ContactChooserActivity, and a null group does nothing.
     */
    @Override
    public void onSelect(RyGroupChat groupChat, View view) {
        if (groupChat != null) {
            MdBaseChooserFragment fragment = new GroupMemberListChooserFragment_();
            Bundle bundle = new Bundle();
            bundle.putString("jid", groupChat.getJid());
            fragment.setArguments(bundle);
            ((ContactChooserActivity)getActivity()).changeFragment(fragment);

        }
    }

    @Override
    public void refresh() {
        // Redraws the current rows through AdapterBean without fetching the group list again.
        adapterBean.refreshView(adapter, false);
    }

    /**
     * Runs on a background thread and goes fetch, sort, build per-group data, then refreshView.
     */
    @Background
    void handleData() {
        showLoading();
        Collection<RyGroupChat> lists = null;
        Map<String, List<String>> multiHeadMap = new HashMap<String, List<String>>();
        Map<String, Integer> multiCount = new HashMap<String, Integer>();
        try {
            // Turned into a list because Collections.sort needs one, and the cast below relies on
            // it.
            lists = JavaUtils.collectionToList(groupChatManager.getGroupChats());
            if (!lists.isEmpty()) {
                // Groups the user owns come first. Owned groups and the rest are each ordered by the
                // last update time of their session, newest first. A group with no session counts as
                // time 0, so it sorts after every such group with a session.
                Collections.sort((List<RyGroupChat>) lists, new Comparator<RyGroupChat>() {

                    @Override
                    public int compare(RyGroupChat first, RyGroupChat second) {
                        RyGroupChat.MemberType firstMemberType = first.getMemberType();
                        RyGroupChat.MemberType secondMemberType = second.getMemberType();
                        FxLog.i("compare :" + firstMemberType + "," + secondMemberType);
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

                            // Arguments are reversed so newer times come first: with first at 200
                            // and second at 100 this returns a negative value, which places first
                            // ahead.
                            return secondGroupTime.compareTo(firstGroupTime);
                        }
                    }
                });

                for (RyGroupChat chat : lists) {
                    if (chat != null) {
                        int full = 0;
                        List<String> head = new ArrayList<String>();
                        Collection<RyGroupChat.Member> memberList =  chat.getMembers();
                        // Avatar jids are gathered only in multi mode. Null members and members
                        // with an empty jid are skipped.
                        if (adapter.isMultiMode()) {
                            //获取头像
                            for(RyGroupChat.Member member : memberList) {
                                if (member != null) {
                                    if (!TextUtils.isEmpty(member.getJid())) {
                                        head.add(member.getJid());
                                        full++;
                                    }
                                }
                                // The check runs after every member, so at most four jids are
                                // kept: after the fourth add, full is 4 and the loop stops.
                                if (full > 3)
                                    break;
                            }
                            multiHeadMap.put(chat.getJid(), head);
                        }
                        // The count is the full collection size, including members skipped above.
                        multiCount.put(chat.getJid(), memberList.size());
                    }
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // Runs in finally, so the adapter and empty view update even when loading throws. It
            // then gets what was built so far, and lists is still null if getGroupChats itself
            // threw.
            refreshView(lists, multiHeadMap, multiCount);
        }

        // Also reached after a caught exception, because the catch swallows it.
        hideLoading();
    }

    /**
     * REUSE runs the body at once when already on the UI thread and otherwise posts it there. The
     * empty placeholder follows the adapter's row count.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<RyGroupChat> chats, Map<String, List<String>> multiHeadMap, Map<String, Integer> multiCount) {
        adapter.setData(chats);
        adapter.setMultiHeads(multiHeadMap);
        adapter.setMultiCount(multiCount);
        adapter.notifyDataSetChanged();
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

    //加群
    public void onEventMainThread(RyGroupChatManager.RyEventXMPPGroupChatManagerChanged event) {
        // Any change to the set of groups triggers a full reload with fresh sorting and counts.
        handleData();
    }

    /**
     * Only messages whose jid is a known group redraw the list, and other chats are ignored.
     * handleData is not called, so the group list is not fetched again.
     */
    public void onEventMainThread(RyMessageManager.RyEventMessageReceived event) {
        RyGroupChat groupChat = groupChatManager.getGroupChat(event.getJid());
        if (null != groupChat) {
            adapterBean.refreshView(adapter, true);
        }
    }

    /**
     * Uses the same filter for sent messages.
     */
    public void onEventMainThread(RyMessageManager.RyEventMessageSent event) {
        RyGroupChat groupChat = groupChatManager.getGroupChat(event.getJid());
        if (null != groupChat) {
            adapterBean.refreshView(adapter, true);
        }
    }

    /**
     * Only nickname changes on a group jid cause a redraw.
     */
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        if (event.isNickNameChanged()) {
            RyGroupChat groupChat = groupChatManager.getGroupChat(event.getJid());
            if (groupChat != null) {
                adapterBean.refreshView(adapter, true);
            }
        }
    }
}
