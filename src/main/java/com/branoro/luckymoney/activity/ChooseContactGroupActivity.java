/*
 * Lets the user pick members of the group chat or discussion identified by jid. The caller gives
 * quantity, the exact number of members to pick. afterViews checks jid and wires the member grid,
 * the horizontal strip of picked avatars and the confirm button. It then calls handleData, which
 * loads member jids into memberLists off the UI thread and passes them to refreshView on the UI
 * thread. Taps toggle entries in the grid adapter's selection list, which the strip and the button
 * both read. A search result filters memberLists by nickname, and sure() returns the group jid
 * with the picked jids.
 */
package com.branoro.luckymoney.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.branoro.ConnectApplication;
import com.branoro.activity.CommonSearchActivity_;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.luckymoney.adapter.ContactGroupAdapter;
import com.branoro.luckymoney.model.LMType;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * 群选择
 */
@EActivity(R.layout.activity_lm_choose_contacts_group)
public class ChooseContactGroupActivity extends MdBaseActivity {
    @App
    ConnectApplication application;

    @StringRes
    String lm_tips_choose_limit;
    @StringRes
    String lm_contact_choose;
    @ViewById
    PullToRefreshGridView gv_members;
    @ViewById
    Button btn_sure;
    @StringRes
    String lm_tips_choose_ok;
    @ViewById
    View empty_layout;

    /**
     * Serves as both the upper limit on picks and the exact count that enables the confirm button.
     */
    @Extra
    int quantity;
    @Extra
    String jid;
    @Extra
    LMType type;
    @Extra
    String[] unSelect;
    @Bean
    ContactGroupAdapter adapter;
    @Bean
    ConnectApplicationBean applicationBean;
    /**
     * Full, unfiltered member list from the last load; search filtering always starts from this
     * list, never from what the grid currently shows.
     */
    private List<String> memberLists;
    /**
     * Request code for the search screen, matched again in onActivityResult.
     */
    public static final int FLAG_CONTACT = 1003;


    @ViewById
    RecyclerView ll_selecteds;
    private SelectAdapter selectAdapter;

    @ViewById
    View search;

