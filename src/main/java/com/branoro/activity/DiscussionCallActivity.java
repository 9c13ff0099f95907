/*
 * Lets the user pick members of one discussion for a group call and hands the picked JIDs back to
 * the caller. The members of the discussion named by the jid extra are loaded on a background
 * thread, turned into rows sorted by pinyin, and shown in a sticky-header list with a letter
 * sidebar. Tapping a row or a chip in the horizontal strip changes jidList, and refreshSelected
 * then pushes that list to both adapters and the OK label. jidList starts with the user's own bare
 * JID, and OK returns it as the "jids" result.
 */
package com.branoro.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.branoro.adapter.ContactChooseHorizontalAdapter;
import com.branoro.adapter.DiscussionCallAdapter;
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

/**
 * 群呼界面
 */
@EActivity(R.layout.activity_group_call)
public class DiscussionCallActivity extends MdBaseActivity {

    /**
     * Request code for the search screen, matched again in onActivityResult.
     */
    public static final int FLAG_DISCUSSION = 1002;

    /**
     * Cap on jidList size, counting the user's own JID, so at most seven others can be picked.
     */
    public static final int LIMIT = 8;

    @Bean
    DiscussionBean discussionBean;

    @Bean
    DiscussionCallAdapter adapter;

    @Bean
    AdapterBean adapterBean;

    @Bean
    ApplicationBean applicationBean;

    @Bean
    ContactChooseHorizontalAdapter contactChooseHorizontalAdapter;

    @ViewById
    StickyListHeadersListView group_member_list;

    @ViewById
    Sidebar sidebar;

    @ViewById(R.id.dialog_tv)
    TextView dialog_tv;

    @ViewById
    View empty_layout;

    @ViewById
    RecyclerView selected;

    @ViewById(R.id.ok)
    Button btOk;

    @Extra("is_remind")
    boolean	isRemind;
    @Extra
    String jid;

    /**
     * Chosen bare JIDs in pick order, seeded with the user's own JID in afterViews. The same list
     * is handed to both adapters and returned from clickOk.
     */
    ArrayList<String> jidList;

    @StringRes(com.branoro.core.R.string.warning_create_discussion_failure)
    String warning_create_discussion_failure;

    public List<String> getJidList() {
        return jidList;
    }

    /**
     * Once the list holds LIMIT entries it shows a toast with the limit and leaves the list
     * unchanged. Example: own JID plus seven picks gives size 8, so the next pick is refused. If
     * the list is still null, it is first created and seeded with the user's own bare JID.
     */
    public void addJid(String jid) {
        if (jidList == null) {
            jidList = new ArrayList<>();
            String myJid = XMPPUtils.parseBareAddress(connection.getJid());
            jidList.add(myJid);
        }

        if (jidList.size() >= LIMIT) {
            applicationBean.showToast(String.format(getString(com.branoro.core.R.string.tips_chooser_limit), LIMIT));
            return;
        }

        jidList.add(jid);
    }

    /**
     * Removes the first matching entry; an absent JID is a no-op.
     */
    public void removeJid(String jid) {
        if (jidList.contains(jid)) {
            jidList.remove(jid);
        }
    }

    /**
     * Full sorted member list from the background load, kept so search results can be filtered
     * from it and reset to it.
     */
    private List<DiscussionMemberSortModel> lists;

    private ListDataHandleFacade facade;
    private PinyinComparator pinyinComparator;

    /**
     * jidList and myJid must be set before the chip listener and refreshSelected use them. facade
     * must exist before initDataInBackground, which calls facade.createData.
     */
    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle("群呼");
        jidList = new ArrayList<>();
        myJid = XMPPUtils.parseBareAddress(connection.getJid());
        jidList.add(myJid);

        lists = new ArrayList<>();
        pinyinComparator = new PinyinComparator();

        property.getType(jid);

