/*
 * Runs the wallet's password-confirmed payment screen for several kinds of trade, chosen by the
 * TradeType extra. After the views are injected, it checks the network and the account on a
 * background thread. It requires real-name auth and a payment password. It then either shows the
 * password pad after a short delay, or loads the balance, bound cards, supported banks and any
 * trade number, so the user can pay from balance, a bound card or a new card. Filling the password
 * grid starts a background call for the trade type. Its result returns to the UI thread, which
 * opens a result screen or fires a plugin callback or event, then closes the page.
 */
package com.branoro.wallet.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.KeyboardView;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.luckymoney.model.LMRedEnvelopeInfo;
import com.branoro.luckymoney.rest.request.GenerateRedEnvelopeRequest;
import com.branoro.tool.NetWorkUtil;
import com.branoro.wallet.adapter.PayModeAdapter;
import com.branoro.wallet.bean.DialogBean;
import com.branoro.wallet.bean.KeyboardBean;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.model.AccountDetailInfo;
import com.branoro.wallet.model.B2CInfo;
import com.branoro.wallet.model.BalanceInfo;
import com.branoro.wallet.model.QueryCardsInfo;
import com.branoro.wallet.model.QueryContactInfo;
import com.branoro.wallet.model.RechargeInfo;
import com.branoro.wallet.model.SupportBankInfo;
import com.branoro.wallet.model.TradeNoInfo;
import com.branoro.wallet.model.TransferInfo;
import com.branoro.wallet.model.WithdrawInfo;
import com.branoro.wallet.rest.result.BaseResult;
import com.branoro.wallet.tool.AnimationUtils;
import com.branoro.wallet.tool.ArithUtil;
import com.branoro.wallet.tool.WalletEvent;
import com.branoro.wallet.tool.WalletUtils;
import com.branoro.wallet.type.BindCardType;
import com.branoro.wallet.type.PayResult;
import com.branoro.wallet.type.TradeType;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.UiThread.Propagation;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;
import org.androidannotations.annotations.res.StringArrayRes;

@EActivity(R.layout.activity_wallet_pay)
@WindowFeature(Window.FEATURE_NO_TITLE)
public class PayActivity extends FragmentActivity {

    /**
     * Digit grid that receives the payment password from the custom keyboard. mKeyboardBean wires
     * the two together in afterViews. Filling every cell triggers onMaxLength, which starts the
     * trade.
     */
    @ViewById(R.id.gpv_normal)
    GridPasswordView mGridPasswordView;
    @ViewById(R.id.keyboard_view)
    KeyboardView mKeyboardView;
    @ViewById(R.id.input_pwd_close)
    ImageView mPayInputColseIV;
    /**
     * Container of the password-entry panel. Its visibility and slide animations mark whether the
     * pad is on screen, and onBackPressed reads it through isShown.
     */
    @ViewById(R.id.pay_input_layout)
    RelativeLayout mPayInputLayout;
    @ViewById(R.id.input_pwd_title)
    TextView mPayInputTitleTV;
    @ViewById(R.id.input_pwd_amount)
    TextView mPayInputAmountTV;
    /**
     * Row that shows the chosen pay mode and opens the selection dialog. It is visible only for
     * trade types that can pay from balance or a card.
     */
    @ViewById(R.id.input_pwd_retrieve_pwd_mode_ll)
    LinearLayout mRetrievePwdModeLL;
    @ViewById(R.id.input_pwd_pay_mode_bank_logo)
    ImageView mPayInputBankLogoIV;
    /**
     * Row holding the retrieve-password link. It is shown instead of the pay-mode row for
     * recharge, withdraw and common-trade check.
     */
    @ViewById(R.id.input_pwd_retrieve_pwd_ll)
    LinearLayout mRetrievePwdLL;
    @ViewById(R.id.input_pwd_retrieve_pwd)
    TextView mPayInputRetrievePwdTV;
    @ViewById(R.id.input_pwd_pay_mode)
    TextView mPayModeStrTV;
    /**
     * Card type labels: entry 0 is used when a card's type is "1", and entry 1 for any other type.
     */
    @StringArrayRes(R.array.mc_wlt_card_type)
    String[] mCardTypeArray;
    /**
     * Selects every branch of the flow: what is loaded, which title is shown, which card list is
     * used and which wallet call is made.
     */
    @Extra("TradeType")
    TradeType mTradeType;
    /**
     * Amount as a decimal string. It is parsed with Double.parseDouble for the balance check and
     * the zero check, so it must be numeric. For LUCKY_MONEY, initPay overwrites it from the red
     * envelope request.
     */
    @Extra("amount")
    String mAmount;
    /**
     * Bound card number sent with recharge and withdraw. Those two trades never use the pay-mode
     * list.
     */
    @Extra("bindNo")
    String mBindNo;
    @Extra("mobileNo")
    String mTopUpMobileNo;
    @Extra("realAmount")
    String mTopUpRealAmount;
    /**
     * Extras without a key are read under their field name.
     */
    @Extra
    String mTopUpArea;
    @Extra
    GenerateRedEnvelopeRequest mGenerateRedEnvelopeRequest;
    @Extra("personId")
    String mPersonId;
    @Extra
    String mCTTradeNo;
    /**
     * Picks the card list for common trades: 1 uses the list queried with "1", 2 uses the list
     * queried with "2", and any other value queries no cards and sends an empty bind number.
     */
    @Extra
    int mCTBusinessType;
    @Extra
    int mCTTradeType;
    @Extra
    String mCTTitle;
    @Extra("transferPhone")
    String mTransferPhone;
    @Extra("transferRemark")
    String mTransferRemark;
    @Extra("isTopup")
    boolean mIsTopup;
    @Extra("username")
    String mUsername;
    @Extra("realName")
    String mRealName;

