/*
 * Shows the members of the discussion named by the jid extra, sorted and grouped by the pinyin of
 * each member's nickname, with a letter sidebar for jumping to a section. Once the views are
 * bound, a background load fetches the discussion and turns its member jids into sort models
 * through the inner facade. It then hands them to refreshView on the UI thread, which fills the
 * adapter and sizes the sidebar to the letters present. Tapping a member either returns its jid to
 * the caller when isRemind is set, or opens the member's card. A search screen returns a keyword
 * that filters the loaded list by nickname, and property-change events refresh the adapter when a
 * listed member changes.
 */
package com.branoro.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.branoro.adapter.DiscussionMemberAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.DiscussionBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.common.util.StringUtil;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.widget.Sidebar;
import com.branoro.widget.sidebar.DiscussionMemberSortModel;
import com.branoro.widget.sidebar.PinyinComparator;
import com.branoro.widget.sidebar.SortModel;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;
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
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@EActivity(R.layout.activity_group_member)
public class DiscussionMemberActivity extends MdBaseActivity {

    /**
     * Request code for the search screen; onActivityResult filters the list only when a result
     * comes back with this code.
     */
    public static final int FLAG_DISCUSSION = 1002;

    @ViewById
    StickyListHeadersListView group_member_list;
    @Bean
    DiscussionMemberAdapter adapter;

    @ViewById
    View empty_layout;
    @ViewById
    Sidebar sidebar;
    @ViewById
    TextView dialog_tv;

    /**
     * Full member list from the background load; it is kept unfiltered so that a search with an
     * empty keyword can restore it.
     */
    private List<DiscussionMemberSortModel> lists;
    private PinyinComparator pinyinComparator;

    @Extra
    String jid;

    @Bean
    DiscussionBean discussionBean;

    @Extra("is_remind")
    boolean isRemind;

    @Bean
    ApplicationBean applicationBean;

    @StringRes(com.branoro.core.R.string.warning_create_discussion_failure)
    String warning_create_discussion_failure;

    /**
     * One object serves as scroll, sidebar-touch and item-click listener; it is created only when
     * the jid is a discussion, before the background load calls createData on it.
     */
    private ListDataHandleFacade facade;
    @Bean
    AdapterBean adapterBean;

