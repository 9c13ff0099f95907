/*
 * Lets the user pick members of one group chat for a group call and returns their jids to the
 * caller. After the views are bound, handleData loads the group's members on a background thread
 * and orders them as owners, then admins, then ordinary members. refreshView shows them in a
 * sticky-header list with an alphabet sidebar. Selections go into jidList, which starts with the
 * user's own bare jid, and refreshSelected mirrors that list into the horizontal strip, the list
 * adapter and the OK button label. A search screen can filter the shown list by nickname, and OK
 * hands jidList back in the result.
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
import com.branoro.adapter.GroupCallAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.common.util.StringUtil;
import com.branoro.connect.R;
import com.branoro.tool.SelectAble;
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

/**
 * Implements SelectAble so that taps on list rows reach onSelect, which toggles the row and
 * updates the selection.
 */
@EActivity(R.layout.activity_group_call)
public class GroupCallActivity extends MdBaseActivity implements SelectAble<GroupMemberSortModel> {

    /**
     * Request code for the search screen; onActivityResult filters the list only when a result
     * comes back with this code.
     */
    public static final int FLAG_GROUP = 1001;
    /**
     * Upper bound on jidList's size, and the user's own jid counts toward it, so at most seven
     * others can be chosen. With eight entries, addJid refuses a ninth and shows a toast.
     */
    public static final int LIMIT = 8;

    /**
     * Full sorted member list built by handleData. It is kept so a search filter can be undone by
     * passing it back to refreshView.
     */
    private List<GroupMemberSortModel> lists;

    @ViewById
    StickyListHeadersListView group_member_list;
    @ViewById
    Sidebar sidebar;
    @ViewById
    View empty_layout;
    @ViewById(R.id.selected)
    RecyclerView selected;
    @ViewById(R.id.dialog_tv)
    TextView dialog_tv;
    @Bean
    ApplicationBean applicationBean;
    @Bean
    AdapterBean adapterBean;
    @Bean
    ContactChooseHorizontalAdapter contactChooseHorizontalAdapter;
    @Bean
    GroupCallAdapter adapter;
    @ViewById(R.id.ok)
    Button btOk;

    @Extra
    String jid;
    @Extra("is_remind")
    boolean isRemind;
    private PinyinComparator pinyinComparator;

    private String myJid;

    /**
     * Selected jids in selection order. The first entry is the user's own bare jid, which neither
     * tap handler removes. It is passed as-is in the result intent, so it is typed ArrayList.
     */
    ArrayList<String> jidList;

    public List<String> getJidList() {
        return jidList;
    }

    /**
     * Adds a jid unless the limit is reached. If the list was never set up, it is first created
     * with the user's own bare jid, so the limit check also counts the user.
     */
    public void addJid(String jid) {
        if(jidList==null) {
            jidList = new ArrayList<>();
            String myJid = XMPPUtils.parseBareAddress(connection.getJid());
            jidList.add(myJid);
        }
        // With LIMIT 8 and seven entries already, size is 7 and the jid is added. At 8 entries the
        // toast is shown and the list is unchanged.
        if(jidList.size()>=LIMIT) {
            applicationBean.showToast(String.format(getString(com.branoro.core.R.string.tips_chooser_limit), LIMIT));
        } else {
            jidList.add(jid);
        }
    }

    /**
     * Removes the first equal entry if present; an unknown jid changes nothing.
     */
    public void removeJid(String jid) {
        if (jidList.contains(jid)) {
            jidList.remove(jid);
        }
    }

