/*
 * Lists the user's bound bank cards and lets the user open unbinding or start binding a new card.
 * afterViews sets up the title, disables pull gestures, adds a footer that opens RealNameActivity
 * in bind-only mode, and sends both tap and long-press on a card to showDeleteDialog, which on
 * confirm opens DeleteCardActivity with the card's bind number. handleData parses a colour map
 * from a bundled asset and fetches the card list and the supported-bank list only when WalletBean
 * has none cached. refreshView then gives both to BankCardAdapter on the UI thread. Bind and
 * unbind events run handleData again.
 */
package com.branoro.wallet.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.adapter.BankCardAdapter;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.model.QueryCardsInfo;
import com.branoro.wallet.model.SupportBankInfo;
import com.branoro.wallet.tool.WalletEvent;
import com.branoro.wallet.type.BindCardType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;

@EActivity(R.layout.activity_wallet_bank_card_list)
public class BankCardListActivity extends MdBaseActivity {

    @ViewById(com.branoro.core.R.id.pullToRefreshListView)
    PullToRefreshListView pullToRefreshListView;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    BankCardAdapter adapter;
    @Bean
    WalletBean mWalletBean;
    /**
     * Card-type labels: index 0 is used when a card's cardType is "1", index 1 for any other
     * value.
     */
    @StringArrayRes(R.array.mc_wlt_card_type)
    String[] mCardTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate; the title is drawn by mTitleBean in afterViews instead of an
        // action bar.
        noActionBar = true;
        super.onCreate(savedInstanceState);
        // Opaque status-bar colour given in ARGB form.
        updateStateBar(0xFF263753);
    }

    @AfterViews
    void afterViews() {
        mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, R.string.mc_wlt_bank_cards);
        // The title row and its divider take the bank-card background colour.
        findViewById(R.id.mc_common_title_rl).setBackgroundResource(R.color.wl_bank_cards_bg);
        findViewById(R.id.mc_common_title_divider).setBackgroundResource(R.color.wl_bank_cards_bg);

        ListView listView = pullToRefreshListView.getRefreshableView();
        // With pull gestures disabled, loading comes from the call at the end of afterViews and
        // from the bind and unbind events.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullToRefreshListView.setAdapter(adapter);

        View addView = LayoutInflater.from(this).inflate(R.layout.view_wallet_bank_card_add, null);
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RealNameActivity_.intent(BankCardListActivity.this).mBindCardType(BindCardType.BIND_CARD_ONLY).start();
            }
        });
        listView.addFooterView(addView);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // parent.getAdapter() is the ListView's adapter, which includes the footer added
                // above, so positions are read through it rather than through adapter.
                showDeleteDialog((QueryCardsInfo.Cards) parent.getAdapter().getItem(position));
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDeleteDialog((QueryCardsInfo.Cards) parent.getAdapter().getItem(position));
            }
        });

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                handleData();
            }
        });
        handleData();
    }

    /**
     * Builds the unbind prompt from the bank name found in WalletBean's support-bank lookup by
     * swift code (empty text when none is found), a card-type label from mCardTypes, and the card
     * number with every '*' removed. REUSE runs it at once when already on the UI thread, and a
     * null card shows nothing. Confirm opens DeleteCardActivity with the card's bindNo; cancel
     * only closes the dialog.
     */
    @TargetApi(11)
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showDeleteDialog(final QueryCardsInfo.Cards card) {
        if (card != null) {
            SupportBankInfo.Cards supportEntry = mWalletBean.getSupportBank(card.getSwiftCode());
            String tips = String.format(getString(R.string.mc_wlt_want_to_unbind_bank_card),
                    supportEntry != null ? supportEntry.getBankName() : "",
                    TextUtils.equals(card.getCardType(), "1") ? mCardTypes[0] : mCardTypes[1],
                    card.getBankCard().replaceAll("\\*", ""));

            new MaterialDialog.Builder(this)
                    .title(null)
                    .content(tips)
                    .positiveText(com.branoro.style.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            DeleteCardActivity_.intent(BankCardListActivity.this)
                                    .mBindNo(card.getBindNo()).start();
                        }
                    })
                    .negativeText(com.branoro.style.R.string.cancel)
                    .onNegative(null)
                    .show();
        }
    }

    /**
     * The colour map is parsed again on every call. The loading indicator appears only when one of
     * the two datasets is missing, and each query runs only when its own cache is empty. finally
     * refreshes the view with whatever card info WalletBean holds, even when parsing or a query
     * threw, in which case the colour map may be null.
     */
    @Background
    void handleData() {

        Map<String, BankCardAdapter.SegmentColor> mSegmentColorList = null;
        try {
            mSegmentColorList = new Gson().fromJson(getAssetBankListJSONFile(), new TypeToken<Map<String, BankCardAdapter.SegmentColor>>() {
            }.getType());
            if (mWalletBean.getQueryCardsInfo1() == null || mWalletBean.isSupportBankDataEmpty()) {
                showLoading(false);
            }
            if (mWalletBean.getQueryCardsInfo1() == null)
                mWalletBean.queryCards("1");
            if (mWalletBean.isSupportBankDataEmpty())
                mWalletBean.queryBanks();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshView(mWalletBean.getQueryCardsInfo1(), mSegmentColorList);
            hideLoading();
        }
    }

    /**
     * A null info keeps the adapter's previous cards, but the colour map is replaced either way,
     * possibly with null.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(QueryCardsInfo info, Map<String, BankCardAdapter.SegmentColor> mSegmentColorList) {
        adapter.setSegmentColorList(mSegmentColorList);
        // 查询失败时没有卡片信息
        if (info != null) {
            adapter.setData(info.getCards());
        }
        pullToRefreshListView.onRefreshComplete();
        adapter.notifyDataSetChanged();
    }

    /**
     * Called on the main thread by the event-bus naming convention; handleData then moves the
     * loading to a background thread.
     */
    public void onEventMainThread(WalletEvent.BindCardEvent event) {

        handleData();
    }

    public void onEventMainThread(WalletEvent.UnbindCardEvent event) {

        handleData();
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it with the platform
     * default charset; the JSON maps keys to BankCardAdapter.SegmentColor.
     */
    private String getAssetBankListJSONFile() throws IOException {
        InputStream is = getAssets().open("wallet/bank_list.json");
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        return new String(buffer);
    }
}
