package com.branoro.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.daimajia.swipe.SwipeLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.ConnectApplication;
import com.branoro.adapter.MessageAppAdapter;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.ServiceNoBean;
import com.branoro.bean.SessionBean;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.database.ModuleDao;
import com.branoro.database.SessionDao;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ModuleInfo;
import com.branoro.model.SessionInfo;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RySessionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Lists the service-number modules in the session's group that currently have messages, and
 * reloads when message or session events arrive.
 */
@EActivity(R.layout.view_common_pulltorefresh_swipelistview)
public class MessageAppActivity extends MdBaseActivity{
    @Extra("title")
    String mTitle;
    @Extra("session")
    SessionInfo mSession;
    @Bean
    ServiceNoBean mServiceNoBean;
    @App
    ConnectApplication application;
    @Bean
    MessageAppAdapter mAdapter;
    @Bean
    ApplicationBean applicationBean;
    @Bean
    AdapterBean adapterBean;
    @Bean
    ModuleDao mModuleDao;
    @Bean
    SessionDao mSessionDao;
    @Bean
    SessionBean mSessionBean;
    @ViewById(R.id.pullToRefreshSwipeListView)
    PullToRefreshListView pullToRefreshListView;
    ListView listView;
    private Set<String> mJidSet;
    private String mServiceName;
    @ViewById(R.id.empty_layout)
    View empty_layout;
    private int mRefreshCount;
    @AfterViews
    void afterViews() {
        mJidSet = new HashSet<String>();
        // Read once here; every service jid is built as serviceNo@mServiceName.
        mServiceName = connection.getServiceName();
        getCustomActionBar().setTitle(mTitle);
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.setFadingEdgeLength(0);

        listView = pullToRefreshListView.getRefreshableView();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                List<Integer> openIds = mAdapter.getOpenItems();
                // While any swipe row is open, a tap only closes the open rows. An open list
                // holding INVALID_POSITION counts as nothing open.
                if (openIds != null && !openIds.isEmpty()
                        && !openIds.contains(AdapterView.INVALID_POSITION)) {
                    // 关闭所有已开启的
                    List<SwipeLayout> list = mAdapter.getOpenLayouts();
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) != null) {
                            list.get(i).close(true);
                        }
                    }

                } else {
                    ModuleInfo moduleInfo = (ModuleInfo)parent.getAdapter().getItem(position);
                    if(moduleInfo != null){
                        String serviceJid = moduleInfo.getServiceNo() + "@" +mServiceName;
                        String title = moduleInfo.getName() + context.getString(com.branoro.style.R.string.home_message);
                        Intent intent = new Intent(ConnectIntentBuilder.buildMessageList(serviceJid, title));
                        startActivity(intent);
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading is paused during scrolling and resumed when the list is idle.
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

        mAdapter.setOnClickRemarkListener(new MessageAppAdapter.OnClickRemarkListener() {
            @Override
            public void clickRemark() {

            }

            @Override
            public void completeRemark() {
                mSessionBean.refreshSessionList();
            }
        });

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> mPullListView) {
                getAppList();
            }
        });
        //init data
        getAppList();
    }
    @Background
    void getAppList(){
        // Without a session or a group id nothing is loaded, and refreshView is not reached.
        if(mSession != null && !TextUtils.isEmpty(mSession.getGroupId())){
            List<ModuleInfo> data = new ArrayList<ModuleInfo>();
            try {
                List<SessionInfo> sessionInfoList =  mSessionDao.queryListByGroupId(mSession.getGroupId());
                ModuleInfo mModuleInfo;
                for(SessionInfo item : sessionInfoList){
                    if(item != null){
                        mModuleInfo = mModuleDao.queryByServiceNo(item.getServiceNo());
                        if(mModuleInfo != null){
                            // Lower-cased before it is stored. The event handlers check mJidSet
                            // with exact string matches.
                            String serviceJid = (mModuleInfo.getServiceNo() + "@" + mServiceName).toLowerCase();
                            if(hasMessages(serviceJid)){
                                data.add(mModuleInfo);
                                // Entries are added but never removed, so a jid that once
                                // qualified keeps triggering refreshes.
                                mJidSet.add(serviceJid);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            } finally {
                // Runs even after an exception, showing whatever modules were collected before it.
                refreshView(data);
            }
        }
    }
    private boolean hasMessages(String jid){
        int count = messageManager.getCount(jid);
        if(count > 0){
            return true;
        }

        return false;
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(List<ModuleInfo> data){
        mAdapter.setData(data);
        mAdapter.notifyDataSetChanged();
        pullToRefreshListView.onRefreshComplete();
        if(mAdapter.getCount() <= 0){
            empty_layout.setVisibility(View.VISIBLE);
        }else{
            empty_layout.setVisibility(View.GONE);
        }
    }
    /**
     * Debounces reloads: each event adds one and schedules this call a second later, and each call
     * subtracts one. With three events inside a second the count goes 3, 2, 1, 0, giving a single
     * reload about a second after the last event.
     */
    @UiThread(delay = 1000,propagation = UiThread.Propagation.REUSE)
    void preRefresh(){
        mRefreshCount --;
        if(mRefreshCount <= 0){
            getAppList();
            // Resetting to 0 keeps the counter from going negative.
            mRefreshCount = 0;
        }
    }

    public void onEventMainThread(RyMessageManager.RyEventMessageRead r) {
        if(r != null && mJidSet.contains(r.getJid())){
            mRefreshCount ++;
            preRefresh();
        }
    }
    public void onEventMainThread(RyMessageManager.RyEventMessageReceived r) {
        if(r != null && mJidSet.contains(r.getJid())){
            mRefreshCount ++;
            preRefresh();
        }
    }

    /**
     * Any session removal counts, without a jid check.
     */
    public void onEventMainThread(RySessionManager.RyEventSessionRemove r) {
        mRefreshCount ++;
        preRefresh();
    }
    public void onEventMainThread(RySessionManager.RyEventSessionAdd r) {
        // Reloads at once, without the debounce. getAppList is @Background, so this catch only
        // sees errors from scheduling it.
        if(r != null && mServiceNoBean.isServiceNoByJid(r.getJid()) && !TextUtils.isEmpty(r.getJid())){
            try {
                getAppList();
            } catch (Exception e) {
                FxLog.e(e.getLocalizedMessage());
            }
        }

    }
}
