/*
 * Shows the list of supported bank cards. It loads the list twice on one serial background queue,
 * first from the cached copy and then from the network. After each load the list is shown, or the
 * empty layout when no banks came back. Because the queue is serial, the cached result is always
 * shown first, and the network result, even an empty one, decides the final screen.
 */
package com.veldevia.activity;

import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.activity.MdBaseActivity;
import com.branoro.connect.R;
import com.veldevia.adapter.SupportCardAdapter;
import com.veldevia.bean.OutWalletBean;
import com.veldevia.model.WalletSupportInfo;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * 支持的银行卡
 */

@EActivity(R.layout.activity_out_support_card)
public class SupportCardActivity extends MdBaseActivity {

    @Bean
    SupportCardAdapter adapter;

    @StringRes
    String mc_wlt_support_bank_list;

    @ViewById
    View empty_layout;

    @ViewById
    PullToRefreshListView pullToRefreshListView;
    private ListView listView;

    @Bean
    OutWalletBean walletBean;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(mc_wlt_support_bank_list);

        // Pull-to-refresh is turned off; the view is used only as a plain list container.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView = pullToRefreshListView.getRefreshableView();
        listView.setAdapter(adapter);
        // The shared serial key keeps these two calls in order: the cache read finishes before the
        // network query starts.
        queryBanks(true);
        queryBanks(false);
    }

    @Background(serial = "support_card_query")
    void queryBanks(boolean isCache) {
        WalletSupportInfo supportInfo;
        List<WalletSupportInfo.BankListEntity> finalList = new ArrayList<>();
        if (isCache) {
            supportInfo = walletBean.getSupportInfo1();
        } else {
            supportInfo = walletBean.queryBankList("1");
        }

        // A null result or a null bank list both end as an empty list, so refreshUI always
        // receives a non-null list.
        if (supportInfo != null) {
            List<WalletSupportInfo.BankListEntity> preList = supportInfo.getBank_list();
            if (preList != null && !preList.isEmpty()) {
                finalList.addAll(preList);
            }
        }
        refreshUI(finalList);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshUI(List<WalletSupportInfo.BankListEntity> data) {
        // An empty list hides the list and shows the empty layout; otherwise the adapter gets the
        // new rows and the list is shown again.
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
