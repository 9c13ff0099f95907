/*
 * Lists discussions in a ContactChooserActivity and, on tap, opens the member chooser for the
 * chosen one. handleData loads the discussions on a serial background thread, orders them by their
 * session's last update time, and collects up to four member jids plus the member count for each
 * discussion. refreshView then hands all three to the adapter on the UI thread and toggles the
 * empty view. The EventBus handlers reload the whole list when the discussion set changes, but
 * only redraw the adapter when a message or nickname change concerns a known discussion.
 */
package com.branoro.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branoro.activity.ContactChooserActivity;
import com.branoro.adapter.DiscussionListAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.tool.SelectAble;
import com.lannonix.unicorn.tools.JavaUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussionManager;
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

@EFragment(R.layout.view_common_listview)
public class DiscussionChooseFragment extends MdBaseChooserFragment implements SelectAble<RyDiscussion> {

    private final static String TAG = "DiscussionChooseFragment";

    @ViewById
    ListView listView;

    @Bean
    DiscussionListAdapter adapter;

    @ViewById
    View empty_layout;

    @Bean
    ConnectApplicationBean applicationBean;

    @Bean
    AdapterBean adapterBean;

    @AfterViews
    void afterViews() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                RyDiscussion roomBean = (RyDiscussion) parent.getAdapter()
                        .getItem(position);
                onSelect(roomBean, view);
            }
        });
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
        // Multi mode is set on the adapter before the first load starts.
        adapter.setMultiMode(true);
        handleData();
    }

    /**
     * A null item is ignored; otherwise the discussion jid goes to a new member-list chooser under
     * the "jid" argument, and the cast requires the host to be a ContactChooserActivity.
     */
    @Override
    public void onSelect(RyDiscussion ryDiscussion, View view) {
        if (ryDiscussion == null)
            return;
        MdBaseChooserFragment fnf = new DiscussionMemberListChooserFragment_();
        Bundle dbundle = new Bundle();
        dbundle.putString("jid", ryDiscussion.getJid());
        fnf.setArguments(dbundle);
        ((ContactChooserActivity) getActivity()).changeFragment(fnf);
    }

    @Override
    public void refresh() {
        adapterBean.refreshView(adapter, false);
    }

    /**
     * The serial key queues calls one after another, so a reload triggered by an event does not
     * overlap one already running. Loading is shown for the whole run.
     */
    @Background(serial = "DiscussionChooseFragment")
    void handleData() {
        showLoading();
        Map<String, List<String>> multiHeadMap = new HashMap<>();
        Map<String, Integer> multiCount = new HashMap<>();
        List<RyDiscussion> roomBeans = null;
        try {
            // discussionManager and sessionManager are inherited; any exception from here on is
            // logged, and whatever was built so far still goes to refreshView.
            Collection<RyDiscussion> rooms = discussionManager.getDiscussions();
            roomBeans = JavaUtils.collectionToList(rooms);
            if (!roomBeans.isEmpty()) {
                Collections.sort(roomBeans, new Comparator<RyDiscussion>() {
                    @Override
                    public int compare(RyDiscussion lhs, RyDiscussion rhs) {
                        // A discussion without a session counts as time 0, and comparing rhs to
                        // lhs sorts newest first: for times 200 and 100 the result is -1, so the
                        // 200 discussion comes first.
                        Long lhsTime = new Long(0);
                        Long rhsTime = new Long(0);
                        RySession lhsSession = sessionManager.getSession(lhs.getJid());
                        if (lhsSession != null)
                            lhsTime = lhsSession.getLastUpdateTime().getTime();
                        RySession rhsSession = sessionManager.getSession(rhs.getJid());
                        if (rhsSession != null)
                            rhsTime = rhsSession.getLastUpdateTime().getTime();
                        return rhsTime.compareTo(lhsTime);
                    }
                });
                for (RyDiscussion r : roomBeans) {
                    if (r == null)
                        continue;
                    // Member jids are collected in order, skipping null or empty ones; the check
                    // after each member stops once four have been added, so members a to g give a,
                    // b, c, d.
                    List<String> multiHeads = new ArrayList<String>();
                    Collection<String> memberJids = r.getMembers();
                    int index = 0;
                    for (String memberJid : memberJids) {
                        if (memberJid != null && !TextUtils.isEmpty(memberJid)) {
                            index++;
                            multiHeads.add(memberJid);
                        }
                        if (index > 3)
                            break;
                    }
                    // The count is the full size of the member collection, including null or empty
                    // jids that were skipped as heads.
                    multiCount.put(r.getJid(), memberJids.size());
                    multiHeadMap.put(r.getJid(), multiHeads);
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {

            // Called from finally so the UI updates even on failure; roomBeans is still null if
            // loading the discussions threw.
            refreshView(roomBeans, multiHeadMap, multiCount);
        }
        hideLoading();
    }

    /**
     * REUSE runs directly on the UI thread or posts there; list, heads and counts are set together
     * before a single notify, and the empty view shows when no rows remain.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<RyDiscussion> bs, Map<String, List<String>> multiHeadMap, Map<String, Integer> multiCount) {

        adapter.setData(bs);
        adapter.setMultiHeads(multiHeadMap);
        adapter.setMultiCount(multiCount);
        adapter.notifyDataSetChanged();
        if (adapter.getCount() <= 0) {

            empty_layout.setVisibility(View.VISIBLE);

        } else {

            empty_layout.setVisibility(View.GONE);

        }

    }

    /**
     * Any change to the discussion set reloads everything through the serial background queue.
     */
    public void onEventMainThread(RyDiscussionManager.RyEventXMPPDiscussionManagerChanged event) {
        handleData();
    }

    /**
     * Received and sent messages only redraw the adapter, and only when the jid belongs to a known
     * discussion; the list is not reloaded or re-sorted.
     */
    public void onEventMainThread(RyMessageManager.RyEventMessageReceived event) {
        RyDiscussion room = discussionManager.getDiscussion(event.getJid());
        if (room != null)
            adapterBean.refreshView(adapter, true);
    }

    public void onEventMainThread(RyMessageManager.RyEventMessageSent event) {
        RyDiscussion room = discussionManager.getDiscussion(event.getJid());
        if (room != null)
            adapterBean.refreshView(adapter, true);
    }

    /**
     * Only nickname changes on a discussion jid redraw the list; other property changes are
     * ignored.
     */
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        if (event.isNickNameChanged()) {
            RyDiscussion room = discussionManager.getDiscussion(event.getJid());
            if (room != null) {
                adapterBean.refreshView(adapter, true);
            }
        }
    }
}