    /**
     * Creates jidList, myJid and lists before any listener or the background load can touch them,
     * then wires both lists and the sidebar and finally starts handleData.
     */
    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(com.branoro.core.R.string.group_member_title));

        // The selection always begins with the user's own bare jid, which the tap handlers below
        // refuse to deselect.
        jidList = new ArrayList<>();

        myJid = XMPPUtils.parseBareAddress(connection.getJid());
        jidList.add(myJid);

        lists = new ArrayList<>();

        pinyinComparator = new PinyinComparator();

        property.getType(jid);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selected.setLayoutManager(manager);
        selected.setHasFixedSize(true);
        selected.setAdapter(contactChooseHorizontalAdapter);
        contactChooseHorizontalAdapter.setOnItemClickListener(new ContactChooseHorizontalAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Tapping a chip in the strip deselects that jid. The user's own chip is skipped,
                // compared by bare address.
                String item = contactChooseHorizontalAdapter.getDatas().get(position);
                if (item != null) {
                    String itemJid = XMPPUtils.parseBareAddress(item);
                    if(!itemJid.equals(myJid)) {
                        jidList.remove(item);
                        refreshSelected();
                    }
                }

            }
        });
        refreshSelected();

        adapter.setShowCheckBox(true);
        group_member_list.setAdapter(adapter);
        group_member_list.setVerticalScrollBarEnabled(false);
        sidebar.setOnTouchingChangedListener(new Sidebar.OnTouchingChangedListener() {
            @Override
            public void onTouchingChanged(String s) {
                // Jumps the list to the first member under the touched letter; -1 means no member
                // has that letter.
                int position = adapter.getPositionForSection(s);
                if (position != -1) {
                    group_member_list.setSelection(position);
                }
            }
        });
        group_member_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading pauses while the list moves and resumes only once scrolling has
                // stopped.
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
        group_member_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The user's own row is ignored, so it cannot be toggled off.
                GroupMemberSortModel item = (GroupMemberSortModel) parent.getAdapter().getItem(position);
                if (item != null) {
                    String myJid = XMPPUtils.parseBareAddress(connection.getJid());
                    if(!myJid.equals(item.getMember().getJid())) {
                        onSelect(item, view);
                    }
                }
            }
        });
        sidebar.setDialog(dialog_tv);

        handleData();

    }

    /**
     * Flips the row's checkbox and adds or removes the member's jid to match the new state.
     * refreshSelected then pushes jidList to both adapters and the button.
     */
    @Override
    public void onSelect(GroupMemberSortModel item, View view) {
        if (item != null) {
            CheckBox checkBox = (CheckBox) view.findViewById(com.branoro.core.R.id.checkbox);
            checkBox.toggle();
            if (checkBox.isChecked()) {
                addJid(item.getMember().getJid());
            } else {
                removeJid(item.getMember().getJid());
            }
            refreshSelected();
        }

    }

    /**
     * Runs inline when already on the UI thread, otherwise posts there. The strip scrolls to its
     * last chip so the newest pick is visible. The button count includes the user, e.g. 3 after
     * picking two members.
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
        btOk.setText(String.format(getString(com.branoro.core.R.string.call_limit), jidList.size()));
    }

    /**
     * jidList holds the user's own jid, so fewer than 2 entries means nobody else was chosen, and
     * only a toast appears. Otherwise the list goes back under the key jids and the screen closes.
     */
    @Click(R.id.ok)
    void clickOk(){
        if(!jidList.isEmpty()) {
            if(jidList.size()<2) {
                applicationBean.showToast("群呼人数不可以少于2人");
            } else {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("jids", jidList);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Opens the search screen for a nickname query, whose answer arrives in onActivityResult.
     */
    @Click(2131690790)
    void clickSearch() {
        CommonSearchActivity_.intent(this).startForResult(FLAG_GROUP);
    }

    /**
     * An empty query restores the full list. Otherwise only members whose nickname contains the
     * query are shown, e.g. query "An" keeps "Andy". The current selection in jidList is left
     * untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == FLAG_GROUP) {
            if (data != null && data.hasExtra("result")) {
                String result = data.getStringExtra("result");
                if (TextUtils.isEmpty(result)) {
                    refreshView(lists);
                    return;
                }
                List<GroupMemberSortModel> temp = new ArrayList<>();
                if (lists != null && !lists.isEmpty()) {
                    for (GroupMemberSortModel item : lists) {
                        String nickNameStr = property.getNickName(item.getMember().getJid());
                        if (nickNameStr.contains(result)) {
                            temp.add(item);
                        }
                    }
                    refreshView(temp);
                }
            }
        }
    }

    /**
     * Runs on a background thread. Each member gets a SortModel holding its nickname, its toneless
     * upper-case pinyin and the first letter, e.g. 张三 gives ZHANGSAN and Z. Owners and admins get
     * # instead, so they fall under one header. Each group is sorted with PinyinComparator and
     * appended in owner, admin, ordinary order.
     */
    @Background
    void handleData() {
        showLoading();
        // Cleared first so that a reload does not duplicate members.
        lists.clear();
        try {
            RyGroupChat groupChat = groupChatManager.getGroupChat(jid);
            if (groupChat != null) {
                List<RyGroupChat.Member> members = JavaUtils.collectionToList(groupChat.getMembers());
                List<GroupMemberSortModel> owners = new ArrayList<>();
                List<GroupMemberSortModel> admins = new ArrayList<>();
                List<GroupMemberSortModel> commons = new ArrayList<>();
                if (members != null && !members.isEmpty()) {
                    for (RyGroupChat.Member member : members) {
                        GroupMemberSortModel model = new GroupMemberSortModel();
                        model.setMember(member);
                        SortModel sortModel = new SortModel();
                        sortModel.setName(property.getNickName(member.getJid()));
                        String pinyin = PinyinHelper.convertToPinyinString(sortModel.getName().trim(), "", PinyinFormat.WITHOUT_TONE).toUpperCase();
                        String letters = "";
                        // A blank nickname leaves the letter empty.
                        if (!TextUtils.isEmpty(pinyin) && pinyin.length() > 0) {
                            letters = pinyin.substring(0, 1);
                        }
                        sortModel.setPinyin(pinyin);
                        sortModel.setLetters(letters);
                        model.setSortModel(sortModel);

                        RyGroupChat.MemberType type = member.getType();
                        if (type != null && type == RyGroupChat.MemberType.owner) {
                            model.getSortModel().setLetters("#");
                            owners.add(model);
                        } else if (type != null && type == RyGroupChat.MemberType.admin) {
                            model.getSortModel().setLetters("#");
                            admins.add(model);
                        } else {
                            commons.add(model);
                        }
                    }
                }
                if (!owners.isEmpty()) {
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
                lists.addAll(owners);
                lists.addAll(admins);
                lists.addAll(commons);
            }

        } catch (Exception e) {
            // Any failure is only logged. The finally block still shows whatever was collected,
            // which may be an empty list.
            FxLog.e(e.getMessage());
        } finally {
            refreshView(lists);
        }
        hideLoading();
    }

    /**
     * Shows the given members, toggles the empty view, and rebuilds the sidebar from the distinct
     * letters in display order. The sidebar is 30dp wide and 20dp tall per letter, so #, A and Z
     * give 60dp, centred on the right edge.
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
        for (GroupMemberSortModel item : adapter.getDatas()) {
            String letter = StringUtil.getLetter(item.getSortModel().getLetters());
            if (!letters.contains(letter)) {
                letters.add(letter);
            }
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ScreenUtil.dip2px(getBaseContext(), 30), ScreenUtil.dip2px(getBaseContext(), 20) * letters.size());
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        sidebar.setLayoutParams(lp);
        sidebar.setLetter(letters.toArray(new String[0]));
    }

    /**
     * Refreshes the list once when a head image, nickname or group change concerns any member now
     * shown; the loop stops at the first match.
     */
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        if (event.isHeadImageChanged() || event.isNickNameChanged() || event.isGroupChanged()) {
            for (GroupMemberSortModel item : adapter.getDatas()) {
                if (XMPPUtils.sameJid(item.getMember().getJid(), event.getJid(), false)) {
                    adapterBean.refreshView(adapter, true);
                    return;
                }
            }
        }
    }

}