    @AfterViews
    void afterViews() {
        memberLists = new ArrayList<>();
        getCustomActionBar().setTitle(lm_contact_choose);
        getCustomActionBar().showBottomLine(true);
        // Without a jid there is nothing to load, so the screen closes before any view is wired.
        if (TextUtils.isEmpty(jid)) {
            finish();
            return;
        }
        // Only group chats and discussions get a wired grid and a data load; for any other jid
        // type the screen stays up with just its title.
        if (property.getType(jid) == RyJidProperty.Type.groupchat || property.getType(jid) == RyJidProperty.Type.discuss) {
            gv_members.setAdapter(adapter);
            gv_members.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Grid items are member jid strings, and the selection list is keyed by them
                    // too.
                    String item = (String) parent.getItemAtPosition(position);
                    //判断当前选择的对象是否已经在选择的列表中
                    if (!adapter.getSelects().contains(item)) {
                        //如果是单聊模式，一对一，那么不能选择自己
                        if (type == LMType.Direct && application.getJid().equals(item)) {
                            applicationBean.showToast(getString(R.string.lm_tips_cannot_myself));
                            return;
                        }
                        //判断选择的对象是否超过了数量限制
                        if (adapter.getSelects().size() >= quantity) {
                            applicationBean.showToast(String.format(lm_tips_choose_limit, quantity));
                            return;
                        }
                        adapter.getSelects().add(item);
                    } else {
                        adapter.getSelects().remove(item);
                    }
                    adapter.notifyDataSetChanged();
                    // Hands the strip the current selection list so its avatars match the grid's
                    // checked items.
                    selectAdapter.setItems(adapter.getSelects());
                    refreshBtnSure();
                }
            });
            // Pull-down reloads the member list through handleData.
            gv_members.setPullToRefreshOverScrollEnabled(false);
            gv_members.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
                @Override
                public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                    handleData();
                }
            });

            LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            ll_selecteds.setLayoutManager(linearLayoutManager);
            // The strip starts from the same selection list that the grid's click handler changes.
            selectAdapter = new SelectAdapter(this,  adapter.getSelects());
            ll_selecteds.setAdapter(selectAdapter);
            // Sets the button's initial disabled "0 of quantity" state before any data arrives.
            refreshBtnSure();
            handleData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The search screen returns free text under "result"; it is matched as a substring of each
        // member's nickname, so "an" keeps a member whose nickname is "Dan".
        if (resultCode == RESULT_OK && requestCode == FLAG_CONTACT) {
            if (data != null && data.hasExtra("result")) {
                String resultStr = data.getStringExtra("result");
                if (!TextUtils.isEmpty(resultStr)) {
                    List<String> matchingMembers = new ArrayList<>();
                    // When no members are loaded, a non-empty search text leaves the grid
                    // unchanged.
                    if(memberLists != null && !memberLists.isEmpty()){
                       for (String item : memberLists) {
                        String nickNameStr = property.getNickName(item);
                        if (nickNameStr.contains(resultStr)) {
                            matchingMembers.add(item);
                        }
                      }
                      refreshView(matchingMembers);
                    }
                } else {
                    // Empty search text restores the full member list.
                    refreshView(memberLists);
                }
            }
        }
    }

    /**
     * Enables confirm only when the pick count equals quantity exactly. With quantity 3 and 1
     * picked, the label is formatted with (1, 3) and the button stays disabled; at 3 it reads
     * "send" and becomes enabled.
     */
    private void refreshBtnSure() {
        btn_sure = (Button) findViewById(R.id.btn_sure);
        if (quantity == adapter.getSelects().size()) {
            btn_sure.setText(com.branoro.core.R.string.send);
            btn_sure.setEnabled(true);
        } else {
            btn_sure.setText(String.format(lm_tips_choose_ok, adapter.getSelects().size(), quantity));
            btn_sure.setEnabled(false);
        }
    }

    /**
     * Runs on a background thread. Lookup failures are only logged, so the grid then shows
     * whatever members were collected, possibly none.
     */
    @Background
    void handleData() {
        showLoading();
        memberLists.clear();
        if (property.getType(jid) == RyJidProperty.Type.discuss) {
            try {
                RyDiscussion discussion = discussionManager.getDiscussion(jid);
                if (discussion != null) {
                    memberLists.addAll(discussion.getMembers());
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
        } else if (property.getType(jid) == RyJidProperty.Type.groupchat) {
            try {
                RyGroupChat groupChat = groupChatManager.getGroupChat(jid);
                if (groupChat != null) {
                    for (RyGroupChat.Member member : groupChat.getMembers()) {
                        memberLists.add(member.getJid());
                    }
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
        } else if (property.getType(jid) == RyJidProperty.Type.contact) {
            memberLists.add(jid);
        }
        // refreshView is a UI-thread method, so this hands the list back to the main thread for
        // display.
        refreshView(memberLists);
        hideLoading();
    }

    /**
     * Shows the base-class loading indicator only when no members are shown yet, so a
     * pull-to-refresh over a filled grid does not cover it.
     */
    @Override
    public void showLoading(boolean cancel) {
        if (adapter == null || adapter.isEmpty()) {
            super.showLoading(cancel);
        }
    }

    @UiThread
    void refreshView(List<String> lists) {
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        // Ends the pull-to-refresh animation whether the load came from a pull, the first load or
        // a search filter.
        gv_members.onRefreshComplete();
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

    @Click(R.id.btn_sure)
    public void sure() {
        // Returns the group jid under "jid" and the picked member jids as a String array under
        // "jids".
        setResult(RESULT_OK, new Intent().putExtra("jid", jid).putExtra("jids", adapter.getSelects().toArray(new String[0])));
        finish();
    }

    @Click(R.id.search)
    void clickSearch(){
        CommonSearchActivity_.intent(ChooseContactGroupActivity.this).startForResult(FLAG_CONTACT);
    }

    /**
     * 勾选RecyclerView适配器
     */
    class SelectAdapter extends RecyclerView.Adapter<MyViewHolder> {

        /**
         * Horizontal strip adapter that shows the avatar of each picked jid, in selection order.
         */
        private LayoutInflater mInflater;
        private List<String> mDatas;

        public SelectAdapter(Context context, List<String> datats) {
            mInflater = LayoutInflater.from(context);
            mDatas = datats;
        }

        /**
         * Replaces the list reference and redraws every avatar.
         */
        public void setItems(List<String> datats) {
            this.mDatas = datats;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated with a null parent, so layout params from the item's root are not applied
            // by the inflater.
            View view = mInflater.inflate(R.layout.view_lm_choosecontacts_item, null);
            MyViewHolder viewHolder = new MyViewHolder(view);
            viewHolder.mImg = (ImageView) view.findViewById(R.id.lm_contacts_griditem_img);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder viewHolder, final int position) {
            // Loads the head image for the jid at this position into the holder's image view.
            applicationBean.loadHeadImage(viewHolder.mImg, mDatas.get(position), true);
        }
    }

    /**
     * Holds the avatar view, which onCreateViewHolder looks up once per holder.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView mImg;

        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