        LinearLayoutManager manager=new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selected.setLayoutManager(manager);
        selected.setHasFixedSize(true);
        selected.setAdapter(contactChooseHorizontalAdapter);
        // Tapping a chip drops that JID and refreshes, except for the chip whose bare JID equals
        // the user's own, so the user cannot be removed this way.
        contactChooseHorizontalAdapter.setOnItemClickListener(new ContactChooseHorizontalAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v,  int position) {
                String item = contactChooseHorizontalAdapter.getDatas().get(position);
                if (item != null) {
                    String  itemJid= XMPPUtils.parseBareAddress(item);
                    if (!itemJid.equals(myJid)) {
                        jidList.remove(item);
                        refreshSelected();

                    }
                }
            }
        });
        refreshSelected();


        // Rows show checkboxes, which are toggled in onSelect.
        adapter.setShowCheckBox(true);

        facade = new ListDataHandleFacade();
        group_member_list.setAdapter(adapter);
        group_member_list.setOnScrollListener(facade);
        group_member_list.setOnItemClickListener(facade);

        sidebar.setOnTouchingChangedListener(facade);
        sidebar.setDialog(dialog_tv);

        initDataInBackground();
    }
    private String myJid;

    /**
     * Search result handler: keeps loaded members whose nickname contains the returned text, e.g.
     * "李" keeps every member with 李 in the nickname. An empty result restores the full list, and
     * if no members are loaded the view is left as is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == FLAG_DISCUSSION && data != null && data
                .hasExtra("result")) {
            String resultStr = data.getStringExtra("result");
            if (!TextUtils.isEmpty(resultStr)) {

                List<DiscussionMemberSortModel> temp = new ArrayList<>();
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

    /**
     * Toggles the row's checkbox first, then adds or removes the JID according to the new checked
     * state, so a refused add still leaves the box toggled until refreshSelected rebinds.
     */
    public void onSelect(DiscussionMemberSortModel item, View view) {
        if (item != null) {
            CheckBox checkBox = (CheckBox) view.findViewById(com.branoro.core.R.id.checkbox);
            checkBox.toggle();
            if (checkBox.isChecked()) {
                addJid(item.getJid());
            } else {
                removeJid(item.getJid());
            }
            refreshSelected();
        }

    }



    /**
     * With REUSE propagation the body runs at once when already on the UI thread and is posted
     * there otherwise. It scrolls the strip to its last chip so the newest pick stays visible.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void refreshSelected() {
        contactChooseHorizontalAdapter.setData(getJidList());
        contactChooseHorizontalAdapter.notifyDataSetChanged();
        if (contactChooseHorizontalAdapter.getItemCount() > 0) {
            selected.smoothScrollToPosition(contactChooseHorizontalAdapter.getItemCount() - 1);
        }
        adapter.setJids(jidList);
        adapter.notifyDataSetChanged();
        // The count shown includes the user's own JID.
        btOk.setText(
                String.format(getString(com.branoro.core.R.string.call_limit), jidList.size()));
    }

    /**
     * Needs at least two entries, meaning the user plus one other; an empty list does nothing at
     * all.
     */
    @Click(R.id.ok)
    void clickOk() {

        if (!jidList.isEmpty()) {
            if (jidList.size()<2){
                applicationBean.showToast("群呼人数不可以少于2人");
            }else {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("jids", jidList);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }


    /**
     * Opens the search screen; its text comes back through onActivityResult with FLAG_DISCUSSION.
     */
    @Click(2131690790)
    void clickSearch() {
        CommonSearchActivity_.intent(this).startForResult(FLAG_DISCUSSION);
    }

    /**
     * Runs off the UI thread. refreshView sits in finally so the list, empty view and sidebar are
     * redrawn even when loading throws. In that case lists stays the empty list from afterViews
     * and the empty layout shows.
     */
    @Background
    void initDataInBackground() {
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

    /**
     * Shows the empty layout when there are no rows, then collects each distinct index letter in
     * row order for the sidebar. The sidebar is 30dp wide and 20dp tall per letter, e.g. three
     * letters give 60dp, centred on the right edge.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<DiscussionMemberSortModel> lists) {
        adapter.setData(lists);
        adapter.notifyDataSetChanged();

        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }

        List<String> letters = new ArrayList<>();
        for (DiscussionMemberSortModel item : adapter.getDatas()) {
            String letter = StringUtil.getLetter(item.getSortModel().getLetters());
            if (!letters.contains(letter)) {
                letters.add(letter);
            }
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ScreenUtil.dip2px(getBaseContext(), 30), ScreenUtil.dip2px(getBaseContext(), 20) * letters.size());
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        sidebar.setLayoutParams(lp);
        sidebar.setLetter(letters.toArray(new String[0]));
    }

    /**
     * Joins on the background thread, then opens the chat on the UI thread.
     */
    @Background
    void inviteDiscussion(String roomJid, String[] jids) {
        discussionBean.joinDiscussionChat(roomJid, jids);
        goToChat();
    }

    @UiThread
    void goToChat() {
        startActivity(ConnectIntentBuilder.buildChat(jid));
    }

    /**
     * Contact chooser result with request code 2; the picked JIDs are invited only when jid is a
     * discussion.
     */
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
     * Event-bus handler for avatar, nickname or group changes. It refreshes the list once if the
     * changed JID matches any row, and stops looking after the first match.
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

    /**
     * One object serves as scroll, sidebar-touch and item-click listener for the member list.
     */
    private class ListDataHandleFacade implements AbsListView.OnScrollListener, Sidebar.OnTouchingChangedListener,AdapterView.OnItemClickListener {

        @Override
        public void onTouchingChanged(String letter) {
            // -1 means no row starts with that letter, so the list stays where it is.
            int position = adapter.getPositionForSection(letter);
            if (position != -1) {
                group_member_list.setSelection(position);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DiscussionMemberSortModel item = (DiscussionMemberSortModel) parent.getAdapter().getItem(position);
            if (item != null) {
                if (item != null) {
                    String  myJid= XMPPUtils.parseBareAddress(connection.getJid());
                    // The user's own row cannot be toggled.
                    if (!myJid.equals(item.getJid())) {
                        onSelect(item, view);
                    }
                }

            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Image loading is paused while the list moves and resumed when it comes to rest.
            if (scrollState == SCROLL_STATE_IDLE) {
                applicationBean.getImageLoader().resume();
            } else {
                applicationBean.getImageLoader().pause();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }

        /**
         * Builds one row per member JID from its nickname. The nickname is converted to toneless,
         * unseparated, upper-case pinyin, and its first character becomes the index letter, e.g.
         * "王五" gives "WANGWU" and "W". An empty pinyin leaves the letter empty. Rows are then
         * sorted with PinyinComparator on their sort models.
         */
        public List<DiscussionMemberSortModel> createData(Collection<String> src) {
            List<DiscussionMemberSortModel> result = new ArrayList<>();
            for (String member : src) {
                DiscussionMemberSortModel model = new DiscussionMemberSortModel();
                SortModel sortModel = new SortModel();
                sortModel.setName(property.getNickName(member));
                String pinyin = PinyinHelper.convertToPinyinString(sortModel.getName().trim(), "", PinyinFormat.WITHOUT_TONE).toUpperCase();
                String letters = "";
                if (!TextUtils.isEmpty(pinyin) && pinyin.length() > 0) {
                    letters = pinyin.substring(0, 1);
                }
                sortModel.setPinyin(pinyin);
                sortModel.setLetters(letters);
                model.setJid(member);
                model.setSortModel(sortModel);
                result.add(model);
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

}
