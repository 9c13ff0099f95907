/*
 * Shows the members of one group chat as a list with letter section headers and a side letter
 * index for jumping to a section. Once the views exist, afterViews checks that the passed jid is a
 * group chat, wires up the list, sidebar and click listeners, and then starts handleData on a
 * background thread. handleData gives each member a pinyin sort key and puts owners and admins
 * under "#". It sorts each role bucket and stores owners, then admins, then common members in the
 * shared lists field. refreshView hands any collection to the adapter and rebuilds the sidebar
 * from the letters present, and a search result from another screen filters lists by nickname and
 * reuses refreshView.
 */
package com.branoro.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.branoro.adapter.GroupMemberAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.common.util.StringUtil;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.widget.ActionSheet;
import com.branoro.widget.Sidebar;
import com.branoro.widget.sidebar.GroupMemberSortModel;
import com.branoro.widget.sidebar.PinyinComparator;
import com.branoro.widget.sidebar.SortModel;
import com.lannonix.unicorn.tools.JavaUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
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
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@EActivity(R.layout.activity_group_member)
public class GroupMemberActivity extends MdBaseActivity {

    /**
     * Request code for the search screen; onActivityResult only handles results that carry this
     * code together with RESULT_OK.
     */
    public static final int FLAG_GROUP = 1001;
    /**
     * Group jid to display; afterViews shows a toast and finishes the screen when property does
     * not report it as a groupchat jid.
     */
    @Extra
    String jid;

    @Bean
    AdapterBean adapterBean;
    @Bean
    ApplicationBean applicationBean;
    @Bean
    GroupMemberAdapter adapter;

    @ViewById
    StickyListHeadersListView group_member_list;
    @ViewById
    View empty_layout;
    @ViewById
    Sidebar sidebar;
    @ViewById
    TextView dialog_tv;


