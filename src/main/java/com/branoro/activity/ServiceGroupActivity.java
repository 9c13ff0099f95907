/*
 * Lists the locally stored service subscriptions in an expandable sticky-header list. The list has
 * a search row on top, a count footer, and a letter sidebar for jumping to entries. `handleData`
 * reads the rows in the background and hands them to `refreshView` on the UI thread. `refreshView`
 * resets the adapter, stops the pull-to-refresh indicator, updates the footer and the empty view,
 * and rebuilds the sidebar letters and height. The list reloads on every subscription change
 * event, and on message refresh events whose service-number sessions add up to a positive count.
 */
package com.branoro.activity;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableStickyListHeadersListView;
import com.branoro.adapter.ServiceGroupAdapter;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.ServiceBean;
import com.branoro.bean.SessionBean;
import com.branoro.bean.SessionManager;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.common.util.StringUtil;
import com.branoro.connect.R;
import com.branoro.database.ServiceSubscribeDao;
import com.branoro.event.ConnectEvent;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ServiceSubscribeInfo;
import com.branoro.model.SessionInfo;
import com.branoro.widget.Sidebar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

@EActivity(R.layout.activity_service_group)
@OptionsMenu(R.menu.service_add)
public class ServiceGroupActivity extends MdBaseActivity {

    @ViewById
    PullToRefreshExpandableStickyListHeadersListView pullToRefreshListView;
    @ViewById
    Sidebar sidebar;
    @ViewById
    View empty_layout;
    @ViewById
    TextView dialog_tv;
    /**
     * Not injected: it is found inside the inflated footer in `afterViews`, so `refreshFooter`
     * must not run before that.
     */
    TextView footer_tv;

    @SystemService
    LayoutInflater inflater;
    @StringRes(R.string.service_list)
    String service_list;
    @StringRes(R.string.service_group_footer)
    String service_group_footer;
    @StringRes(com.branoro.core.R.string.message_unsubscribe)
    String message_unsubscribe;

    @Bean
    ServiceGroupAdapter adapter;
    @Bean
    ServiceSubscribeDao serviceSubscribeDao;
    @Bean
    ServiceBean serviceBean;
    @Bean
    SessionBean sessionBean;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    CommonTitleBean commonTitleBean;
    @Bean
    SessionManager sessionManager;


    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(service_list);
        View headerView =
                inflater.inflate(R.layout.view_mc_common_search, null);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ConnectIntentBuilder.buildServiceSearch());
            }
        });

        View footerView = inflater.inflate(R.layout.view_service_group_footer, null);
        footer_tv = (TextView) footerView.findViewById(R.id.footer_tv);
        // The header and footer are added before `setAdapter`, because ListView on older Android
        // versions requires that order.
        pullToRefreshListView.getRefreshableView().addHeaderView(headerView);
        pullToRefreshListView.getRefreshableView().addFooterView(footerView);
        pullToRefreshListView.getRefreshableView().setAdapter(adapter);
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableStickyListHeadersListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ExpandableStickyListHeadersListView> refreshView) {
                // The refresh itself does not reload the adapter; `onRefreshComplete` is only
                // called from `refreshView`, so the indicator stops when `handleData` runs again.
                serviceBean.loadService();
            }
        });

        sidebar.setDialog(dialog_tv);
        sidebar.setOnTouchingChangedListener(new Sidebar.OnTouchingChangedListener() {
            @Override
            public void onTouchingChanged(String s) {
                // Picks the last item whose letter is not after the touched one. For letters A, A,
                // C and a touch on B, position ends at 1. It stays 0 if none match. The header
                // count is added because list positions include the search row.
                int position = 0;
                for (int i = 0; i < adapter.getDatas().size(); i++) {
                    String letter = StringUtil.getLetter(adapter.getDatas().get(i).getLetter());
                    if (s.compareTo(letter) >= 0)
                        position = i;
                }
                pullToRefreshListView.getRefreshableView().setSelection(position
                        + pullToRefreshListView.getRefreshableView().getHeaderViewsCount());
            }
        });

        // `refreshFooter` shows the current adapter count straight away; `refreshView` updates it
        // again once the rows arrive.
        handleData();
        refreshFooter();
    }


    @OptionsItem(R.id.action_menu)
    void clickAdd() {
        ServiceAddActivity_.intent(this).start();
    }

    @Background
    void handleData() {
        showLoading();
        // If the query throws, `null` is passed to `refreshView` as the data.
        List<ServiceSubscribeInfo> lists = null;
        try {
            lists = serviceSubscribeDao.queryForAll();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshView(lists);
        }
        hideLoading();
    }


    @UiThread
    void refreshView(Collection<ServiceSubscribeInfo> lists) {
        adapter.setData(lists);
        adapter.notifyDataSetChanged();
        pullToRefreshListView.onRefreshComplete();
        refreshFooter();

        if (adapter.getCount() <= 0)
            empty_layout.setVisibility(View.VISIBLE);
        else
            empty_layout.setVisibility(View.GONE);


        // set letter
        List<String> letters = new ArrayList<>();
        // Letters are collected in adapter order with duplicates skipped. Each distinct letter
        // gets 20dp of sidebar height in a 30dp-wide bar, so three letters give a 60dp bar.
        for (ServiceSubscribeInfo item : adapter.getDatas()) {
            String letter = StringUtil.getLetter(item.getLetter());
            if (!letters.contains(letter))
                letters.add(letter);
        }
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(ScreenUtil.dip2px(getBaseContext(), 30), ScreenUtil.dip2px(getBaseContext(), 20) * letters.size());
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        sidebar.setLayoutParams(lp);
        sidebar.setLetter(letters.toArray(new String[0]));
    }

    void refreshFooter() {
        // `service_group_footer` is a format string filled with the adapter's item count.
        footer_tv.setText(String.format(service_group_footer, adapter.getCount()));
    }


    public void onEventMainThread(ConnectEvent.SerivceSubscribeChangeEvent event) {
        switch (event.getAction()) {
            // `DELETE`, `REFRESH` and `ADD` all lead to the same reload from the local table.
            case DELETE:
            case REFRESH:
                handleData();
                break;
            case ADD:
                handleData();
                break;
        }
    }


    public void onEventMainThread(ConnectEvent.RefreshMessageEvent event) {
        handleSerNoSessionCount(event.getList());
    }

    @Background
    void handleSerNoSessionCount(List<SessionInfo> list) {
        // Only sessions of type `SER_NO` are counted; a null or empty list does nothing.
        if (list != null && !list.isEmpty()) {
            List<SessionInfo> temp = new ArrayList<SessionInfo>();
            for (SessionInfo item : list) {
                if (SessionInfo.Type.SER_NO.equals(item.getType()))
                    temp.add(item);
            }
            refreshSessionCount(sessionBean.getAllSessionCounts(temp));
        }
    }

    /**
     * With `REUSE` the call runs directly when already on the UI thread; here it is reached from a
     * background method, so it is posted.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshSessionCount(int count) {
        // A zero count leaves the list as it is.
        if (count > 0) {
            handleData();
        }
    }
}
