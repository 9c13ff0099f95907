/*
 * Lists services fetched from the service REST client beneath a search header row, and opens a
 * service's detail screen when one is tapped. handleData runs on a background thread when the
 * screen opens, when the user pulls down, and when a subscription add, delete or refresh event
 * arrives. refreshView then replaces the adapter data on the UI thread, ends the pull-to-refresh
 * animation and toggles the empty view. No request is made while no user jid is configured.
 */
package com.branoro.activity;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.ConnectApplication;
import com.branoro.adapter.ServiceListAdapter;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.ServiceBean;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.database.ServiceSubscribeDao;
import com.branoro.event.ConnectEvent;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ServiceSubscribeInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.ServiceListResult;

import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.view_common_pulltorefresh_listview)
public class ServiceAddActivity extends MdBaseActivity {

    @SystemService
    LayoutInflater inflater;
    @Bean
    ServiceSubscribeDao serviceSubscribeDao;
    @ViewById
    PullToRefreshListView pullToRefreshListView;
    /**
     * Not injected; afterViews takes it from the pull-to-refresh wrapper.
     */
    ListView listView;
    @Bean
    ServiceListAdapter adapter;
    @Bean
    ServiceBean serviceBean;
    @App
    ConnectApplication application;
    @Bean
    MdRestErrorHandler mdRestErrorHandler;
    @ViewById
    View empty_layout;
    @Bean
    ConnectApplicationBean applicationBean;
    @StringRes
    String base_appkey;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(com.branoro.connect.R.string.service_add));
        // Inflated without a parent; tapping this header row opens the service search screen.
        View headerView = inflater.inflate(com.branoro.connect.R.layout.view_mc_common_search, null);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ConnectIntentBuilder.buildServiceSearch());
            }
        });
        listView = pullToRefreshListView.getRefreshableView();
        // The header is added before setAdapter, because older ListView versions reject
        // addHeaderView after an adapter is set.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The wrapping adapter from parent is used because the header shifts positions by
                // one; the header row was added without data, so it yields null and opens nothing.
                ServiceSubscribeInfo info = (ServiceSubscribeInfo) parent.getAdapter().getItem(position);
                if (info != null) {
                    startActivity(ConnectIntentBuilder.buildServiceDetail(info.getServiceId()));
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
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
        // Refresh can only be pulled from the top of the list.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                handleData();
            }
        });
        handleData();
    }


    @Background
    void handleData() {
        showLoading();
        List<ServiceSubscribeInfo> lists = null;
        try {
            // Returning inside try still runs finally, so refreshView gets a null list and the
            // refresh animation is stopped.
            if (TextUtils.isEmpty(configuration.getUserJid())) {
                hideLoading();
                return;
            }
            String sessionKey = configuration.getString("user_sessionkey");
            // The session key is read from configuration under "user_sessionkey" and sent with the
            // app key and uid.
            ServiceListResult result = application.getServiceRestClient().getServiceAll(sessionKey, base_appkey, application.getUid(), 2, -1);
            // Content is used only when the error handler accepts the result; otherwise null
            // reaches refreshView.
            if (mdRestErrorHandler.checkResult(result)) {
                lists = result.getContent();
            }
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
        // Called after every load, including the first one, which was not started by a pull.
        pullToRefreshListView.onRefreshComplete();
        if (adapter.getCount() <= 0) {
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            empty_layout.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(ConnectEvent.SerivceSubscribeChangeEvent event) {
        // ADD, DELETE and REFRESH all trigger a full reload; any other action is ignored.
        switch (event.getAction()) {
            case ADD:
            case DELETE:
            case REFRESH:
                handleData();
                break;
        }
    }
}
