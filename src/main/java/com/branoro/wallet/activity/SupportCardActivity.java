/*
 * Lists the bank cards that are supported. afterViews starts two background loads: one only reads
 * the list WalletBean already holds, the other first calls queryBanks on the server. Each load
 * ends in refreshUI, which either fills the adapter or swaps to the empty layout. Pull-to-refresh
 * is disabled, so the widget only hosts the list.
 */
package com.branoro.wallet.activity;

import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.activity.MdBaseActivity;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.adapter.SupportCardAdapter;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.model.SupportBankInfo;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * 支持的银行的信息列表
 */
@EActivity(R.layout.activity_out_support_card)
public class SupportCardActivity extends MdBaseActivity {
    @ViewById
    PullToRefreshListView pullToRefreshListView;
    @ViewById
    View empty_layout;
    private ListView listView;

    @Bean
    WalletBean mWalletBean;

    @Bean
    SupportCardAdapter adapter;

    @StringRes
    String mc_wlt_support_bank_list;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(mc_wlt_support_bank_list);
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

        listView = pullToRefreshListView.getRefreshableView();
        listView.setAdapter(adapter);
        // The first call shows what WalletBean already holds without a network request; the second
        // refreshes from the server and redraws.
        queryBanks(true);
        queryBanks(false);
    }

    @Background
    void queryBanks(boolean getCache) {
        try {
            // With getCache true the server call is skipped. The finally block refreshes in both
            // cases, even when queryBanks throws, showing whatever getSupportCards returns.
            if (!getCache) {
                mWalletBean.queryBanks();
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshUI(mWalletBean.getSupportCards());
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshUI(List<SupportBankInfo.Cards> data) {
        // A null or empty list hides the list view and shows empty_layout; a later non-empty
        // result switches back.
        if (data == null || data.isEmpty()) {
            pullToRefreshListView.setVisibility(View.GONE);
            empty_layout.setVisibility(View.VISIBLE);
        } else {
            adapter.setData(data);
            adapter.notifyDataSetChanged();
            pullToRefreshListView.setVisibility(View.VISIBLE);
            empty_layout.setVisibility(View.GONE);
        }
    }
}
