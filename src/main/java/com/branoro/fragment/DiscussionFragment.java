/*
 * Shows the user's discussions in a list. They are loaded on a serial background task, and the
 * sorted list, member heads and member counts are handed to the adapter on the UI thread. The list
 * reloads whenever the discussion manager posts a change, and its rows redraw when a discussion's
 * nickname changes. A tap either opens a chat or, in lucky-money mode, returns the discussion or
 * picks members from it. Image loading pauses while the list scrolls.
 */
package com.branoro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.branoro.adapter.DiscussionListAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.luckymoney.activity.ChooseContactGroupActivity_;
import com.branoro.luckymoney.model.LMType;
import com.lannonix.unicorn.tools.JavaUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussionManager;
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
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * The user's discussions, most recently active first, each with the heads of up to four members
 * and the member count; swiping a row offers to quit it. A tap opens the chat, or, with the
 * fragment arguments isLm, type and quantity, picks the discussion for a lucky money.
 */
@EFragment(R.layout.view_common_listview)
public class DiscussionFragment extends MdBaseFragment {

    @ViewById
    ListView listView;

    @ViewById
    View empty_layout;

    @Bean
    DiscussionListAdapter adapter;

    @Bean
    AdapterBean adapterBean;

    @Bean
    ConnectApplicationBean applicationBean;

    /**
     * True when the host opened this list to choose a discussion for a lucky money; type and
     * quantity matter only then.
     */
    @FragmentArg
    boolean isLm;

    @FragmentArg
    LMType type;

    @FragmentArg
    int quantity;

    @AfterViews
    void afterViews() {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RyDiscussion discussion = (RyDiscussion) parent.getAdapter().getItem(position);
                if (discussion == null) {
                    return;
                }
                // In lucky-money mode a Direct lucky money picks members of the discussion; any
                // other kind returns the discussion itself, as the group list does.
                if (isLm) {
                    if (type == LMType.Direct) {
                        // Only a jid typed as a discussion opens member picking; for any other
                        // type the tap does nothing.
                        if (property.getType(discussion.getJid()) == RyJidProperty.Type.discuss) {
                            // Request code 100 marks the result that comes back from the member
                            // picker.
                            ChooseContactGroupActivity_.intent(getActivity()).jid(discussion.getJid()).type(type).quantity(quantity).startForResult(100);
                        }
                    } else {
                        // The chosen jid goes back under the key jid, and the activity hosting
                        // this fragment closes.
                        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("jid", discussion.getJid()));
                        getActivity().finish();
                    }
                } else {
                    startActivity(ConnectIntentBuilder.buildChat(discussion.getJid()));
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The image loader is paused for any moving state and resumed only when scrolling
                // stops, so rows that fly past do not start loads.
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
        adapter.setMultiMode(true);
        // The first load starts once the views and listeners are in place.
        handleData();
    }

    /**
     * Loads the discussions sorted by their session's last update, newest first, with up to four
     * member heads and the member count of each.
     */
    @Background(serial = "DiscussionFragment")
    void handleData() {
        showLoading();
        Map<String, List<String>> multiHeadMap = new HashMap<String, List<String>>();
        Map<String, Integer> multiCount = new HashMap<String, Integer>();
        // Stays null if fetching the discussions fails; refreshView then receives null together
        // with empty maps.
        List<RyDiscussion> discussions = null;
        try {
            discussions = JavaUtils.collectionToList(discussionManager.getDiscussions());
            Collections.sort(discussions, new Comparator<RyDiscussion>() {
                @Override
                public int compare(RyDiscussion lhs, RyDiscussion rhs) {
                    // A discussion without a session counts as time 0 and sorts last. For example,
                    // lhs at 2000 and rhs at 1000 gives 1000.compareTo(2000) = -1, which puts lhs
                    // first.
                    Long lhsTime = 0L;
                    Long rhsTime = 0L;
                    RySession lhsSession = sessionManager.getSession(lhs.getJid());
                    if (lhsSession != null) {
                        lhsTime = lhsSession.getLastUpdateTime().getTime();
                    }
                    RySession rhsSession = sessionManager.getSession(rhs.getJid());
                    if (rhsSession != null) {
                        rhsTime = rhsSession.getLastUpdateTime().getTime();
                    }
                    return rhsTime.compareTo(lhsTime);
                }
            });
            for (RyDiscussion discussion : discussions) {
                if (discussion == null) {
                    continue;
                }
                List<String> heads = new ArrayList<String>();
                Collection<String> members = discussion.getMembers();
                // Empty member strings are skipped for the heads but are still counted in
                // members.size() below.
                for (String member : members) {
                    if (!TextUtils.isEmpty(member)) {
                        heads.add(member);
                    }
                    // The check comes after the add, so at most four heads are kept: with six
                    // members, the loop stops after the fourth.
                    if (heads.size() > 3) {
                        break;
                    }
                }
                // Both maps are keyed by discussion jid, so the adapter can look them up for each
                // row.
                multiCount.put(discussion.getJid(), members.size());
                multiHeadMap.put(discussion.getJid(), heads);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // This sits in finally, so the list updates even after a failure, showing whatever was
            // gathered by then.
            refreshView(discussions, multiHeadMap, multiCount);
        }
        // Runs after the UI refresh has been handed off, whether or not loading failed.
        hideLoading();
    }

    /**
     * REUSE calls straight through when already on the UI thread, and posts to it when called from
     * handleData's background thread.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<RyDiscussion> discussions, Map<String, List<String>> multiHeadMap, Map<String, Integer> multiCount) {
        adapter.setData(discussions);
        adapter.setMultiHeads(multiHeadMap);
        adapter.setMultiCount(multiCount);
        adapter.notifyDataSetChanged();
        // The empty layout shows whenever the adapter has no rows, which includes the case after a
        // failed load.
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

    /**
     * A discussion joined, left or quit reloads the list.
     */
    public void onEventMainThread(RyDiscussionManager.RyEventXMPPDiscussionManagerChanged event) {
        // handleData runs on the serial executor named DiscussionFragment, so reloads queue up
        // instead of overlapping.
        handleData();
    }

    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        // Only a nickname change of a jid that is one of the user's discussions redraws the rows;
        // other property changes are ignored here.
        if (event.isNickNameChanged() && discussionManager.getDiscussion(event.getJid()) != null) {
            adapterBean.refreshView(adapter, true);
        }
    }
}
