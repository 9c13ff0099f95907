/*
 * Shows the wallet's available balance and links to top-up, transfer-out and the balance-change
 * history. The displayed value always comes from WalletBean's cached balance info. afterViews
 * draws that cached value at once, then refreshBalance queries a fresh balance in the background
 * and redraws. Pull-to-refresh, onResume and a successful PayEvent all repeat that refresh.
 */
package com.branoro.wallet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.model.QueryCardsInfo;
import com.branoro.wallet.model.SupportBankInfo;
import com.branoro.wallet.tool.WalletEvent;
import com.branoro.wallet.tool.WalletUtils;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 零钱Activity
 */
@EActivity(R.layout.activity_change)
public class ChangeActivity extends MdBaseActivity {


    @Bean
    WalletBean mWalletBean;

    @Bean
    ConnectApplicationBean mApplicationBean;
    /**
     * 余额
     */
    @ViewById(R.id.change_value)
    TextView mChangeTV;
    /**
     * 银行卡列表
     */
    @Extra
    ArrayList<SupportBankInfo.Cards> mBanks;
    @Extra
    QueryCardsInfo mQueryCardsInfo;

    @ViewById(R.id.change_listview)
    PullToRefreshScrollView pullToRefreshScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, R.string.mc_wlt_change, R.string.mc_wlt_change_detail, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View v) {
                BalanceFlowActivity_.intent(ChangeActivity.this).start();
            }
        }, true);


        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                refreshBalance();
            }
        });

        // Draws the cached balance before the query starts, so a known value is visible while the
        // request runs.
        refreshBalanceUI();
        refreshBalance();
    }

    /**
     * A failed query is only logged; the UI still redraws from whatever balance WalletBean holds,
     * which also ends the pull animation.
     */
    @Background
    void refreshBalance() {
        try {
            mWalletBean.queryBalance();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
        refreshBalanceUI();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshBalanceUI() {
        // With no balance loaded yet the text is left as it is, but the refresh animation still
        // ends.
        if (mWalletBean.getBalanceInfo() != null)
            mChangeTV.setText(String.format(getString(R.string.mc_wlt_balance),WalletUtils.getShowMoney(mWalletBean.getBalanceInfo().getAvailableBalance())));
        pullToRefreshScrollView.onRefreshComplete();
    }

    /**
     * Also refreshes here, so on first launch afterViews and onResume each start a query.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshBalance();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void updateView(String change) {
        mChangeTV.setText(change);
        pullToRefreshScrollView.onRefreshComplete();
    }

    /**
     * Both buttons open RechargeActivity: mIsRecharge true for top-up, false for transfer-out.
     */
    @Click(R.id.prepaid)
    void prepaid() {
        RechargeActivity_.intent(this).mIsRecharge(true).start();
    }

    @Click(R.id.turn_out)
    void turnOut() {
        RechargeActivity_.intent(this).mIsRecharge(false).start();
    }

    /**
     * Only a SUCCESS result triggers a refresh; other results are ignored.
     */
    public void onEventMainThread(WalletEvent.PayEvent event) {
        switch (event.mPayResult) {
            case SUCCESS:
                refreshBalance();
                break;
        }
    }
}