    /**
     * When true, tapping a member sends that member's jid back to the caller instead of opening
     * the member's card.
     */
    @Extra("is_remind")
    boolean isRemind;
    private PinyinComparator pinyinComparator;
    /**
     * Filled only by handleData, and search filtering only reads it, so an empty search can
     * restore the full list from it.
     */
    private List<GroupMemberSortModel> lists;//存放排序后的数据

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(com.branoro.core.R.string.group_member_title));
        lists = new ArrayList<>();
        pinyinComparator = new PinyinComparator();

        RyJidProperty.Type type = property.getType(jid);
        if (type != RyJidProperty.Type.groupchat) {
            //非群类型
            applicationBean.showToast("Jid类型不是群类型");
            finish();
        } else {
            // Listeners are attached before handleData runs so they are already in place when the
            // first data arrives.
            group_member_list.setAdapter(adapter);
            group_member_list.setVerticalScrollBarEnabled(false);
            sidebar.setOnTouchingChangedListener(new Sidebar.OnTouchingChangedListener() {
                @Override
                public void onTouchingChanged(String s) {
                    // The adapter returns -1 when no item has the touched letter, and in that case
                    // the list keeps its current position.
                    int position = adapter.getPositionForSection(s);
                    if (position != -1) {
                        group_member_list.setSelection(position);
                    }
                }
            });
            group_member_list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Image loading is paused during any scroll or fling and resumed only when the
                    // list comes to rest.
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
            group_member_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    //这里要利用adapter.getItem(position)来获取当前position所对应的对象
                    GroupMemberSortModel item = (GroupMemberSortModel) parent.getAdapter().getItem(position);
                    // Guards against a null item from the adapter, so a tap on such a row does
                    // nothing.
                    if (item != null) {
                        if (isRemind) {
                            // The intent that started this screen is reused as the result, so its
                            // original extras go back to the caller along with the chosen jid.
                            Intent intent = getIntent();
                            intent.putExtra("jid", item.getMember().getJid());
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            startActivity(ConnectIntentBuilder.buildVCard(item.getMember().getJid()));
                        }
                    }
                }
            });
            // The sidebar shows the currently touched letter in this text view.
            sidebar.setDialog(dialog_tv);
            handleData();
        }
    }

    /**
     * 点击搜索事件
     */
    @Click(R.id.bar_search_add_view)
    void clickSearch() {
        // The search screen's answer arrives in onActivityResult with the FLAG_GROUP request code.
        CommonSearchActivity_.intent(GroupMemberActivity.this).startForResult(FLAG_GROUP);
    }

    /**
     * Maps ActionSheet button indexes to two operations: index 0 is sort by time and index 1 is
     * join. Neither case and neither callback changes the list.
     */
    private ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {

        public static final int OperationSortByTime = 0;
        public static final int OperateJoin = OperationSortByTime + 1;

        @Override
        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
            switch (index) {
                case OperationSortByTime:
                    break;
                case OperateJoin:
                    break;
                default:
            }
        }

        @Override
        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing "result" extra is ignored entirely. An empty string restores the full list.
        if (resultCode == RESULT_OK && requestCode == FLAG_GROUP) {
            if (data != null && data.hasExtra("result")) {
                String resultStr = data.getStringExtra("result");
                //搜索输入框是否为空
                if (!TextUtils.isEmpty(resultStr)) {
                    //搜索输入框不为空，进行搜索操作
                    List<GroupMemberSortModel> temp = new ArrayList<>();
                    if (lists != null && !lists.isEmpty()) {
                        for (GroupMemberSortModel item : lists) {
                            // The match uses String.contains, so it is a case-sensitive substring
                            // test; for example, "an" matches a nickname containing "an" anywhere
                            // but not "AN".
                            String nickNameStr = property.getNickName(item.getMember().getJid());
                            if (nickNameStr.contains(resultStr)) {
                                temp.add(item);
                            }
                        }
                        // When lists is null or empty, no refresh happens and the view keeps
                        // whatever it was showing.
                        refreshView(temp);
                    }
                } else {
                    //为空，重新刷回列表列表数据
                    refreshView(lists);
                }
            }
        }
    }

    @Background
    void handleData() {
        showLoading();
        // The list is cleared first so that a repeated load cannot append duplicate members.
        lists.clear();
        try {
            RyGroupChat groupChat = groupChatManager.getGroupChat(jid);
            if (groupChat != null) {
                List<RyGroupChat.Member> members = JavaUtils.<RyGroupChat.Member>collectionToList(groupChat.getMembers());

                List<GroupMemberSortModel> owners = new ArrayList<>();
                List<GroupMemberSortModel> admins = new ArrayList<>();
                List<GroupMemberSortModel> commons = new ArrayList<>();
                if (members != null && !members.isEmpty()) {
                    for (RyGroupChat.Member member : members) {
                        GroupMemberSortModel model = new GroupMemberSortModel();
                        model.setMember(member);
                        SortModel sortModel = new SortModel();
                        sortModel.setName(property.getNickName(member.getJid()));
                        //汉字转换成拼音
                        String pinyin = PinyinHelper.convertToPinyinString(sortModel.getName().trim(), "", PinyinFormat.WITHOUT_TONE).toUpperCase();
                        String letters = "";
                        // An empty pinyin string leaves letters as "".
                        if (!TextUtils.isEmpty(pinyin) && pinyin.length() > 0) {
                            letters = pinyin.substring(0, 1);
                        }
                        sortModel.setPinyin(pinyin);
                        sortModel.setLetters(letters);
                        model.setSortModel(sortModel);

                        RyGroupChat.MemberType type = member.getType();
                        // Owners and admins are given "#" whatever their names are, so they share
                        // one section and one sidebar entry ahead of the alphabetic sections.
                        if (type != null && type == RyGroupChat.MemberType.owner) {
                            //[群主]项
                            model.getSortModel().setLetters("#");
                            owners.add(model);
                        } else if (type != null && type == RyGroupChat.MemberType.admin) {
                            //[管理员]项
                            model.getSortModel().setLetters("#");
                            admins.add(model);
                        } else {
                            //其它普通成员(比如：a,b,c,d...)
                            commons.add(model);
                        }
                    }
                }
                //排序
                if (!owners.isEmpty()) {
                    // Each bucket is sorted separately, so role order is kept across buckets and
                    // pinyin order applies only within a bucket.
                    Collections.sort(owners, new Comparator<GroupMemberSortModel>() {
                        @Override
                        public int compare(GroupMemberSortModel lhs, GroupMemberSortModel rhs) {
                            return pinyinComparator.compare(lhs.getSortModel(), rhs.getSortModel());
                        }
                    });
                }
                if (!admins.isEmpty()) {
                    Collections.sort(admins, new Comparator<GroupMemberSortModel>() {
                        @Override
                        public int compare(GroupMemberSortModel lhs, GroupMemberSortModel rhs) {
                            return pinyinComparator.compare(lhs.getSortModel(), rhs.getSortModel());
                        }
                    });
                }
                if (!commons.isEmpty()) {
                    Collections.sort(commons, new Comparator<GroupMemberSortModel>() {
                        @Override
                        public int compare(GroupMemberSortModel lhs, GroupMemberSortModel rhs) {
                            return pinyinComparator.compare(lhs.getSortModel(), rhs.getSortModel());
                        }
                    });
                }

                // Concatenation fixes the display order as owners, then admins, then common
                // members.
                lists.addAll(owners);
                lists.addAll(admins);
                lists.addAll(commons);
            }
        } catch (Exception e) {
            // Members are added to lists only after every member is processed. An exception before
            // that point leaves lists empty, and the finally block then shows the empty layout.
            FxLog.e(e.getMessage());
        } finally {
            // The list is refreshed whether loading succeeds or fails, so the loading state always
            // ends with a populated or an empty view.
            refreshView(lists);
        }
        hideLoading();
    }

    /**
     * With REUSE, a call that is already on the UI thread, such as the one from onActivityResult,
     * runs directly instead of being posted.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<GroupMemberSortModel> lists) {
        adapter.setData(lists);
        adapter.notifyDataSetChanged();

        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }

        List<String> letters = new ArrayList<>();
        // Distinct letters are collected in adapter order, so "#" comes first whenever there is an
        // owner or admin, followed by letters in sorted order.
        for (GroupMemberSortModel item : adapter.getDatas()) {
            String letter = StringUtil.getLetter(item.getSortModel().getLetters());
            if (!letters.contains(letter)) {
                letters.add(letter);//存放字母
            }
        }

        // The sidebar is 30dp wide and 20dp tall per letter, placed at the right edge and centred
        // vertically; five letters, for example, give a 100dp-tall bar.
        ViewGroup.LayoutParams layoutParam = new android.widget.FrameLayout.LayoutParams(
                ScreenUtil.dip2px(getBaseContext(), 30), ScreenUtil.dip2px(getBaseContext(), 20) * letters.size());
        android.widget.FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) layoutParam;
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        sidebar.setLayoutParams(params);

        sidebar.setLetter(letters.toArray(new String[0]));
    }


    /**
     * Header头像和名称发生变化时刷新界面列表
     */
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange change) {
        // Only changes to head image, nickname or group trigger a refresh, and the loop stops at
        // the first member whose jid matches, so each event refreshes the adapter at most once.
        if (change.isHeadImageChanged() || change.isNickNameChanged() || change.isGroupChanged()) {
            for (GroupMemberSortModel item : adapter.getDatas()) {
                if (XMPPUtils.sameJid(item.getMember().getJid(), change.getJid(), false)) {
                    //群成员头像和名称
                    adapterBean.refreshView(adapter, true);
                    break;
                }
            }
        }
    }

}
