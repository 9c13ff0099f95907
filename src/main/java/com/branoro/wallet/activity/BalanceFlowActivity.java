/*
 * Shows a paged, pull-to-refresh list in one of two modes chosen by isTradeRecord: order records
 * through OrderListAdapter, or balance changes through FlowAdapter. afterViews maps pull-down to
 * update and pull-up to loadmore, then calls update once. Both run in the background, fetch a page
 * from WalletBean and call sort, then in finally call hideLoading and refreshUi. sort orders the
 * held list and rebuilds dateSum, a net total per month, and refreshUi hands that map and the list
 * to the adapter on the UI thread. The lists, pageNo and dateSum are shared by these background
 * calls and refreshUi.
 */
package com.branoro.wallet.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.TimeUtil;
import com.branoro.connect.R;
import com.branoro.wallet.adapter.FlowAdapter;
import com.branoro.wallet.adapter.OrderListAdapter;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.model.BalanceFlow;
import com.branoro.wallet.model.BalanceFlowInfo;
import com.branoro.wallet.model.OrderInfo;
import com.branoro.wallet.tool.ArithUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_recharge_history)
public class BalanceFlowActivity extends MdBaseActivity {

    @ViewById
    PullToRefreshListView ptrl_list;

    @Bean
    FlowAdapter flowAdapter;

    @Bean
    OrderListAdapter orderListAdapter;

    @Bean
    ConnectApplicationBean mApplicationBean;

    @Bean
    WalletBean walletBean;

    @StringRes
    String mc_wlt_trade_record;
    @StringRes
    String mc_wlt_change_detail;
    @StringRes
    String mc_order_list_name;
    @StringRes
    String mc_income;
    @StringRes
    String mc_spend;

    /**
     * Fixes the mode for the whole screen: true shows order records, false shows balance changes;
     * every method below branches on it.
     */
    @Extra
    boolean isTradeRecord;

    /**
     * Null until a first successful update; update replaces the reference with the fetched list
     * rather than filling an existing one.
     */
    private List<BalanceFlowInfo> balanceFlowInfos;
    private List<OrderInfo.OrdersEntity> orderList;
    /**
     * The last page loaded. update resets it to 1 when a response arrives, and loadmore advances
     * it only when a page returns a non-null list, even an empty one.
     */
    private int pageNo = 1;
    private int pageSize = 20;
    /**
     * Net amount per month key from TimeUtil.formatDateToYM, with expenses (isEx true) negated, so
     * a month with income 100 and expense 30 maps to 70. sort clears and rebuilds it on every
     * load, and refreshUi passes this same map instance to the adapter.
     */
    private HashMap<String, Double> dateSum = new HashMap<>();

    /**
     * Parses createTime strings written as 14 digits: year, month, day, hour, minute, second. A
     * string that does not match makes sort throw ParseException, which update and loadmore catch
     * and log.
     */
    private DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(isTradeRecord ? mc_wlt_trade_record : mc_wlt_change_detail);