    /**
     * Payee lookup for TRANSFER, filled in getBalanceAndCards. The transfer calls and the new-card
     * cache read its user code.
     */
    private QueryContactInfo mQueryContactInfo;
    /**
     * Trade number created before a TOPUP or ECARD payment. b2cPay and the new-card cache send it.
     */
    private TradeNoInfo mTradeNoInfo;
    private AssetManager mAssetManager;
    private BalanceInfo mBalanceInfo;
    /**
     * Pay modes in display order: index 0 is the balance, then one entry per bound card (null for
     * a null card), and last the add-new-card entry. For example, two cards give four entries,
     * with the new card at index 3.
     */
    private List<PayModeAdapter.PayMode> mPayModeList;
    /**
     * Runs parallel to mPayModeList, index for index. Entries are the balance label, the card
     * titles and empty strings. refreshB2cPayUI reads it at mPayModePosition.
     */
    private List<String> mPayModeDescri;
    /**
     * Index into mPayModeList of the chosen mode. It starts at 0, the balance. For card modes,
     * position minus one indexes the card list sent to the wallet calls.
     */
    private int mPayModePosition;

    @Bean
    KeyboardBean mKeyboardBean;

    @Bean
    WalletBean mWalletBean;
    @Bean
    ConnectApplicationBean mApplicationBean;

    @Bean
    DialogBean mDialogBean;

    @Bean
    PayModeAdapter mPayModeAdapter;

    /**
     * Guards showPayInputPasswordView against running twice, which would re-register listeners and
     * replay the slide-in. It is cleared whenever the pad is dismissed for another view or the
     * activity is destroyed.
     */
    private boolean mPayViewShown = false;

    @AfterViews
    void afterViews() {
        // Kept for createDrawable, which loads bank logos from the assets.
        mAssetManager = getAssets();
        mKeyboardBean.init(this, mKeyboardView, mGridPasswordView);
        // Starts the background check. Every later screen follows from its result.
        checkNetwordAndUserInfo();
    }

