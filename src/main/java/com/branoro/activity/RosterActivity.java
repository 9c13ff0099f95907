/*
 * Shows the user's subscribed contacts, without the user's own account, sorted by the pinyin of
 * their nicknames, with an alphabet sidebar for jumping to a letter. handleData builds
 * RosterMemberSortModel entries on a background thread. refreshView installs them on the UI
 * thread, toggles the empty view, and sizes the sidebar to one cell per distinct first letter.
 * New-entry, removed-entry and roster-result events rebuild the whole list, while entry and
 * property changes only redraw when the affected jid is listed. Tapping a row opens that contact's
 * vCard, and the search button opens contact search with type "all".
 */
package com.branoro.activity;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.branoro.adapter.RosterMemberAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.RosterMemberSortModel;
import com.branoro.widget.Sidebar;
import com.branoro.widget.sidebar.PinyinComparator;
import com.branoro.widget.sidebar.SortModel;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyContactEntry;
import com.lannonix.unicorn.xmpp.interfaces.RyContactManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import opensource.jpinyin.PinyinFormat;
import opensource.jpinyin.PinyinHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@EActivity(R.layout.activity_group_member)
public class RosterActivity extends MdBaseActivity {

    @ViewById(R.id.group_member_list)
    StickyListHeadersListView listView;
    @ViewById(com.branoro.core.R.id.empty_layout)
    View empty_layout;
    @ViewById(R.id.sidebar)
    Sidebar sidebar;
    @ViewById(com.branoro.core.R.id.dialog)
    TextView dialogView;
    @Bean
    RosterMemberAdapter adapter;
    @Bean
    AdapterBean adapterBean;
    @Bean
    ApplicationBean applicationBean;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(com.branoro.core.R.string.roster_title));
        listView.setAdapter(adapter);
        listView.setVerticalScrollBarEnabled(false);
        sidebar.setOnTouchingChangedListener(new Sidebar.OnTouchingChangedListener() {
            @Override
            public void onTouchingChanged(String s) {
                // Maps the touched sidebar letter to the first list position in that section; -1
                // means no contact has that letter, so the list does not move.
                int position = adapter.getPositionForSection(s);
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row items are RosterMemberSortModel; a null item opens nothing.
                RosterMemberSortModel item = (RosterMemberSortModel) parent.getAdapter().getItem(position);
                if (item != null) {
                    startActivity(ConnectIntentBuilder.buildVCard(item.getJid()));
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading is paused while the list scrolls and resumed once it is idle.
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
        // The sidebar shows the touched letter in this view.
        sidebar.setDialog(dialogView);
        handleData();
    }

    @Click(R.id.search)
    void clickSearch() {
        ContactSearchActivity_.intent(this).searchType("all").start();
    }

    @Background
    void handleData() {
        showLoading();
        List<RosterMemberSortModel> lists = new ArrayList<>();
        try {
            for (RyContactEntry item : contactManager.getEntries()) {
                // Skips the user's own jid and any entry whose subscription check fails.
                if (!XMPPUtils.sameJid(item.getJid(), connection.getJid(), false) && item.isSubscription()) {
                    RosterMemberSortModel model = new RosterMemberSortModel();
                    SortModel sortModel = new SortModel();
                    String nickName = property.getNickName(item.getJid());
                    sortModel.setName(nickName);
                    // Contacts with an empty nickname get no letter; the pinyin conversion is
                    // skipped for them.
                    if (!TextUtils.isEmpty(sortModel.getName())) {
                        String pinyin = PinyinHelper.convertToPinyinString(sortModel.getName(),
                                "", PinyinFormat.WITHOUT_TONE);
                        // The section letter is the uppercased first character of the pinyin; for
                        // example, a nickname whose pinyin is "zhangsan" gets "Z".
                        sortModel.setLetters(pinyin.substring(0, 1).toUpperCase());
                    }
                    model.setJid(item.getJid());
                    model.setSortModel(sortModel);
                    lists.add(model);
                }
            }
            if (!lists.isEmpty()) {
                // Sorts by delegating each pair's SortModel to PinyinComparator.
                Collections.sort(lists, new SortGroupMemberByPinYin());
            }
        } catch (Exception e) {
            // An exception anywhere above stops the build, so the entries collected so far reach
            // refreshView, unsorted if sorting had not yet run.
            FxLog.e(e.getMessage());
        } finally {
            refreshView(lists);
        }
        hideLoading();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<RosterMemberSortModel> lists) {
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
        // Collects distinct letters in list order, keeping the first occurrence, so the sidebar
        // follows the sorted order.
        List<String> letter = new ArrayList<>();
        for (RosterMemberSortModel item : adapter.getDatas()) {
            if (!letter.contains(item.getSortModel().getLetters())) {
                letter.add(item.getSortModel().getLetters());
            }
        }
        // The sidebar is 30dp wide and 20dp tall per letter, converted to pixels; for example, 5
        // distinct letters give a 100dp-tall bar.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ScreenUtil.dip2px(getBaseContext(), 30), ScreenUtil
                .dip2px(getBaseContext(), 20) * letter.size());
        // Pins the sidebar to the right edge, centered vertically.
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        sidebar.setLayoutParams(lp);
        sidebar.setLetter(letter.toArray(new String[0]));
    }

    public void onEventMainThread(RyJidProperty.RyEventPropertyChange change) {
        if (change.isHeadImageChanged() || change.isNickNameChanged() || change.isGroupChanged()) {
            for (RosterMemberSortModel item : adapter.getDatas()) {
                // Stops at the first match, since one refresh redraws the whole adapter.
                if (XMPPUtils.sameJid(item.getJid(), change.getJid(), false)) {
                    adapterBean.refreshView(adapter, true);
                    break;
                }
            }
        }
    }

    /**
     * Adding, removing or reloading roster entries changes membership, so the full list is rebuilt
     * and re-sorted.
     */
    public void onEventMainThread(RyContactManager.RyEventXMPPContactEntryRemove event) {
        handleData();
    }

    public void onEventMainThread(RyContactManager.RyEventXMPPContactEntryNew event) {
        handleData();
    }

    public void onEventMainThread(RyContactManager.RyEventXMPPContactResult event) {
        handleData();
    }

    public void onEventMainThread(RyContactManager.RyEventXMPPContactEntryChange change) {
        // An entry change only redraws rows; it does not re-sort or re-letter the list.
        for (RosterMemberSortModel item : adapter.getDatas()) {
            if (XMPPUtils.sameJid(item.getJid(), change.getEntry().getJid(), false)) {
                adapterBean.refreshView(adapter, true);
                break;
            }
        }
    }

    private class SortGroupMemberByPinYin implements Comparator<RosterMemberSortModel> {
        private PinyinComparator pinyinComparator = new PinyinComparator();

        @Override
        public int compare(RosterMemberSortModel lhs, RosterMemberSortModel rhs) {
            // If either model is null the pair is treated as equal.
            if (lhs != null && rhs != null) {
                return pinyinComparator.compare(lhs.getSortModel(), rhs.getSortModel());
            }
            return 0;
        }
    }
}
