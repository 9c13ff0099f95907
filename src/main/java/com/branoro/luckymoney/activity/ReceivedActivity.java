/*
 * Lists the user's received red envelopes for one year as a pull-up-paged list. A header above the
 * list shows the count, best-luck count and total amount. The list load and the summary load both
 * run on the "received" serial background queue, so they execute one at a time in call order and
 * post their results to the UI thread through refreshList and refreshView. The pull-up listener
 * and the loader share pageIndex, isEnd and isLoading. Picking another year resets to page 1 and
 * reloads both, and tapping a row opens ShowActivity for its rid.
 */
package com.branoro.luckymoney.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.ConnectApplication;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.AdapterBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.common.util.StringUtil;
import com.branoro.core.R;
import com.branoro.luckymoney.adapter.ReceivedListAdapter;
import com.branoro.luckymoney.bean.LMBean;
import com.branoro.luckymoney.model.LMData;
import com.branoro.luckymoney.model.LMGetRedEnvelopeByReceivedIdInfo;
import com.branoro.luckymoney.model.LMGetStatisticalByReceivedIdInfo;
import com.branoro.luckymoney.rest.request.GetRedEnvelopeByReceivedIdRequest;
import com.branoro.luckymoney.rest.request.StatisticalByReceivedIdRequest;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.Calendar;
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

/**
 * 收到的红包业务类
 */
@EActivity(R.layout.view_common_pulltorefresh_listview)
public class ReceivedActivity extends MdBaseActivity {
    @App
    ConnectApplication application;

    @Bean
    LMBean lmBean;

    @Bean
    ReceivedListAdapter adapter;

    @Bean
    AdapterBean adapterBean;

    @Bean
    ConnectApplicationBean applicationBean;

    @ViewById
    PullToRefreshListView pullToRefreshListView;

    /**
     * Not injected; assigned in afterViews to the inner ListView of pullToRefreshListView.
     */
    ListView lm_received_list;

    @ViewById
    View empty_layout;

    /**
     * Although injected, this is reassigned in afterViews to the TextView inside the inflated list
     * header, which is the one actually shown.
     */
    @ViewById
    TextView lm_received_year;

    /**
     * Not injected; these live in the inflated header and are looked up with findViewById in
     * afterViews.
     */
    TextView lm_received_name, lm_received_money_sum, lm_received_luckymoney_number, lm_received_bestlucky_number;

    @StringRes
    String lm_spread_year;

    @SystemService
    LayoutInflater inflate;

    @StringRes
    String lm_received_luckymoney;

    /**
     * Filled in afterViews with the previous and current calendar year, as strings, in that order;
     * selectedYear is always one of them.
     */
    String[] years;
    String selectedYear;

    /**
     * pageIndex is the 1-based page to request next; pageSize is sent as the row count per
     * request.
     */
    int pageIndex = 1, pageSize = 10;

    /**
     * isEnd turns true once the server reports no next page. isLoading blocks overlapping pull-up
     * loads. loadMore holds the last hasNextPage flag.
     */
    boolean isEnd, isLoading, loadMore;

