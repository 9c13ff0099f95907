/*
 * Shows the user's payment records as an endlessly scrolling list. The first page is requested as
 * soon as the views are bound. Later pages are requested when scrolling stops near the bottom,
 * always 10 records starting at the number already shown. Fetching runs on a background thread;
 * the results are appended to the adapter on the UI thread. The mLoading flag, set before each
 * request and cleared when it completes, keeps only one request running at a time. Tapping a row
 * opens the detail screen for that record.
 */
package com.branoro.wallet.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.TimeUtil;
import com.branoro.connect.R;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.helper.WalletIntentBuilder;
import com.branoro.wallet.rest.result.PaymentRecordResult;
import com.branoro.wallet.type.CurrencyType;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;

@EActivity(R.layout.activity_change_list)
public class ChangeListActivity extends MdBaseActivity {

    /**
     * Text colour for positive amounts; other amounts are drawn in black.
     */
    @ColorRes(R.color.wl_money_green)
    int mColorGreen;


    @SystemService
    LayoutInflater inflater;

    @ViewById(R.id.change_list_detail)
    ListView changeListDetailLV;

    @ViewById(com.branoro.core.R.id.progress)
    FrameLayout progressFL;

    /**
     * Only chooses which title string the action bar shows.
     */
    @Extra("isChange")
    boolean isChange;

    @Bean
    WalletBean walletBean;
    /**
     * Created in onCreate so it is already set when afterViews binds it to the list and uses its
     * count as the first offset.
     */
    private ChangeDetailAdapter adapter;
    // True while a page request is in flight; read and written on the UI thread only.
    private boolean mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ChangeDetailAdapter();
    }

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(isChange ? getString(R.string.pay_detail) : getString(R.string.change_list));
        changeListDetailLV.setAdapter(adapter);
        changeListDetailLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            private boolean mLastItemVisible;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads only once the scroll settles, so a single fling does not start several
                // requests; setting mLoading before the background call blocks any later idle
                // event until notifyComplete clears it.
                if (scrollState == SCROLL_STATE_IDLE && mLastItemVisible && !mLoading) {
                    mLoading = true;
                    progressFL.setVisibility(View.VISIBLE);
                    updateMoreDate();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Worked example: with 20 rows, firstVisibleItem 12 and visibleItemCount 7 (rows
                // 12 to 18 on screen), 19 >= 19 is true, so the second-to-last row being visible
                // is enough; an empty list never counts as being at the end.
                mLastItemVisible = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
            }
        });
        changeListDetailLV.setOnItemClickListener(adapter);
        // The first load sets mLoading too, so a scroll during it cannot start a second request.
        showLoading();
        mLoading = true;
        updateMoreDate();
    }

    @Background
    void updateMoreDate() {
        try {
            // The offset is the adapter's current size, so after 20 records are shown the next
            // request asks for records 20 onward, 10 at a time.
            List<PaymentRecordResult.content> datas = walletBean.getPaymentRecords(CurrencyType.CNY, false, adapter.getCount(), 10);
            notifyListViewDataChanged(datas);
        } catch (Exception e) {
            // On failure the list stays as it was; the next scroll to the bottom retries with the
            // same offset.
            FxLog.e(e.getLocalizedMessage());
        } finally {
            // Runs whether or not the fetch succeeded, so the footer progress view and the
            // full-screen loading are always hidden and mLoading is always released.
            notifyComplete();
            hideLoading();
        }
    }

    /**
     * REUSE runs the body directly when already on the UI thread and otherwise posts it there.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void notifyComplete() {
        progressFL.setVisibility(View.GONE);
        mLoading = false;
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void notifyListViewDataChanged(List<PaymentRecordResult.content> datas) {
        // A null or empty page changes nothing. Once the records run out, each later stop at the
        // bottom repeats the request with the same offset.
        if (datas != null && !datas.isEmpty()) {
            adapter.setData(datas);
            adapter.notifyDataSetChanged();
        }
    }


    private class ChangeDetailAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private List<PaymentRecordResult.content> list = new ArrayList<>();

        /**
         * Appends rather than replaces, so pages build up in the order they arrive.
         */
        public void setData(List<PaymentRecordResult.content> datas) {
            if (datas != null && !datas.isEmpty()) {
                list.addAll(datas);
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used; clicks are resolved by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row's four TextViews are looked up once when the row is inflated and kept in its
            // tag, so recycled rows skip findViewById.
            ViewHold hold = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_change_list_item, parent, false);
                hold = new ViewHold();
                hold.goodName = (TextView) convertView.findViewById(R.id.good_name);
                hold.money = (TextView) convertView.findViewById(R.id.money);
                hold.state = (TextView) convertView.findViewById(R.id.state);
                hold.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(hold);
            } else {
                hold = (ViewHold) convertView.getTag();
            }
            PaymentRecordResult.content data = (PaymentRecordResult.content) getItem(position);
            hold.goodName.setText(data.getTradeInfo());
            // Positive amounts are shown green as they are; zero and negative amounts are shown
            // black without the sign, so -12.5 reads "￥12.5" and 0.0 reads "￥0.0".
            if (isIncome(data.getTradePrice())) {
                hold.money.setTextColor(mColorGreen);
                hold.money.setText("￥" + data.getTradePrice());
            } else {
                hold.money.setTextColor(Color.BLACK);
                hold.money.setText("￥" + Math.abs(data.getTradePrice()));
            }
            hold.state.setText(data.getTradeType());
            hold.time.setText(TimeUtil.formatDateToYMDHM(data.getTime()));
            return convertView;
        }

        private boolean isIncome(double price) {
            return price > 0;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignores positions that have no record behind them.
            if (position < getCount()) {
                PaymentRecordResult.content content = (PaymentRecordResult.content) getItem(position);
                startActivity(WalletIntentBuilder.buildChangeDetail(content));
            }
        }

        /**
         * Caches the row's views for getView.
         */
        private class ViewHold {
            TextView goodName;
            TextView money;
            TextView state;
            TextView time;
        }
    }

}
