/*
 * Runs either a recharge or a withdrawal, chosen by the mIsRecharge extra. afterViews adapts the
 * layout to the mode, then requestCards loads the user's bound cards and the supported banks in
 * the background. From these it builds three index-aligned collections (card labels, day-limit
 * texts, bank entries), whose last slot is always a "use new card" row. The chosen row index is
 * kept as a string in mCardInfoTV's tag, and the pay click reads it back to find the bank entry
 * and bindNo. Next starts either the new-card flow or PayActivity_ with the amount in cents. A
 * PayEvent closes the screen, and a BindCardEvent reloads the cards and selects the new one.
 */
package com.branoro.wallet.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.SystemUtil;
import com.branoro.connect.R;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.model.CreateCardInfo;
import com.branoro.wallet.model.QueryCardsInfo;
import com.branoro.wallet.model.SupportBankInfo;
import com.branoro.wallet.tool.ArithUtil;
import com.branoro.wallet.tool.WalletEvent;
import com.branoro.wallet.tool.WalletUtils;
import com.branoro.wallet.type.BindCardType;
import com.branoro.wallet.type.TradeType;
import com.branoro.widget.ClearEditText;
import com.branoro.widget.ClearEditTextChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.DimensionRes;
import org.androidannotations.annotations.res.StringRes;

/**
 * 提现 充值
 */
@EActivity(R.layout.activity_wallet_rechange)
public class RechargeActivity extends MdBaseActivity implements ClearEditTextChangeListener {

    @ViewById(R.id.rechange_card_money)
    ClearEditText mMoneyET;

    @ViewById(R.id.verify_code_next)
    Button mNextBtn;

    @Bean
    WalletBean mWalletBean;

    //判断是否为充值界面
    @Extra
    boolean mIsRecharge;

    @ViewById(R.id.rechange_card_info)
    TextView mCardInfoTV;

    //查询银行限额
    @ViewById
    TextView query_bank_limit;

    @ViewById
    LinearLayout all_withdraw_ll;

    @ViewById
    TextView all_withdraw_tv;

    @ViewById
    TextView rechange_card_day_limit;

    @ViewById
    LinearLayout rechange_card_info_ll;

    @ViewById
    LinearLayout rechange_card_info_center;

    @ViewById
    ImageView rechange_card_info_right;

    @ViewById
    TextView rechange_card_info_left;

    /**
     * Aligned by index with mCardNameItems, and its last element is an empty placeholder for the
     * new-card row. It is replaced from the background thread in requestCards and read on the UI
     * thread, hence volatile.
     */
    private volatile List<SupportBankInfo.Cards> mSupportEntryList = new ArrayList<>();

    @SystemService
    LayoutInflater inflater;

    @Bean
    ConnectApplicationBean applicationBean;

    @StringRes(R.string.mc_wlt_bank_card_abb)
    String mBankCardAbbStr;

    @StringRes(R.string.mc_wlt_use_new_card)
    String mUserNewCardStr;

    @StringRes
    String mc_wlt_day_limit;

    @StringRes
    String mc_wlt_day_limit_over;

    @StringRes
    String mc_wlt_all_withdraw1;

    @StringRes
    String mc_wlt_all_withdraw2;

    @StringRes
    String mc_wlt_input_more_than_change;

    @ColorRes
    int mc_wlt_all_withdraw;

    @StringRes
    String mc_wlt_limit_query;

    @ColorRes
    int mc_title_edittext_hint;

    private String mAllWithdrawStr;

    /**
     * Paired index for index with mDayLimitItems, and its last entry is the new-card label.
     */
    private String[] mCardNameItems;

    private String[] mDayLimitItems;

    /**
     * The available balance as an integer, compared in change() against the typed amount
     * multiplied by 100.
     */
    private int mBanlance;

    @DimensionRes
    float md_wlt_height_48;