    /**
     * Groups the list listeners and the member-to-model conversion so they share the adapter and
     * the pinyin comparator.
     */
    private class ListDataHandleFacade implements AbsListView.OnScrollListener,
            Sidebar.OnTouchingChangedListener, AdapterView.OnItemClickListener {

        @Override
        public void onTouchingChanged(String s) {
            // The adapter gives -1 when no item belongs to the touched letter; the list then stays
            // where it is.
            int position = adapter.getPositionForSection(s);
            if (position != -1) {
                group_member_list.setSelection(position);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DiscussionMemberSortModel item = (DiscussionMemberSortModel) parent.getAdapter()
                    .getItem(position);
            if (item != null) {
                // In remind mode the picked jid goes back to the caller through the launching
                // intent and this screen closes; otherwise the member's card screen is started and
                // this one stays.
                if (isRemind) {
                    Intent intent = getIntent();
                    intent.putExtra("jid", item.getJid());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    startActivity(ConnectIntentBuilder.buildVCard(item.getJid()));
                }

            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Image loading is paused while the list scrolls or flings and resumes once it is
            // idle.
            if (scrollState == SCROLL_STATE_IDLE) {
                applicationBean.getImageLoader().resume();
            } else {
                applicationBean.getImageLoader().pause();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }

        /**
         * Builds one model per member jid holding the nickname, the uppercase toneless pinyin of
         * the trimmed nickname and its first letter as section key. For example, a nickname whose
         * pinyin is "zhangsan" gives pinyin "ZHANGSAN" and letter "Z". When the pinyin is empty,
         * the letter stays "". The result is ordered by running the pinyin comparator on the inner
         * sort models.
         */
        public List<DiscussionMemberSortModel> createData(final Collection<String> src) {
            List<DiscussionMemberSortModel> result = new ArrayList<DiscussionMemberSortModel>();
            DiscussionMemberSortModel DiscussionMemberModel;
            SortModel model;
            String keyword;
            for (String member : src) {
                DiscussionMemberModel = new DiscussionMemberSortModel();
                model = new SortModel();
                String name = property.getNickName(member);
                model.setName(name);
                keyword = PinyinHelper
                        .convertToPinyinString(model.getName().trim(), "", PinyinFormat.WITHOUT_TONE)
                        .toUpperCase();
                String sortString = "";
                if (!TextUtils.isEmpty(keyword) && keyword.length() > 0)
                    sortString = keyword.substring(0, 1);
                model.setPinyin(keyword);
                model.setLetters(sortString);
                DiscussionMemberModel.setJid(member);
                DiscussionMemberModel.setSortModel(model);
                result.add(DiscussionMemberModel);
            }
            if (!result.isEmpty()) {
                Collections.sort(result, new Comparator<DiscussionMemberSortModel>() {
                    @Override
                    public int compare(DiscussionMemberSortModel lhs, DiscussionMemberSortModel rhs) {
                        return pinyinComparator.compare(lhs.getSortModel(), rhs.getSortModel());
                    }
                });
            }
            return result;
        }

    }

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(com.branoro.core.R.string.discussion_member_title));
        lists = new ArrayList<DiscussionMemberSortModel>();
        pinyinComparator = new PinyinComparator();
        // Only discussion jids are handled; an empty jid or one of another type shows a toast and
        // closes the screen.
        final RyJidProperty.Type type = property.getType(jid);
        if (TextUtils.isEmpty(jid) || type != RyJidProperty.Type.discuss) {
            applicationBean.showToast("Jid类型不是讨论组");
            finish();
        } else {
            facade = new ListDataHandleFacade();
            // The adapter and listeners are attached before the load starts, so refreshView has a
            // bound list and sidebar to update.
            group_member_list.setAdapter(adapter);
            group_member_list.setOnScrollListener(facade);
            group_member_list.setOnItemClickListener(facade);
            sidebar.setOnTouchingChangedListener(facade);
            sidebar.setDialog(dialog_tv);
            initDataInBackground();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Keeps loaded members whose current nickname contains the keyword, looked up again rather
        // than read from the model. An empty keyword restores the full list. When nothing was
        // loaded, the view is not refreshed.
        if (resultCode == RESULT_OK && requestCode == FLAG_DISCUSSION) {
            if (data != null && data.hasExtra("result")) {
                String resultStr = data.getStringExtra("result");
                if (!TextUtils.isEmpty(resultStr)) {
                    List<DiscussionMemberSortModel> temp = new ArrayList<DiscussionMemberSortModel>();
                    if (lists != null && !lists.isEmpty()) {
                        for (DiscussionMemberSortModel item : lists) {
                            String nickNameStr = property.getNickName(item.getJid());
                            if (nickNameStr.contains(resultStr)) {
                                temp.add(item);
                            }
                        }
                        refreshView(temp);
                    }
                } else {
                    refreshView(lists);
                }
            }
        }
    }

    @Click(R.id.layout_search)
    void clickSearch() {
        CommonSearchActivity_.intent(DiscussionMemberActivity.this)
                .startForResult(FLAG_DISCUSSION);
    }

    @Background
    void initDataInBackground() {
        // Runs off the UI thread. Because refreshView sits in finally, it runs even when fetching
        // or converting fails. It then shows whatever lists holds, which is the empty list from
        // afterViews when the discussion is null.
        showLoading();
        try {
            RyDiscussion discussion = discussionManager.getDiscussion(jid);
            if (discussion != null) {
                lists = facade.createData(discussion.getMembers());
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshView(lists);
        }
        hideLoading();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<DiscussionMemberSortModel> lists) {
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
        // Collects each distinct section letter once, in list order, so the sidebar follows the
        // sorted order. The sidebar is 30dp wide and 20dp tall per letter; for example, five
        // letters give a height of 100dp.
        List<String> letters = new ArrayList<String>();
        for (DiscussionMemberSortModel item : adapter.getDatas()) {
            String letter = StringUtil.getLetter(item.getSortModel().getLetters());
            if (!letters.contains(letter)) {
                letters.add(letter);
            }
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ScreenUtil.dip2px(
                getBaseContext(), 30),
                ScreenUtil.dip2px(getBaseContext(), 20) * letters.size());
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        sidebar.setLayoutParams(lp);
        sidebar.setLetter(letters.toArray(new String[] {}));
    }

    @Background
    void inviteDiscussion(String roomJid, String[] jids) {
        discussionBean.joinDiscussionChat(roomJid, jids);
        goToChat();
    }

    @UiThread
    void goToChat() {
        startActivity(ConnectIntentBuilder.buildChat(jid));
    }

    @OnActivityResult(2)
    void onResultContactChooser(int resultCode, Intent intent) {
        if (resultCode == RESULT_OK && intent != null && intent.hasExtra("jids")) {
            String[] jids = (String[]) intent.getSerializableExtra("jids");
            if (property.getType(jid) == RyJidProperty.Type.discuss) {
                inviteDiscussion(jid, jids);
            }
        }
    }

    /**
     * Refreshes the adapter at most once per event, and only when the changed head image, nickname
     * or group belongs to a member in the list.
     */
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange change) {
        if (change.isHeadImageChanged() || change.isNickNameChanged() || change.isGroupChanged()) {
            for (DiscussionMemberSortModel item : adapter.getDatas()) {
                if (XMPPUtils.sameJid(item.getJid(), change.getJid(), false)) {
                    adapterBean.refreshView(adapter, true);
                    break;
                }
            }
        }
    }
}
