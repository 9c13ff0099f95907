/*
 * Shows past messages of one service, picked by the `sid` extra, in a list that loads older pages
 * when pulled up from the bottom. `afterViews` starts two independent background jobs.
 * `handleData` resolves the service record, first from the local table and then over REST, and
 * passes it to the adapter. `handleMessage` fetches a page of history, taking page numbers from
 * the adapter's `fristPagNo` and `nextPageNo`. Each job posts its result to a UI-thread method,
 * and `refreshMessage` appends pages and toggles the empty view.
 */
package com.branoro.activity;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.ConnectApplication;
import com.branoro.adapter.ServiceHistoryListAdapter;
import com.branoro.bean.ServiceBean;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.database.ServiceSubscribeDao;
import com.branoro.model.ServiceMessageInfo;
import com.branoro.model.ServiceSubscribeInfo;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.rest.result.ServiceResult;

import java.util.Collection;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.view_common_pulltorefresh_listview)
public class ServiceHistoryActivity extends MdBaseActivity {

    @App
    ConnectApplication application;

    @ViewById
    PullToRefreshListView pullToRefreshListView;
    @ViewById
    View empty_layout;

    @Bean
    ServiceHistoryListAdapter adapter;
    @Bean
    ServiceSubscribeDao serviceSubscribeDao;
    @Bean
    ServiceBean serviceBean;
    @Bean
    MdRestErrorHandler mdRestErrorHandler;

    @Extra
    String sid;
    @StringRes
    String base_appkey;

    ListView chat_list;
    ServiceSubscribeInfo curSubscribeInfo;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(R.string.history_msg));
        getCustomActionBar().showBottomLine(true);
        chat_list = pullToRefreshListView.getRefreshableView();
        // A `BitmapDrawable` with no bitmap draws nothing, so rows show no press highlight.
        chat_list.setSelector(new BitmapDrawable());
        chat_list.setDivider(null);
        chat_list.setAdapter(adapter);
        pullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        // Only pulling at the bottom triggers a refresh, which asks for the next page.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                handleMessage(true, adapter.nextPageNo());
            }
        });
        handleData();
        handleMessage(false, adapter.fristPagNo());
    }

    @Background
    void handleData() {
        try {
            curSubscribeInfo = serviceSubscribeDao.queryForSid(sid);
            // Falls back to REST only when no local record exists; if both fail, `null` goes to
            // `refreshView`.
            if(curSubscribeInfo == null) {
                String sessionKey = configuration.getString("user_sessionkey");
                ServiceResult result = application.getServiceRestClient().getServiceById(sessionKey, sid, base_appkey);
                if(mdRestErrorHandler.checkResult(result)) {
                    if(result.getContent() != null)
                        curSubscribeInfo = result.getContent();
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshView(curSubscribeInfo);
        }
    }

    @Background
    void handleMessage(boolean isLoadMore, int pageNo) {
        // The first load empties the adapter, so later pages are appended to a fresh list.
        if (!isLoadMore)
            adapter.clearData();

        List<ServiceMessageInfo> lists = null;
        try {
            lists = serviceBean.fetchHistory(sid, pageNo);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // Called in `finally` so the refresh indicator stops even when the fetch throws;
            // `lists` is then null and nothing is added.
            refreshMessage(lists, isLoadMore);
        }
    }

    @UiThread
    void refreshView(ServiceSubscribeInfo info) {
        // A null record is not passed on, so the adapter keeps whatever record it already had.
        if (info != null)
            adapter.setCurSubscribeInfo(curSubscribeInfo);
    }

    @UiThread
    void refreshMessage(Collection<ServiceMessageInfo> messages, boolean isLoadMore) {
        // An empty page adds nothing, but the list is still redrawn and the refresh is still
        // completed.
        if (messages != null && !messages.isEmpty())
            adapter.addData(messages);
        adapter.notifyDataSetChanged();
        pullToRefreshListView.onRefreshComplete();

        if (adapter.getCount() <= 0)
            empty_layout.setVisibility(View.VISIBLE);
        else
            empty_layout.setVisibility(View.GONE);

    }
}
