/*
 * Session picker for sending lucky money. It lists recent chat sessions under a header with
 * search, group and organization entries. In Direct mode only group chat and discussion sessions
 * are listed, and tapping one opens ChooseContactGroupActivity to pick members there. In other
 * modes, tapping a session asks for confirmation and returns that session's jid. Every sub-screen
 * is started with request code 100, and its OK result is passed straight back to this screen's
 * caller.
 */
package com.branoro.luckymoney.activity;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.activity.ContactSearchActivity_;
import com.branoro.activity.GroupAndDiscussionActivity_;
import com.branoro.activity.MdBaseActivity;
import com.branoro.activity.OrganizationActivity_;
import com.branoro.adapter.SessionChooserListAdapter;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.JidBean;
import com.branoro.bean.ServiceNoBean;
import com.branoro.bean.SessionManager;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.luckymoney.model.LMType;
import com.branoro.model.SessionInfo;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 会话选择
 */
@EActivity(R.layout.view_common_listview)
public class ChooseContactsActivity extends MdBaseActivity{
    @ViewById
    View empty_layout;
    @ViewById
    ListView listView;
    @Bean
    SessionChooserListAdapter adapter;
    @Bean
    SessionManager mSessionManager;

    @SystemService
    LayoutInflater inflater;

    @Extra
    LMType type;
    @Extra
    int quantity;

    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    JidBean jidBean;
    @Bean
    ServiceNoBean serviceNoBean;

    @AfterViews
    void afterViews() {

        // The header is added above the session list; its service entry is always hidden here.
        View header = inflater.inflate(com.branoro.connect.R.layout.view_contact_header, null);
        header.findViewById(com.branoro.connect.R.id.service_layout).setVisibility(View.GONE);
        View searchView = header.findViewById(R.id.search);

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactSearchActivity_.intent(activity).isLm(true).searchType("all").startForResult(100);
            }
        });

        View groupView = header.findViewById(com.branoro.connect.R.id.group_layout);
        groupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes type and quantity on so the group picker applies the same mode and the
                // same pick count.
                GroupAndDiscussionActivity_.intent(activity).isLm(true).type(type).quantity(quantity).isShowMore(false).startForResult(100);
            }
        });

        View organizationView = header.findViewById(com.branoro.connect.R.id.organization_layout);
        organizationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrganizationActivity_.intent(activity).isLm(true).startForResult(100);
            }
        });

        // Direct mode hides the organization entry as well as search, leaving only the group
        // entry.
        if(type == LMType.Direct){
            //单聊的时候是不显示搜索入口的
            searchView.setVisibility(View.GONE);
            organizationView.setVisibility(View.GONE);
        }
        listView.addHeaderView(header);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header occupies position 0, so the item is read through the list's own
                // adapter, which accounts for the header. A tap on the header yields no
                // SessionInfo and is ignored.
                final SessionInfo item = (SessionInfo) parent.getAdapter().getItem(position);
                if (item != null) {
                    if (type == LMType.Direct) {
                        RyJidProperty.Type chatType = property.getType(item.getJid());
                        if (chatType == RyJidProperty.Type.groupchat || chatType == RyJidProperty.Type.discuss) {
                            //群列表
                            ChooseContactGroupActivity_.intent(activity).jid(item.getJid()).quantity(quantity).type(type).startForResult(100);
                        }
                    } else {
                        // Supplier jids cannot be chosen; the user only gets a toast.
                        if (jidBean.getType(item.getJid()) == JidBean.JidType.CONNECT_SUPPLIER_JID) {
                            applicationBean.showToast(com.branoro.connect.R.string.mc_can_not_select_supplier);
                        } else {
                            final MaterialDialog materialDialog  = new MaterialDialog.Builder(ChooseContactsActivity.this)
                                    .content("确定发送给 " + property.getNickName(item.getJid()))
                                    .positiveText(com.branoro.style.R.string.ok)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                            // Confirming returns just the session jid under "jid";
                                            // no member list is attached in this mode.
                                            setResult(RESULT_OK, new Intent().putExtra("jid", item.getJid()));
                                            finish();
                                        }
                                    }).negativeText(com.branoro.style.R.string.cancel)
                                    .build();
                            materialDialog.show();
                        }

                    }

                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading is paused during scrolling or flinging and resumed once the list
                // is idle.
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    applicationBean.getImageLoader().resume();
                }else{
                    applicationBean.getImageLoader().pause();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        handleData();
    }

    /**
     * Keeps only non-null CHAT sessions whose jid serviceNoBean accepts as a contact. Direct mode
     * further limits them to group chats and discussions.
     */
    @Background
    void handleData() {
        showLoading();
        List<SessionInfo> lists = new ArrayList<>();
        try {
            for (SessionInfo item : mSessionManager.getSessions()) {
                if(item != null && item.getType() == SessionInfo.Type.CHAT && serviceNoBean.isContact(item.getJid())){
                    if(type == LMType.Direct){
                        //单聊红包只列出群聊与讨论组
                        RyJidProperty.Type chatType = property.getType(item.getJid());
                        if(chatType != RyJidProperty.Type.groupchat && chatType != RyJidProperty.Type.discuss){
                            continue;
                        }
                        lists.add(item);
                    }else{
                        //群聊
                        lists.add(item);
                    }
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // Because this is in finally, the sessions collected before any failure are still
            // displayed, possibly none.
            refreshView(lists);
        }
        hideLoading();
    }

    @UiThread
    void refreshView(Collection<SessionInfo> lists) {
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        // Shows the empty view when no sessions passed the filter.
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result from a request-code-100 screen is passed on unchanged, including the "jid"
        // and "jids" extras from the group picker. Cancelled results leave this picker open.
        if(resultCode == RESULT_OK && requestCode == 100){
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