    @Background
    void checkNetwordAndUserInfo() {
        if (NetWorkUtil.isNetworkAvailable(this)) {
            try {
                // Account details are cached on mWalletBean, so the network refresh runs only when
                // none are held yet.
                if (mWalletBean.getAccountDetailInfo() == null) {
                    mWalletBean.refreshAccountDetail();
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            } finally {
                // In finally, initPay runs even when the refresh threw. It then gets null and
                // closes the page with a toast, so the screen never waits forever.
                initPay(mWalletBean.getAccountDetailInfo());

            }
        } else {
            // Without a network, the page shows only a blocking dialog whose OK button closes it.
            showNetworkError(R.string.mc_no_network_error);
        }
    }

    @UiThread(propagation = Propagation.REUSE)
    void showNetworkError(int res) {
        // The dialog is not cancelable, so its OK button is the only way out, and it finishes the
        // page without an animation.
        new MaterialDialog.Builder(this)
                .contentColor(Color.BLACK)
                .title(null)
                .content(res)
                .positiveText(com.branoro.style.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        finishPayPage();
                    }
                })
                .cancelable(false)
                .show();
    }

    @UiThread(propagation = Propagation.REUSE)
    void initPay(AccountDetailInfo detailInfo) {
        // Failed account loads end here, both on exception and when the refresh returned nothing.
        if (detailInfo == null) {
            mApplicationBean.showToast(R.string.mc_wlt_get_person_info_failed);
            finishPayPageAnim();
            return;
        }

        // Real-name auth is checked before the payment password, so a user missing both is sent to
        // auth first. Each redirect closes this page so the trade is abandoned.
        if (!detailInfo.isRealNameAuth()) {
            mApplicationBean.showToast(R.string.mc_wlt_auth_first);
            RealNameActivity_.intent(this)
                    .mBindCardType(BindCardType.REAL_NAME_AUTH)
                    .start();
            finishPayPageAnim();
            return;
        }
        if (!detailInfo.hasPayPwd()) {
            mApplicationBean.showToast(R.string.mc_wlt_set_pay_pwd_first);
            PasswordInitActivity_.intent(this).start();
            finishPayPageAnim();
            return;
        }

        switch (mTradeType) {
            case RECHARGE:
            case WITHDRAW:
            case COMMON_TRADE_CHECK:
                // These trades pay through the bound card given as an extra, so no balance or card
                // list is loaded. The retrieve-password link replaces the pay-mode row, and the
                // pad opens after a one-second loading indicator.
                mRetrievePwdLL.setVisibility(View.VISIBLE);
                mRetrievePwdModeLL.setVisibility(View.GONE);
                mDialogBean.showLoading(this);
                delayShowPayInputPasswordView();
                break;
            case LUCKY_MONEY:
                // amount in cents from the red envelope request
                if (mGenerateRedEnvelopeRequest != null) {
                    // The total is parsed as a double, multiplied by 100 and cast to int, which
                    // drops any fraction. For example, "12.34" becomes 1234. The result is then
                    // used for the balance check and the displayed amount.
                    mAmount = String.valueOf((int) ArithUtil.mul(Double.parseDouble(mGenerateRedEnvelopeRequest.getTotal_amount()), 100));
                }
                // falls through
            case TRANSFER:
            case TOPUP:
            case ECARD:
            case COMMON_TRADE_PAY:
                // The remaining trades can pay from balance or a card, so the balance and cards
                // are loaded before the pad is shown.
                mRetrievePwdLL.setVisibility(View.GONE);
                mRetrievePwdModeLL.setVisibility(View.VISIBLE);
                mDialogBean.showLoading(this);
                getBalanceAndCards();
                break;
        }
    }

    /**
     * Posted to the main thread 1000 ms after the call. The loading indicator started in initPay
     * therefore stays up for about a second.
     */
    @UiThread(delay = 1000, propagation = Propagation.REUSE)
    void delayShowPayInputPasswordView() {
        mDialogBean.hideLoading();
        showPayInputPasswordView();
    }

    @Background
    void getBalanceAndCards() {
        try {
            // The balance is required: without it, the later balance check and the first pay-mode
            // title could not be built, so the page closes.
            mBalanceInfo = mWalletBean.queryBalance();
            if (mBalanceInfo == null) {
                mApplicationBean.showToast(R.string.mc_wlt_query_balance_error);
                hideLoadingAndFinishPage();
                return;
            }
            switch (mTradeType) {
                case RECHARGE:
                case WITHDRAW:
                case TRANSFER:
                    // Trades that pay with cards from the "2" query. The list is cached on
                    // mWalletBean and fetched only when absent; if it is still null after the
                    // fetch, the page closes.
                    if (mWalletBean.getQueryCardsInfo2() == null) {
                        mWalletBean.queryCards("2");
                        if (mWalletBean.getQueryCardsInfo2() == null) {
                            hideLoadingAndFinishPage();
                            return;
                        }
                    }
                    break;

                case TOPUP:
                case ECARD:
                case LUCKY_MONEY:
                    // Top-up, e-card and red envelope trades use the card list from the "1" query,
                    // with the same fetch-once-then-recheck rule.
                    if (mWalletBean.getQueryCardsInfo1() == null) {
                        mWalletBean.queryCards("1");
                        if (mWalletBean.getQueryCardsInfo1() == null) {
                            hideLoadingAndFinishPage();
                            return;
                        }
                    }
                    break;
                case COMMON_TRADE_CHECK:
                case COMMON_TRADE_PAY:
                    if (mCTBusinessType == 1) {
                        if (mWalletBean.getQueryCardsInfo1() == null) {
                            mWalletBean.queryCards("1");
                            if (mWalletBean.getQueryCardsInfo1() == null) {
                                hideLoadingAndFinishPage();
                                return;
                            }
                        }
                    } else if (mCTBusinessType == 2) {
                        if (mWalletBean.getQueryCardsInfo2() == null) {
                            mWalletBean.queryCards("2");
                            if (mWalletBean.getQueryCardsInfo2() == null) {
                                hideLoadingAndFinishPage();
                                return;
                            }
                        }
                    }
                    break;
            }
            // Supported bank data supplies the bank names in the pay-mode titles. It is fetched
            // once and required.
            if (mWalletBean.isSupportBankDataEmpty()) {
                mWalletBean.queryBanks();
                if (mWalletBean.isSupportBankDataEmpty()) {
                    hideLoadingAndFinishPage();
                    return;
                }
            }
            switch (mTradeType) {
                case TRANSFER:
                    // The payee must resolve from the username extra. Its user code is needed by
                    // every transfer call, so a failed lookup closes the page.
                    mQueryContactInfo = mWalletBean.queryContact(mUsername);
                    if (mQueryContactInfo == null) {
                        hideLoadingAndFinishPage();
                        return;
                    }
                    break;
                case TOPUP:
                    // TOPUP and ECARD first create a server trade, and the number returned is paid
                    // against later in b2cPay.
                    mTradeNoInfo = mWalletBean.rechargeMobile(mTopUpMobileNo, mAmount, mTopUpRealAmount);
                    break;
                case ECARD:
                    mTradeNoInfo = mWalletBean.rechargeEcard(mPersonId, mAmount);
                    break;
            }

            // The pay-mode list must exist before the auto-selection, because the password view
            // reads its entry at mPayModePosition.
            createPayModeAdapterData();
            showAutoSelectedPayView();
        } catch (Exception e) {
            // Any exception in the chain closes the page. The finally block below hides the
            // loading indicator on every path, success included.
            FxLog.e(e.getMessage());
            hideLoadingAndFinishPage();
        } finally {
            mDialogBean.hideLoading();
        }
    }

    private void showAutoSelectedPayView() {
        // Both strings are compared as doubles. For example, amount "500" against an available
        // balance of "300.5" opens the selection dialog. Amount "200" opens the pad directly with
        // the balance, position 0, selected.
        if (Double.parseDouble(mAmount) <= Double.parseDouble(mBalanceInfo.getAvailableBalance())) {
            // The adapter keeps this flag. The selection dialog reads it to refuse the balance
            // entry when it cannot cover the amount.
            mPayModeAdapter.setIsEnoughChange(true);
            showPayInputPasswordView();
        } else {
            mPayModeAdapter.setIsEnoughChange(false);
            showPaySelectModeView();
        }
    }

    private void createPayModeAdapterData() {
        mPayModeList = new ArrayList<>();
        mPayModeDescri = new ArrayList<>();
        Drawable topD = getResources().getDrawable(R.drawable.wlt_ic_pay_mode_change);
        Drawable addD = getResources().getDrawable(R.drawable.wlt_ic_pay_mode_add);
        // The first entry is always the balance, labelled with the formatted available amount,
        // which is why position 0 means "pay from balance" in every trade call.
        mPayModeList.add(new PayModeAdapter.PayMode(String.format(getString(R.string.mc_wlt_remaining_change), WalletUtils.getShowMoney(mBalanceInfo.getAvailableBalance())), topD));
        mPayModeDescri.add(getString(R.string.mc_wlt_change));

        QueryCardsInfo queryCardsInfo = null;
        // The card list must match the one loaded in getBalanceAndCards for the same trade type,
        // since the trade calls index it by position minus one.
        switch (mTradeType) {
            case RECHARGE:
            case WITHDRAW:
            case TRANSFER:
                queryCardsInfo = mWalletBean.getQueryCardsInfo2();
                break;
            case TOPUP:
            case ECARD:
            case LUCKY_MONEY:
                queryCardsInfo = mWalletBean.getQueryCardsInfo1();
                break;
            case COMMON_TRADE_CHECK:
            case COMMON_TRADE_PAY:
                if (mCTBusinessType == 1) {
                    queryCardsInfo = mWalletBean.getQueryCardsInfo1();
                } else if (mCTBusinessType == 2) {
                    queryCardsInfo = mWalletBean.getQueryCardsInfo2();
                }
                break;
        }

        if (queryCardsInfo != null) {
            List<QueryCardsInfo.Cards> cardses = queryCardsInfo.getCards();
            if (cardses != null && !cardses.isEmpty()) {
                for (QueryCardsInfo.Cards item : cardses) {
                    // A null card still takes a slot, with a null mode and an empty description,
                    // so list positions stay aligned with card indexes.
                    if (item != null) {
                        Drawable d = createDrawable(item.getSwiftCode());
                        SupportBankInfo.Cards cards = mWalletBean.getSupportBank(item.getSwiftCode());
                        // The title combines the bank name from the supported-bank data (empty
                        // when the swift code is unknown), the card type label and the card number
                        // with asterisks removed. For example, "****1234" becomes "1234".
                        PayModeAdapter.PayMode payMode = new
                                PayModeAdapter.PayMode(String.format(getString(R.string.mc_wlt_bank_name_type_detail),
                                cards != null ? cards.getBankName() : "", TextUtils.equals(item.getCardType(), "1") ? mCardTypeArray[0] : mCardTypeArray[1], item.getBankCard().replaceAll("\\*", "")), d);
                        mPayModeList.add(payMode);
                        mPayModeDescri.add(payMode.mTitle);
                    } else {
                        mPayModeList.add(null);
                        mPayModeDescri.add("");
                    }
                }
            }
        }
        // The add-new-card entry is always last. The dialog's click handler detects it by
        // comparing with size minus one.
        mPayModeList.add(new PayModeAdapter.PayMode(getString(R.string.mc_wlt_new_card), addD));
        mPayModeDescri.add("");
    }

    private Drawable createDrawable(String swiftCode) {
        Drawable drawable = null;
        try {
            // The logo is the asset wallet/<swiftCode>.png. When it is absent, the IOException is
            // caught and the mode gets a null icon.
            InputStream is = mAssetManager.open(String.format("wallet/%s.png", swiftCode));
            try {
                drawable = Drawable.createFromStream(is, null);
            } finally {
                // Closed in an inner finally, so the stream is released even if decoding throws.
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    @UiThread(propagation = Propagation.REUSE)
    void showPayInputPasswordView() {
        if (!mPayViewShown) {
            mPayViewShown = true;
            mPayInputLayout.setVisibility(View.VISIBLE);
            // The amount is prefixed with the full-width currency sign U+FFE5 and formatted by
            // WalletUtils.getShowMoney.
            mPayInputAmountTV.setText("\uffe5" + WalletUtils.getShowMoney(mAmount));

            switch (mTradeType) {
                case RECHARGE:
                    mRetrievePwdLL.setVisibility(View.VISIBLE);
                    mRetrievePwdModeLL.setVisibility(View.GONE);
                    mPayInputTitleTV.setText(R.string.mc_wlt_recharge);
                    break;
                case WITHDRAW:
                    mRetrievePwdLL.setVisibility(View.VISIBLE);
                    mRetrievePwdModeLL.setVisibility(View.GONE);
                    mPayInputTitleTV.setText(R.string.mc_wlt_withdraw);
                    break;
                case COMMON_TRADE_CHECK:
                    mRetrievePwdLL.setVisibility(View.VISIBLE);
                    mRetrievePwdModeLL.setVisibility(View.GONE);
                    mPayInputTitleTV.setText(mCTTitle);
                    // A check with a zero or negative amount hides the amount as INVISIBLE, which
                    // keeps its space in the layout.
                    if (Double.parseDouble(mAmount) > 0) {
                        mPayInputAmountTV.setVisibility(View.VISIBLE);
                    } else {
                        mPayInputAmountTV.setVisibility(View.INVISIBLE);
                    }
                    break;
                case TRANSFER:
                case TOPUP:
                case ECARD:
                case LUCKY_MONEY:
                case COMMON_TRADE_PAY:
                    mRetrievePwdLL.setVisibility(View.GONE);
                    mRetrievePwdModeLL.setVisibility(View.VISIBLE);
                    switch (mTradeType) {
                        case TRANSFER:
                            mPayInputTitleTV.setText(String.format(getString(R.string.mc_wlt_transfer_to), mRealName));
                            break;
                        case TOPUP:
                            mPayInputTitleTV.setText(getString(R.string.mc_wlt_recharge_phone));
                            // Top-up shows the real amount extra in place of mAmount.
                            mPayInputAmountTV.setText("\uffe5" + WalletUtils.getShowMoney(mTopUpRealAmount));
                            break;
                        case ECARD:
                            mPayInputTitleTV.setText(getString(R.string.mc_wlt_recharge_ecard));
                            break;
                        case LUCKY_MONEY:
                            mPayInputTitleTV.setText(getString(R.string.mc_wlt_meixin_luckmoney));
                            break;
                        case COMMON_TRADE_PAY:
                            mPayInputTitleTV.setText(mCTTitle);
                            break;
                    }
                    // For TRANSFER, TOPUP, ECARD, LUCKY_MONEY and COMMON_TRADE_PAY, reaching here
                    // requires getBalanceAndCards to have built mPayModeList. The row then mirrors
                    // the chosen mode's title and logo.
                    PayModeAdapter.PayMode payMode = mPayModeList.get(mPayModePosition);
                    mPayModeStrTV.setText(payMode.mTitle);
                    mPayInputBankLogoIV.setImageDrawable(payMode.mIcon);
                    mRetrievePwdModeLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag is cleared before leaving, so the pad can be shown again
                            // after a new mode is picked.
                            mPayViewShown = false;
                            Animation animation = AnimationUtils.createTranslationOutAnimation();
                            mPayInputLayout.startAnimation(animation);
                            // The dialog opens 200 ms later, after the slide-out has had time to
                            // play.
                            mPayInputLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showPaySelectModeView();
                                }
                            }, 200);
                        }
                    });
                    break;
            }

            mPayInputRetrievePwdTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens password recovery and closes this page, which abandons the trade.
                    PasswordRetrieveActivity_.intent(PayActivity.this).start();
                    finish();
                }
            });

            // Any digits left from an earlier showing are cleared before the listener is attached,
            // so only fresh input can complete the grid.
            mGridPasswordView.clearPassword();
            mGridPasswordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
                @Override
                public void onChanged(String psw) {

                }

                @Override
                public void onMaxLength(String psw) {
                    // The pad is hidden and the flag cleared before the trade call, so a later
                    // failure path can show it again.
                    mPayViewShown = false;
                    mPayInputLayout.setVisibility(View.GONE);
                    switch (mTradeType) {
                        case RECHARGE:
                        case WITHDRAW:
                            rechargeOrWithdraw(psw);
                            break;
                        case TRANSFER:
                            transfer(psw);
                            break;
                        case TOPUP:
                        case ECARD:
                            b2cPay(psw);
                            break;
                        case LUCKY_MONEY:
                            generateRedEnvelope(psw);
                            break;
                        case COMMON_TRADE_CHECK:
                        case COMMON_TRADE_PAY:
                            commonTrade(psw);
                            break;
                    }
                }
            });

            Animation animation = AnimationUtils.createTranslationInAnimation();
            mPayInputLayout.startAnimation(animation);
        }
    }

    @Background
    void rechargeOrWithdraw(String password) {
        try {
            // Recharge and withdraw use the bind number extra and never read mPayModePosition. The
            // UI refresh is posted with the result, null or not.
            mDialogBean.showLoading(this);
            switch (mTradeType) {
                case RECHARGE:
                    RechargeInfo rechargeInfo = mWalletBean.recharge(mAmount, mBindNo, password);
                    refreshRechargeUI(rechargeInfo);
                    break;
                case WITHDRAW:
                    WithdrawInfo withdrawInfo = mWalletBean.withdraw(mAmount, mBindNo, password);
                    refreshWithDrawUI(withdrawInfo);
                    break;
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            hideLoadingAndFinishPage();
        }
    }

    @UiThread(propagation = Propagation.REUSE)
    void refreshRechargeUI(RechargeInfo rechargeInfo) {
        mDialogBean.hideLoading();
        // A null result closes the page without a result screen or an animation.
        if (rechargeInfo != null) {
            RechargeResultActivity_.intent(this).mRechargeInfo(rechargeInfo).start();
            finishPayPageAnim();
        } else {
            finishPayPage();
        }
    }

    @UiThread(propagation = Propagation.REUSE)
    void refreshWithDrawUI(WithdrawInfo withdrawInfo) {
        mDialogBean.hideLoading();
        if (withdrawInfo != null) {
            RechargeResultActivity_.intent(this).mWithdrawInfo(withdrawInfo).start();
            finishPayPageAnim();
        } else {
            finishPayPage();
        }
    }

    @Background
    void transfer(String pwd) {
        TransferInfo transferInfo;
        try {
            mDialogBean.showLoading(this);
            // Mode "1" pays from balance with an empty bind number. Mode "2" pays with the card at
            // position minus one. For example, position 2 uses card index 1 of the "2" list.
            if (mPayModePosition == 0) {
                transferInfo = mWalletBean.transfer(mAmount, "1", "", pwd, mQueryContactInfo.getUserCode(), mTransferRemark, mTransferPhone);
            } else {
                String bindNo = "";
                if (mWalletBean.getQueryCardsInfo2() != null) {
                    List<QueryCardsInfo.Cards> cardses = mWalletBean.getQueryCardsInfo2().getCards();
                    if (cardses != null && !cardses.isEmpty()) {
                        bindNo = cardses.get(mPayModePosition - 1).getBindNo();
                    }
                }
                transferInfo = mWalletBean.transfer(mAmount, "2", bindNo, pwd, mQueryContactInfo.getUserCode(), mTransferRemark, mTransferPhone);
            }
            refreshTransferUI(transferInfo);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            hideLoadingAndFinishPage();
        }
    }

    @UiThread(propagation = Propagation.REUSE)
    void refreshTransferUI(TransferInfo transferInfo) {
        mDialogBean.hideLoading();
        // On success the result screen receives the amount, payee name, trade type and remark. A
        // null result just closes the page.
        if (transferInfo != null) {
            TransferResultActivity_.intent(this)
                    .mMoney(mAmount)
                    .mName(mRealName)
                    .mTradeType(mTradeType)
                    .mTransferRemark(mTransferRemark)
                    .start();
            finishPayPageAnim();
        } else {
            finishPayPage();
        }
    }

    @Background
    void b2cPay(String password) {
        B2CInfo b2CInfo = null;
        mDialogBean.showLoading(this);
        try {
            // Same balance-or-card rule as transfer, but against the "1" card list and the trade
            // number created in getBalanceAndCards.
            if (mPayModePosition == 0) {
                b2CInfo = mWalletBean.b2cPay("1", "", password, mTradeNoInfo.getTradeNo());
            } else {
                String bindNo = "";
                if (mWalletBean.getQueryCardsInfo1() != null) {
                    List<QueryCardsInfo.Cards> cardses = mWalletBean.getQueryCardsInfo1().getCards();
                    if (cardses != null && !cardses.isEmpty()) {
                        bindNo = cardses.get(mPayModePosition - 1).getBindNo();
                    }
                }
                b2CInfo = mWalletBean.b2cPay("2", bindNo, password, mTradeNoInfo.getTradeNo());
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // In finally, the refresh is reached even after an exception, which leaves b2CInfo
            // null and takes the failure branch.
            refreshB2cPayUI(b2CInfo);
        }
    }

    @UiThread(propagation = Propagation.REUSE)
    void refreshB2cPayUI(B2CInfo b2CInfo) {
        mDialogBean.hideLoading();
        if (b2CInfo != null) {
            switch (mTradeType) {
                case TOPUP:
                    // The mode description at the chosen position goes to the result screen: the
                    // balance label, a card title, or empty.
                    RechargeModileResultActivity_.intent(PayActivity.this)
                            .mAmount(mAmount)
                            .mArea(mTopUpArea)
                            .mPhoneNum(mTopUpMobileNo)
                            .mRealAmount(mTopUpRealAmount)
                            .mMode(mPayModeDescri.get(mPayModePosition))
                            .mTradeType(mTradeType)
                            .start();
                    break;
                case ECARD:
                    // An e-card payment has no result screen. A plugin callback registered on
                    // mWalletBean is told of the success, and the page closes.
                    if (mWalletBean.getPluginCallback() != null) {
                        if (b2CInfo != null) {
                            mWalletBean.getPluginCallback().onSuccess("");
                        } else {
                            mWalletBean.getPluginCallback().onFailed("");
                        }
                    }
                    break;
            }
            finishPayPageAnim();
        } else {
            // A failed e-card payment reports onFailed to the plugin callback before the page
            // closes.
            if (mTradeType == TradeType.ECARD && mWalletBean.getPluginCallback() != null) {
                mWalletBean.getPluginCallback().onFailed("");
            }
            finishPayPage();
        }
    }

    @Background
    void commonTrade(String password) {
        BaseResult result = null;
        mDialogBean.showLoading(this);
        try {
            if (mPayModePosition == 0) {
                result = mWalletBean.commonTrade(password, mCTTradeNo, mCTTradeType, "1", "");
            } else {
                String bindNo = "";
                // The bind number comes from the card list chosen by the business type. For
                // business types other than 1 and 2 it stays empty even in card mode.
                if (mCTBusinessType == 1) {
                    if (mWalletBean.getQueryCardsInfo1() != null) {
                        List<QueryCardsInfo.Cards> cardses = mWalletBean.getQueryCardsInfo1().getCards();
                        if (cardses != null && !cardses.isEmpty()) {
                            bindNo = cardses.get(mPayModePosition - 1).getBindNo();
                        }
                    }
                } else if (mCTBusinessType == 2) {
                    if (mWalletBean.getQueryCardsInfo2() != null) {
                        List<QueryCardsInfo.Cards> cardses = mWalletBean.getQueryCardsInfo2().getCards();
                        if (cardses != null && !cardses.isEmpty()) {
                            bindNo = cardses.get(mPayModePosition - 1).getBindNo();
                        }
                    }
                }
                result = mWalletBean.commonTrade(password, mCTTradeNo, mCTTradeType, "2", bindNo);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // The result is delivered even when the call threw, as null, which the refresh reports
            // as a failure.
            refreshCommonTradeUI(result);
        }
    }

    @UiThread(propagation = Propagation.REUSE)
    void refreshCommonTradeUI(BaseResult result) {
        mDialogBean.hideLoading();
        if (mWalletBean.getPluginCallback() != null) {
            // Success requires a non-null result that reports isSuccess. Its toString is passed to
            // the plugin, and a null result sends an empty string. The page always closes without
            // an animation.
            if (result != null && result.isSuccess()) {
                mWalletBean.getPluginCallback().onSuccess(result.toString());
            } else {
                mWalletBean.getPluginCallback().onFailed(result != null ? result.toString() : "");
            }
        }
        finishPayPage();
    }

    @Background
    void generateRedEnvelope(String password) {
        LMRedEnvelopeInfo redEnvelopeInfo = null;
        mDialogBean.showLoading(this);
        try {
            if (mPayModePosition == 0) {
                // Red envelopes pay from balance or from the "1" card list, with the same
                // position-minus-one indexing.
                redEnvelopeInfo = mWalletBean.generateRedEnvelope("1", "", password, mGenerateRedEnvelopeRequest);
            } else {
                String bindNo = "";
                if (mWalletBean.getQueryCardsInfo1() != null) {
                    List<QueryCardsInfo.Cards> cardses = mWalletBean.getQueryCardsInfo1().getCards();
                    if (cardses != null && !cardses.isEmpty()) {
                        bindNo = cardses.get(mPayModePosition - 1).getBindNo();
                    }
                }
                redEnvelopeInfo = mWalletBean.generateRedEnvelope("2", bindNo, password, mGenerateRedEnvelopeRequest);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            refreshGenerateRedEnvelopeUI(redEnvelopeInfo);
        }
    }

    @UiThread(propagation = Propagation.REUSE)
    void refreshGenerateRedEnvelopeUI(LMRedEnvelopeInfo redEnvelopeInfo) {
        mDialogBean.hideLoading();
        if (redEnvelopeInfo != null) {
            // A non-empty result code other than "0" is shown as a toast with the server message.
            // A missing data block, an empty code or "0" counts as success and posts a PayEvent on
            // the default EventBus carrying the envelope info.
            if (redEnvelopeInfo.getData() != null
                    && !TextUtils.isEmpty(redEnvelopeInfo.getData().getResultCode())
                    && !TextUtils.equals(redEnvelopeInfo.getData().getResultCode(), "0")) {
                mApplicationBean.showToast(redEnvelopeInfo.getData().getResultMsg());
            } else {
                WalletEvent.PayEvent<LMRedEnvelopeInfo> payEvent = new WalletEvent.PayEvent<>(mTradeType, PayResult.SUCCESS);
                payEvent.mResult = redEnvelopeInfo;
                EventBus.getDefault().post(payEvent);
            }
        } else {
            finishPayPage();
        }
        finishPayPage();
    }


    @UiThread(propagation = Propagation.REUSE)
    void hideLoadingAndFinishPage() {
        mDialogBean.hideLoading();
        finishPayPage();
    }

    /**
     * Both outcomes end the same way: the loading indicator is hidden and the page closes.
     */
    @UiThread(propagation = Propagation.REUSE)
    void callbackSuccessfully() {
        hideLoadingAndFinishPage();
    }

    @UiThread(propagation = Propagation.REUSE)
    void callbackFailed(String result) {
        hideLoadingAndFinishPage();
    }

    @UiThread(propagation = Propagation.REUSE)
    void showPaySelectModeView() {

        // The dialog is rebuilt on every call with the current pay-mode list, so the balance flag
        // set earlier decides whether position 0 is accepted.
        View view = LayoutInflater.from(this).inflate(R.layout.view_wallet_pay_mode, null);
        final ListView listView = (ListView) view.findViewById(R.id.pay_mode_listview);
        mPayModeAdapter.setData(mPayModeList);
        listView.setAdapter(mPayModeAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setView(view);
        // Not cancelable, so outside taps do nothing and the back key is routed to the give-up
        // confirmation instead.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                boolean handled = false;
                // Only ACTION_DOWN is handled, so one back press opens a single confirmation and
                // not a second one on key-up.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    showGiveUpDialog(dialog);
                    handled = true;
                }
                return handled;
            }
        });

        final AlertDialog dialog = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a new card caches the pending trade on mWalletBean and opens card
                // binding with the trade's display values. This page then closes, leaving the
                // trade to finish after the card is added.
                if (position == mPayModeList.size() - 1) { // 新卡
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    String[] showParam;
                    switch (mTradeType) {
                        case RECHARGE:
                        case WITHDRAW:
                            showParam = new String[]{};
                            break;
                        case TRANSFER:
                            showParam = new String[]{mAmount, mRealName};
                            mWalletBean.transferCache(mAmount, "2", mQueryContactInfo.getUserCode(), mTransferRemark, mTransferPhone);
                            break;
                        case TOPUP:
                        case ECARD:
                            showParam = new String[]{mAmount, mTopUpArea, mTopUpMobileNo, mTopUpRealAmount};
                            mWalletBean.b2cPayCache("2", mTradeNoInfo.getTradeNo());
                            break;
                        case LUCKY_MONEY:
                            showParam = new String[]{};
                            mWalletBean.generateRedEnvelopeCache(mGenerateRedEnvelopeRequest);
                            break;
                        case COMMON_TRADE_CHECK:
                        case COMMON_TRADE_PAY:
                            showParam = new String[]{};
                            mWalletBean.commonTradeCache(mCTTradeNo, mCTTradeType, "2");
                            break;
                        default:
                            showParam = new String[]{};
                            break;
                    }
                    RealNameActivity_
                            .intent(PayActivity.this)
                            .mBindCardType(BindCardType.ADD_NEW_CARD)
                            .mTradeType(mTradeType)
                            .mPayWithNewCard(true)
                            .mShowParam(showParam)
                            .start();
                    finishPayPageAnim();
                } else if (position == 0 && !mPayModeAdapter.isEnoughChange()) {
                    mApplicationBean.showToast(R.string.mc_wlt_remaining_change_not_enough);
                } else {
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    // Any other entry becomes the selected mode, and the password pad opens with
                    // its title and logo.
                    mPayModePosition = position;
                    showPayInputPasswordView();
                }

            }
        });

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // A dimAmount of 0 stops the window behind the dialog from being darkened.
        params.dimAmount = 0;
        window.setAttributes(params);
        dialog.show();
    }

    @TargetApi(11)
    @UiThread(propagation = Propagation.REUSE)
    public void showGiveUpDialog(final DialogInterface modeDialog) {
        // Confirming abandons the trade and closes the page. Cancel has no callback, so the
        // pay-mode dialog underneath stays open.
        new MaterialDialog.Builder(this)
                .contentColor(Color.BLACK)
                .title(null)
                .content(R.string.mc_wlt_give_the_deal)
                .positiveText(com.branoro.style.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        finishPayPage();
                    }
                })
                .negativeText(com.branoro.style.R.string.cancel)
                .onNegative(null)
                .show();
    }

    @Click(R.id.input_pwd_close)
    void onClickPayViewClose() {
        // The panel slides out, and the page finishes 200 ms later without an exit animation.
        Animation animation = AnimationUtils.createTranslationOutAnimation();
        mPayInputLayout.startAnimation(animation);
        mPayInputLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishPayPage();
            }
        }, 200);
    }

    @Override
    public void onBackPressed() {
        // While the pad is visible, back plays the same slide-out as the close button. Otherwise
        // the page closes at once.
        if (mPayInputLayout.isShown()) {
            onClickPayViewClose();
        } else {
            finishPayPage();
        }
    }

    @UiThread(propagation = Propagation.REUSE)
    public void finishPayPage() {
        finish();
        // Passing 0 for both animations turns off the window transition for this close.
        overridePendingTransition(0, 0);
    }

    @UiThread(propagation = Propagation.REUSE)
    public void finishPayPageAnim() {
        finish();
        // The slide transition is used when the flow continues to another screen, such as a result
        // page or a setup step.
        overridePendingTransition(com.branoro.core.R.anim.slide_in_right, com.branoro.core.R.anim.slide_out_left);
    }

    @Override
    protected void onDestroy() {
        // Cleared so that a password view shown again after re-creation is not blocked by a stale
        // flag.
        mPayViewShown = false;
        super.onDestroy();
    }
}