    @AfterViews
    public void afterViews() {
        getCustomActionBar().setTitle(lm_received_luckymoney);

        // For a current year Y, years becomes {"Y-1", "Y"} and Y is selected initially.
        int currentDt = Calendar.getInstance().get(Calendar.YEAR);
        String lastYear = String.valueOf(currentDt - 1);
        String currentYear = String.valueOf(currentDt);
        years = new String[]{lastYear, currentYear};
        selectedYear = currentYear;

        // 初始化list view
        lm_received_list = pullToRefreshListView.getRefreshableView();
        // Inflated with no parent because it is added below as a list header, not attached
        // directly to a layout.
        View view = inflate.inflate(com.branoro.connect.R.layout.view_lm_received_head, null);
        lm_received_year = (TextView) view.findViewById(com.branoro.connect.R.id.lm_received_year);
        // The first text is the bare year, while later selections are formatted through
        // lm_spread_year.
        lm_received_year.setText(selectedYear);
        lm_received_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLoading();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(com.branoro.connect.R.string.lm_select_year);
                builder.setItems(years, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking the year already shown does nothing, which avoids a needless
                        // reload.
                        if (!selectedYear.equals(years[which])) {
                            lm_received_year.setText(String.format(lm_spread_year, years[which]));
                            selectedYear = years[which];
                            // The summary is queued before the list reload, and the serial
                            // executor keeps that order.
                            getRedEnvelopeStatisticalByReceivedId();
                            handleData(true);
                        }
                    }
                });
                builder.create().show();
            }
        });
        lm_received_name = (TextView) view.findViewById(com.branoro.connect.R.id.lm_received_name);
        lm_received_money_sum = (TextView) view.findViewById(com.branoro.connect.R.id.lm_received_money_sum);
        lm_received_luckymoney_number = (TextView) view.findViewById(com.branoro.connect.R.id.lm_received_luckymoney_number);
        lm_received_bestlucky_number = (TextView) view.findViewById(com.branoro.connect.R.id.lm_received_bestlucky_number);
        // The header avatar and name always describe the signed-in user (application.getJid()),
        // not the senders in the rows.
        applicationBean.loadHeadImage((ImageView) view.findViewById(com.branoro.connect.R.id.lm_received_who), application.getJid());
        lm_received_name.setText(property.getNickName(application.getJid()) + "共收到");
        // Added before setAdapter, which older ListView versions require for header views.
        lm_received_list.addHeaderView(view);

        lm_received_list.setAdapter(adapter);

        // 设置下拉刷新容器的边界
        FrameLayout.LayoutParams pulllp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The negative 2dp top margin and the -2px padding below pull the list up slightly; both
        // are fixed offsets, not derived from other views.
        pulllp.setMargins(0, -ScreenUtil.dip2px(this, 2), 0, 0);
        pullToRefreshListView.setLayoutParams(pulllp);
        pullToRefreshListView.setBackgroundResource(R.color.white);

        // 设置可上拉刷新
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        // 设置是否可越拉
        pullToRefreshListView.setPullToRefreshOverScrollEnabled(false);
        pullToRefreshListView.setPadding(0, -2, 0, 0);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                // When the last page is reached or a load is running, the refresh is ended at once
                // so the indicator does not stay spinning.
                if (!isEnd && !isLoading) {
                    handleData(false);
                } else {
                    pullToRefreshListView.onRefreshComplete();
                }
            }
        });

        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //跳转拆红包
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header sits at position 0. addHeaderView(view) gives it null data, so the
                // null check ignores taps on the header.
                LMData data = (LMData) parent.getItemAtPosition(position);
                if (data != null) {
                    ShowActivity_.intent(activity).rid(data.getRid()).start();
                }
            }
        });

        getRedEnvelopeStatisticalByReceivedId();
        handleData(true);
    }

    /*********************************************
     * 上拉获取数据
     *********************************************/
    @Background(serial = "received")
    void handleData(boolean isInit) {
        // Set on the background thread and cleared in refreshList on the UI thread once the page
        // is added.
        isLoading = true;
        if (isInit) {
            pageIndex = 1;
            // The clear is posted to the UI thread before refreshList posts the new rows, so the
            // old year's rows are removed first.
            clearList();
        }
        List<LMData> datas = null;
        try {
            GetRedEnvelopeByReceivedIdRequest request = new GetRedEnvelopeByReceivedIdRequest();
            request.setJid(application.getJid());
            request.setYear(selectedYear);
            request.setPageIndex(String.valueOf(pageIndex));
            request.setPageSize(String.valueOf(pageSize));

            LMGetRedEnvelopeByReceivedIdInfo info = lmBean.getRedEnvelopeByReceivedId(request);
            if (info != null && info.isSuccess()) {
                // Example: if pageIndex is 1 and hasNextPage is true, the next pull-up asks for
                // page 2 and isEnd stays false. If hasNextPage is false, pageIndex is unchanged
                // and isEnd blocks further pull-ups.
                loadMore = info.getData().isHasNextPage();
                if (loadMore) {
                    pageIndex++;
                }
                isEnd = loadMore ? false : true;
                datas = info.getData().getList();
            }
        } catch (Exception e) {
            // On failure, datas stays null and that null is what reaches refreshList.
            FxLog.e(e.getLocalizedMessage());
        } finally {
            // Runs after a failure too, so isLoading is cleared and the indicator stops.
            refreshList(datas);
        }
    }

    /**
     * REUSE runs the method immediately when already on the UI thread and posts it otherwise, so
     * calls from handleData are queued on the main looper.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void clearList() {
        adapter.clearData();
        adapter.notifyDataSetChanged();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshList(final List<LMData> datas) {
        isLoading = false;
        adapter.addData(datas);
        adapter.notifyDataSetChanged();
        pullToRefreshListView.onRefreshComplete();
    }

    @Background(serial = "received")
    void getRedEnvelopeStatisticalByReceivedId() {
        // Stays null on failure or an unsuccessful response, and refreshView then shows zeros.
        LMGetStatisticalByReceivedIdInfo.Data data = null;
        try {
            StatisticalByReceivedIdRequest request = new StatisticalByReceivedIdRequest();
            request.setJid(application.getJid());
            request.setYear(selectedYear);

            LMGetStatisticalByReceivedIdInfo info = lmBean.getRedEnvelopeStatisticalByReceivedId(request);
            if (info != null && info.isSuccess()) {
                data = info.getData();
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshView(data);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(LMGetStatisticalByReceivedIdInfo.Data data) {
        if (data != null) {
            lm_received_luckymoney_number.setText(String.valueOf(data.getQuantity()));
            lm_received_bestlucky_number.setText(String.valueOf(data.getBestLuckQuantity()));
            // The total amount goes through StringUtil.formatDecimal, as does the 0.0 fallback
            // below, so both cases are formatted the same way.
            lm_received_money_sum.setText(StringUtil.formatDecimal(data.getTotalAmount()));
        } else {
            lm_received_luckymoney_number.setText(String.valueOf(0));
            lm_received_bestlucky_number.setText(String.valueOf(0));
            lm_received_money_sum.setText(StringUtil.formatDecimal(0.0));
        }

        // Also ends the refresh indicator, since the summary reload may finish after a pull-up
        // started.
        pullToRefreshListView.onRefreshComplete();
    }

    /**
     * 事件监听
     */
    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {

        // A nickname, head-image or group change for a jid that appears in any row re-renders the
        // list through adapterBean; other property changes are ignored.
        if (event.isHeadImageChanged() || event.isNickNameChanged() || event.isGroupChanged()) {
            for (LMData data : adapter.getDatas()) {
                if (data.getJid().equals(event.getJid())) {
                    adapterBean.refreshView(adapter, true);
                }
            }
        }
    }
}