        ptrl_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                update();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadmore();
            }

        });

        // The list is still null at this point, so the adapter starts empty until refreshUi
        // supplies data.
        if (isTradeRecord) {
            orderListAdapter.setData(orderList);
            ptrl_list.setAdapter(orderListAdapter);
        } else {
            flowAdapter.setData(balanceFlowInfos);
            ptrl_list.setAdapter(flowAdapter);
        }

        // Only pull-down is enabled at first; refreshUi switches to BOTH after a load finishes, so
        // pull-up, and with it loadmore, becomes reachable only then.
        ptrl_list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        ptrl_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only trade-record mode reacts to taps; the item is read through
                // parent.getAdapter(), so position is taken as the ListView's own adapter reports
                // it.
                if (isTradeRecord && orderListAdapter != null) {
                    OrderInfo.OrdersEntity orderInfo = (OrderInfo.OrdersEntity) parent.getAdapter().getItem(position);
                    OrderDetailActivity_.intent(BalanceFlowActivity.this).ordersEntity(orderInfo).start();
                }
            }
        });


        update();
    }

    /**
     * Shows the blocking loading indicator only while the current adapter has no items, so later
     * refreshes and page loads do not show it.
     */
    @Override
    public void showLoading(boolean cancelAble) {
        if (isTradeRecord ? orderListAdapter.isEmpty() : flowAdapter.isEmpty()) {
            super.showLoading(cancelAble);
        }
    }

    /**
     * update and loadmore call this from a background thread, so onRefreshComplete is posted
     * through mainHandler rather than run directly.
     */
    @Override
    public void hideLoading() {
        super.hideLoading();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ptrl_list.onRefreshComplete();
            }
        });
    }

    /**
     * 刷新第一页数据
     */
    @Background
    public void update() {
        try {
            showLoading();


            if (isTradeRecord) {
                // Always asks for page "1". A null response keeps the previous list and pageNo.
                OrderInfo orderInfo = walletBean.getOrderList("1", String.valueOf(pageSize));
                if (orderInfo != null) {
                    orderList = orderInfo.getOrders();
                    pageNo = 1;
                }
            } else {
                // Balance-flow mode follows the same rule as the order branch: always page "1",
                // and a null response keeps the previous list and pageNo.
                BalanceFlow balanceFlow = walletBean.balanceFlow("1", String.valueOf(pageSize));
                if (balanceFlow != null) {
                    balanceFlowInfos = balanceFlow.getTrades();
                    pageNo = 1;
                }
            }

            // Runs even when the response was null, re-sorting whatever list is already held.
            sort();
        } catch (Exception e) {
            FxLog.e(e.getLocalizedMessage());
        } finally {
            // finally closes the indicator and refreshes the adapter even after a network or parse
            // exception.
            hideLoading();
            refreshUi();
        }
    }

    /**
     * 加载更多
     */
    @Background
    public void loadmore() {
        // Requests pageNo + 1: after update sets pageNo to 1, the next pull-up asks for page 2
        // and, if a list comes back, pageNo becomes 2.
        showLoading();
        try {

            if (isTradeRecord) {
                OrderInfo orderInfo = walletBean.getOrderList(String.valueOf(pageNo + 1), String.valueOf(pageSize));
                List<OrderInfo.OrdersEntity> temps = orderInfo.getOrders();
                if (temps != null) {//有数据了
                    // Appends to the list that update stored; entries repeated across pages are
                    // not filtered.
                    orderList.addAll(temps);
                    pageNo += 1;
                }
            } else {
                BalanceFlow balanceFlow = walletBean.balanceFlow(String.valueOf(pageNo + 1), String.valueOf(pageSize));
                List<BalanceFlowInfo> temps = balanceFlow.getTrades();
                if (temps != null) {//有数据了
                    balanceFlowInfos.addAll(temps);
                    pageNo += 1;
                }
            }

            // Re-sorts the whole combined list and recomputes every month total, not only those of
            // the new page.
            sort();
        } catch (Exception e) {
            FxLog.e(e.getLocalizedMessage());
        } finally {
            hideLoading();
            refreshUi();
        }
    }

    /**
     * Sorts the current mode's list in place with its TimeComparator, then rebuilds dateSum from
     * every entry: createTime is parsed with format and reduced to a month key, and tranAmount is
     * parsed as a double and negated when isEx is true, so income 50 and expense 20 in one month
     * give 30. A null list leaves dateSum untouched.
     */
    private void sort() throws ParseException {
        if (isTradeRecord) {
            if (orderList != null) {
                Collections.sort(orderList, new OrderInfo.TimeComparator());

                dateSum.clear();
                for (OrderInfo.OrdersEntity entity : orderList) {
                    String key = TimeUtil.formatDateToYM(format.parse(entity.getCreateTime()).getTime());

                    // A non-numeric amount makes Double.parseDouble throw NumberFormatException,
                    // which ends sort the same way a bad date does.
                    double money = Double.parseDouble(entity.getTranAmount());
                    Double curSum = dateSum.get(key);
                    if (curSum == null) { //第一次出现
                        dateSum.put(key, entity.isEx() ? -money : money);
                    } else {
                        dateSum.put(key, curSum + (entity.isEx() ? -money : money));
                    }
                }
            }
        } else {
            if (balanceFlowInfos != null) {
                Collections.sort(balanceFlowInfos, new BalanceFlowInfo.TimeComparator());

                dateSum.clear();
                for (BalanceFlowInfo balanceFlowInfo : balanceFlowInfos) {
                    String key = TimeUtil.formatDateToYM(format.parse(balanceFlowInfo.getCreateTime()).getTime());

                    double money = Double.parseDouble(balanceFlowInfo.getTranAmount());

                    Double curSum = dateSum.get(key);
                    if (curSum == null) { //第一次出现
                        dateSum.put(key, balanceFlowInfo.isEx() ? -money : money);
                    } else {
                        // Balance-flow totals are added through ArithUtil.add, while the order
                        // totals above use plain double addition.
                        dateSum.put(key, ArithUtil.add(curSum, balanceFlowInfo.isEx() ? -money : money));
                    }
                }
            }
        }
    }

    /**
     * On the UI thread, enables both pull directions, then hands the adapter the latest dateSum
     * and list. Passing the list again is needed because update replaces the list object instead
     * of filling the one the adapter holds.
     */
    @UiThread
    void refreshUi() {
        try {
            if (isTradeRecord) {


                ptrl_list.setMode(PullToRefreshBase.Mode.BOTH);
                orderListAdapter.setDateSum(dateSum);
                orderListAdapter.setData(orderList);
                orderListAdapter.notifyDataSetChanged();

            } else {

                ptrl_list.setMode(PullToRefreshBase.Mode.BOTH);
                flowAdapter.setDateSum(dateSum);
                flowAdapter.setData(balanceFlowInfos);
                flowAdapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            FxLog.e(e.getLocalizedMessage());
        }
    }

}