    /**
     * Set by BindCardEvent so that requestCards can select the card that was just bound.
     */
    private CreateCardInfo mCreateCardInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {

            @Override
            public void onClick(View view) {
                finish();
            }
        }, mIsRecharge ? R.string.mc_wlt_rechange : R.string.mc_wlt_withdraw);

        mMoneyET.setClearEditTextChangeListener(this);
        mNextBtn.setEnabled(false);

        LinearLayout.LayoutParams params = null;
        // In recharge mode the day-limit line is INVISIBLE rather than GONE, so it keeps its space
        // until a real card is shown.
        if(mIsRecharge) {
            all_withdraw_ll.setVisibility(View.GONE);
            rechange_card_day_limit.setVisibility(View.INVISIBLE);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            query_bank_limit.setVisibility(View.VISIBLE);
        } else {
            // Expects the available balance as an integer string; a value such as "12.5" would
            // throw here.
            mBanlance = Integer.parseInt(mWalletBean.getBalanceInfo().getAvailableBalance());
            // The two resources are joined into one format string, and the displayed balance fills
            // its placeholder. changeWithdrawUI later finds the second part inside the result to
            // make it clickable.
            mAllWithdrawStr = String.format(mc_wlt_all_withdraw1 + mc_wlt_all_withdraw2
                    , WalletUtils.getShowMoney(mWalletBean.getBalanceInfo().getAvailableBalance()));
            rechange_card_day_limit.setVisibility(View.GONE);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) md_wlt_height_48);
            all_withdraw_ll.setVisibility(View.VISIBLE);
            changeWithdrawUI();
            query_bank_limit.setVisibility(View.GONE);
        }
        rechange_card_info_ll.setLayoutParams(params);
        // This first load shows no picker and selects row 0.
        requestCards(false, false);
        // Runs right after the background load is started; refreshCardInfoTextUI overwrites the
        // tag once the load finishes.
        mCardInfoTV.setTag(String.valueOf(0));

    }

    @Background
    void requestCards(boolean isShowSelectDialog, boolean isAfterBindCard) {
        // Stays 0 unless a freshly bound card is found in the list.
        int selectPos = 0;
        List<SupportBankInfo.Cards> supportEntryList = new ArrayList<>();
        try {

            //第一次时，网络加载没有加载完加载dialog
            if(mWalletBean.getQueryCardsInfo2() == null || mWalletBean.isSupportBankDataEmpty()) {
                showLoading(false);
            }

            if (mWalletBean.getQueryCardsInfo2() == null) {
                mWalletBean.queryCards("2");
            }

            if (mWalletBean.isSupportBankDataEmpty()) {
                mWalletBean.queryBanks();
            }

            // Each query runs only when its data is absent, and the data is checked again
            // afterwards. If either is still missing, the list is only the new-card row.
            if(mWalletBean.getQueryCardsInfo2() == null || mWalletBean.isSupportBankDataEmpty()) {
                mCardNameItems = new String[] {mUserNewCardStr};
                mDayLimitItems = new String[] {""};
                supportEntryList.add(new SupportBankInfo.Cards());
                // Returning here still runs the finally block, which publishes the list and
                // refreshes the UI.
                return ;
            }

            List<QueryCardsInfo.Cards> cards = mWalletBean.getQueryCardsInfo2().getCards();
            int size = cards.size();
            // One extra slot for the new-card row: with 2 cards, indices 0 and 1 are cards and
            // index 2 is "use new card".
            mCardNameItems = new String[size + 1];
            mDayLimitItems = new String[size + 1];
            for (int i = 0; i < size; i++) {
                QueryCardsInfo.Cards item = cards.get(i);
                if(item != null) {
                    SupportBankInfo.Cards supportEntry = mWalletBean.getSupportBank(item.getSwiftCode());
                    // The card label uses the bank name, or an empty name when the bank is
                    // unknown, plus the card number with its asterisks removed.
                    mCardNameItems[i] = String.format(mBankCardAbbStr
                            , supportEntry != null ? supportEntry.getBankName() : ""
                            , item.getBankCard().replaceAll("\\*", ""));
                    mDayLimitItems[i] = supportEntry != null
                            ? String.format(mc_wlt_day_limit, WalletUtils.getShowMoneyFromDouble(supportEntry.getDayLimit()))
                            : "";
                    // After binding, the row whose bindNo matches the new card is selected. If
                    // none matches, row 0 stays selected.
                    if(isAfterBindCard && mCreateCardInfo != null && TextUtils.equals(mCreateCardInfo.getBindNo(), item.getBindNo()))
                        selectPos = i;
                    // supportEntry may be null here. A null entry makes onClickPayButton return
                    // without action in recharge mode.
                    supportEntryList.add(supportEntry);
                } else {
                    // A null card still gets a placeholder, so indices stay aligned with the
                    // server's card list.
                    supportEntryList.add(new SupportBankInfo.Cards());
                    mCardNameItems[i] = "";
                    mDayLimitItems[i] = "";
                }
            }
            supportEntryList.add(new SupportBankInfo.Cards());
            mCardNameItems[size] = mUserNewCardStr;
            mDayLimitItems[size] = "";
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            // Arrays left from an earlier or partly finished run are kept as they are; the
            // new-card fallback applies only when none exist.
            if (mCardNameItems == null || mDayLimitItems == null) {
                mCardNameItems = new String[] {mUserNewCardStr};
                mDayLimitItems = new String[] {""};
                supportEntryList.clear();
                supportEntryList.add(new SupportBankInfo.Cards());
            }
        } finally {
            hideLoading();
            // The list is published in finally so every path, including the early return and
            // exceptions, hands the UI a list.
            mSupportEntryList = supportEntryList;
            // After a bind, the matched row is shown. Otherwise the code either opens the picker
            // or shows row 0.
            if(!isAfterBindCard) {
                if(isShowSelectDialog) {
                    refreshShowSelectDialogUI(mCardNameItems, mDayLimitItems);
                } else {
                    refreshCardInfoTextUI(mCardNameItems, mDayLimitItems, 0);
                }
            } else {
                refreshCardInfoTextUI(mCardNameItems, mDayLimitItems, selectPos);
            }
        }
    }

    /**
     * With REUSE, the call runs immediately when already on the UI thread and is posted to it
     * otherwise.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshCardInfoTextUI(String[] cardInfo, String[] cardDayLimit, int pos) {
        mCardInfoTV.setText(cardInfo[pos]);
        // This tag is the single record of the selection, and onClickPayButton parses it to index
        // both mSupportEntryList and the server card list.
        mCardInfoTV.setTag(String.valueOf(pos));
        if(mIsRecharge) {
            rechange_card_day_limit.setText(cardDayLimit[pos]);
            // The day limit is shown only when real cards exist besides the new-card row.
            if (cardInfo.length > 1) rechange_card_day_limit.setVisibility(View.VISIBLE);
            else rechange_card_day_limit.setVisibility(View.INVISIBLE);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshShowSelectDialogUI(final String[] cardInfo, final String[] cardDayLimit) {
        new MaterialDialog.Builder(this)
                .title(R.string.mc_wlt_select_bank_card)
                .items(cardInfo)
                .itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                try {
                    // which indexes the same arrays shown in the dialog, so it lines up with
                    // mSupportEntryList.
                    refreshCardInfoTextUI(cardInfo, cardDayLimit, which);
                } catch (Exception e) {
                    FxLog.e(e.getLocalizedMessage());
                }
            }
        }).positiveText(com.branoro.style.R.string.cancel)
          .show();
    }

    @Click(R.id.rechange_card_info_ll)
    void onclickRechangeCardInfoLayout() {
        // Reuses the arrays from the last load; it does not query again.
        refreshShowSelectDialogUI(mCardNameItems, mDayLimitItems);
    }

    /**
     * 验证输入金额合法性
     */
    private boolean isOrderPay(String orderPay) {
        return Pattern.matches("\\d+[\\.]{0,1}\\d{0,2}", orderPay);
    }


    @Click(R.id.verify_code_next)
    void onClickPayButton() {
        try {
            //判断用户是否点击 使用新的银行卡线性布局，进入当前布局
            if(TextUtils.equals(mCardInfoTV.getText().toString(), mUserNewCardStr)) {
                rechargeWithNewCard();
            } else {
                String money = mMoneyET.getText().toString().trim();
                double dMoney = Double.valueOf(money);

                if(!mIsRecharge) {
                    if(mWalletBean.getBalanceInfo() == null || TextUtils.isEmpty(mWalletBean.getBalanceInfo().getAvailableBalance())) {
                        applicationBean.showToast(R.string.mc_wlt_get_balance_failed);
                        return;
                    }
                    //输入金额是否合理
                    int iMoneyUseCents = (int) ArithUtil.mul(dMoney, 100);
                    if(iMoneyUseCents > Double.parseDouble(mWalletBean.getBalanceInfo().getAvailableBalance())) {
                        applicationBean.showToast(R.string.mc_wlt_withdraw_moeny_not_correct);
                        return;
                    }
                } else {
                    //判断输入金额是否大于银行单日限额
                    SupportBankInfo.Cards cardSupport = mSupportEntryList.get(Integer.parseInt(mCardInfoTV.getTag().toString()));
                    if(cardSupport == null) {
                        return;
                    }
                    double iDayLimit = cardSupport.getDayLimit();
                    // The day limit is compared in cents, the same scale as the amount times 100,
                    // and the toast shows it formatted.
                    if (ArithUtil.mul(dMoney, 100) > iDayLimit) {
                        applicationBean.showToast(String.format(mc_wlt_day_limit_over
                                , WalletUtils.getShowMoneyFromDouble(iDayLimit)));
                        return;
                    }
                }

                if (mWalletBean.getQueryCardsInfo2() != null) {
                    SystemUtil.hideSoftInput(this);
                    // The tag indexes the server card list directly; this works because
                    // requestCards added rows in that list's order.
                    String bindNo = mWalletBean.getQueryCardsInfo2().getCards().get(Integer.parseInt(mCardInfoTV.getTag().toString())).getBindNo();
                    if (mIsRecharge) {
                        // The amount is passed as an integer string of cents, e.g. 50.5 gives
                        // "5050".
                        PayActivity_.intent(this)
                                .extra("TradeType", TradeType.RECHARGE)
                                .extra("amount", String.valueOf((int) ArithUtil.mul(dMoney, 100)))
                                .extra("bindNo", bindNo)
                                .start();
                    } else {
                        PayActivity_.intent(this)
                                .extra("TradeType", TradeType.WITHDRAW)
                                .extra("amount", String.valueOf((int) ArithUtil.mul(dMoney, 100)))
                                .extra("bindNo", bindNo)
                                .start();
                    }
                    // Passing zero for both animations starts the payment screen without a
                    // transition.
                    overridePendingTransition(0, 0);
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void rechargeWithNewCard() {
        String money = mMoneyET.getText().toString().trim();
        // The typed amount is cached in cents before the card-binding flow starts, so it can be
        // used again once a card is added.
        String onlyBillId = String.valueOf((int) ArithUtil.mul(Double.valueOf(money), 100));
        TradeType tradeType = null;
        if (mIsRecharge) {
            tradeType = TradeType.RECHARGE;
            mWalletBean.rechargeCache(onlyBillId);
        } else {
            tradeType = TradeType.WITHDRAW;
            mWalletBean.withdrawCache(onlyBillId);
        }
        RealNameActivity_.intent(this).extra("BindCardType", BindCardType.ADD_NEW_CARD).mTradeType(tradeType).start();
    }

    /**
     * Finishes the activity one second after being called, on the UI thread.
     */
    @UiThread(delay = 1000, propagation = UiThread.Propagation.REUSE)
    void delayFinish() {
        finish();
    }

    @Override
    public void change(View view, boolean clearIconShown) {
        String money = mMoneyET.getText().toString().trim();
        // With no selected card or no usable number, the button is disabled. In withdraw mode the
        // balance hint is also restored, in case the over-balance warning was showing.
        if (TextUtils.isEmpty(mCardInfoTV.getText().toString()) || TextUtils.isEmpty(money) || TextUtils.equals(money, ".")) {
            if(!mIsRecharge)
                changeWithdrawUI();
            mNextBtn.setEnabled(false);
            return;
        }

        // String.valueOf on a String returns it unchanged, so the raw text is checked here. "0.00"
        // passes the regex but is rejected as zero.
        if (isOrderPay(String.valueOf(money)) && Double.parseDouble(money) != 0) {

            if(mIsRecharge) mNextBtn.setEnabled(true);
            else {
                // Example: with mBanlance 5000, typing 50.01 gives 5001, which shows the warning
                // and disables the button.
                if ((int) ArithUtil.mul(Double.parseDouble(money), 100) > mBanlance) {
                    changeMoreThanChangeUI();
                    mNextBtn.setEnabled(false);
                } else {
                    changeWithdrawUI();
                    mNextBtn.setEnabled(true);
                }
            }

        } else  mNextBtn.setEnabled(false);

    }

    private void changeWithdrawUI() {

        // The span starts where the second resource begins and runs to the end. Tapping it fills
        // the field with the full available balance.
        SpannableStringBuilder builder = new SpannableStringBuilder(mAllWithdrawStr);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String txt = WalletUtils.getShowMoney(mWalletBean.getBalanceInfo().getAvailableBalance());
                mMoneyET.setText(txt);
                // Moves the cursor to the end of the inserted balance.
                mMoneyET.setSelection(txt.length());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(mc_wlt_all_withdraw);
                ds.setUnderlineText(false);
            }
        };

        builder.setSpan(clickableSpan, mAllWithdrawStr.indexOf(mc_wlt_all_withdraw2)
                , mAllWithdrawStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        all_withdraw_tv.setText(builder);
        all_withdraw_tv.setMovementMethod(LinkMovementMethod.getInstance());
        // Transparent, so tapping the link leaves no highlight box.
        all_withdraw_tv.setHighlightColor(android.graphics.Color.TRANSPARENT);

        // Resets the colour after changeMoreThanChangeUI turned the text red.
        all_withdraw_tv.setTextColor(mc_title_edittext_hint);
    }

    private void changeMoreThanChangeUI() {
        // Replaces both the text and the colour; changeWithdrawUI restores both.
        all_withdraw_tv.setTextColor(android.graphics.Color.RED);
        all_withdraw_tv.setText(mc_wlt_input_more_than_change);
    }

    public void onEventMainThread(WalletEvent.PayEvent event) {
        // Only recharge and withdraw payments close this screen, with a slide-out; other trade
        // types are ignored.
        switch (event.mTradeType) {
            case RECHARGE:
            case WITHDRAW:
                finish();
                overridePendingTransition(com.branoro.core.R.anim.slide_in_left, com.branoro.core.R.anim.slide_out_right);
                break;
            default:
        }
    }

    /**
     * 绑定银行卡返回信息
     * @param event
     */
    public void onEventMainThread(WalletEvent.BindCardEvent event) {
        // Stored before reloading so requestCards can match the new card's bindNo.
        mCreateCardInfo = event.mCreateCardInfo;
        requestCards(false, true);
    }

    @Click(R.id.query_bank_limit)
    void ClickQueryLiimt() {
        SupportCardActivity_.intent(this).start();
    }
}
