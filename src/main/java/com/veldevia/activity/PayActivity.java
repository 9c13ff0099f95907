/*
 * Shows a password sheet that confirms a cash withdrawal made of one or more draw-cash items
 * passed in the launching intent. afterViews binds the custom keyboard, shows a loading dialog and
 * runs refreshUserInfo on a background thread. refreshUserInfo totals the items, loads the user if
 * needed, and then either offers pay-password setup or, for WITHDRAW, reveals the sheet after a
 * one-second delay. Filling every password cell calls withdraw, which verifies the password once
 * per item, stamps each item with the returned tokens and submits them all together.
 * refreshWithDrawUI then opens the result page or shows the error, and closes this page in every
 * case.
 */
package com.veldevia.activity;

import android.inputmethodservice.KeyboardView;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.bean.DialogBean;
import com.branoro.wallet.bean.KeyboardBean;
import com.branoro.wallet.tool.AnimationUtils;
import com.branoro.wallet.tool.WalletUtils;
import com.branoro.wallet.type.TradeType;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;
import com.veldevia.bean.OutWalletBean;
import com.veldevia.bean.OutWalletBean_;
import com.veldevia.model.WalletDrawCashInfo;
import com.veldevia.model.WalletVerifyInfo;
import com.veldevia.model.WithdrawResultInfo;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;
import org.androidannotations.annotations.res.ColorRes;

@WindowFeature(Window.FEATURE_NO_TITLE)
@EActivity(R.layout.activity_wallet_pay)
public class PayActivity extends FragmentActivity {
    @Extra
    TradeType mTradeType;
    @Extra
    String mBankName;
    @ViewById(R.id.pay_input_layout)
    RelativeLayout mPayInputLayout;
    @ViewById(R.id.input_pwd_title)
    TextView mPayInputTitleTV;
    @ViewById(R.id.input_pwd_close)
    ImageView mPayInputColseIV;
    @ViewById(R.id.input_pwd_amount)
    TextView mPayInputAmountTV;
    @ViewById(R.id.input_pwd_pay_mode_bank_logo)
    ImageView mPayInputBankLogoIV;
    @ViewById(R.id.input_pwd_pay_mode)
    TextView mPayModeStrTV;
    @ViewById(R.id.input_pwd_retrieve_pwd_ll)
    LinearLayout mRetrievePwdLL;
    @ViewById(R.id.input_pwd_retrieve_pwd_mode_ll)
    LinearLayout mRetrievePwdModeLL;
    @ViewById(R.id.input_pwd_retrieve_pwd)
    TextView mPayInputRetrievePwdTV;
    @ViewById(R.id.gpv_normal)
    GridPasswordView mGridPasswordView;
    @App
    ConnectApplication mApplication;
    @Bean
    OutWalletBean mWalletBean;
    @ViewById(R.id.keyboard_view)
    KeyboardView mKeyboardView;
    @Bean
    KeyboardBean mKeyboardBean;
    @Bean
    DialogBean mDialogBean;

    /**
     * Guards showPayInputPasswordView so the sheet and its listeners are set up only once per
     * display. onMaxLength clears it when the sheet hides.
     */
    private boolean mPayViewShown = false;
    /**
     * Holds the card number of the first item whose card number is non-empty. It stays null if no
     * item has one, and it is passed on to the result page.
     */
    private String mCardTail;
    private ArrayList<WalletDrawCashInfo> mWalletDrawCashInfos;
    /**
     * Sum of the item pay amounts, set on the background thread by String.valueOf(double) and read
     * later on the UI thread. For example, items "100.5" and "20" give "120.5".
     */
    private String mAmount;
    @Bean
    ConnectApplicationBean mApplicationBean;

    @ColorRes(R.color.wl_transparent_background)
    int mColorTb;

    @AfterViews
    void afterViews() {
        // Binds the custom keyboard to the grid password view so that keys typed on it fill the
        // cells.
        mKeyboardBean.init(this, mKeyboardView, mGridPasswordView);
        mDialogBean.showLoading(this);
        // If the extra is missing this is null, and the for-each loop in refreshUserInfo throws.
        // That exception is caught there and handled like a failed user lookup: a toast, then the
        // page finishes.
        mWalletDrawCashInfos = getIntent().getParcelableArrayListExtra("WalletDrawCashInfo");
        refreshUserInfo();
    }

    @Background
    void refreshUserInfo() {
        boolean isException = false;
        try {

            // Each payAmount is parsed as a double, so a non-numeric value throws and closes the
            // page through the catch block. For example, "50.00" plus "25.5" gives 75.5, and
            // mAmount becomes "75.5".
            double multiAmount = 0.0;
            for (WalletDrawCashInfo item : mWalletDrawCashInfos) {
                multiAmount += Double.parseDouble(item.getPayAmount());
                if (TextUtils.isEmpty(mCardTail))
                    mCardTail = item.getBankCardNo();
            }
            mAmount = String.valueOf(multiAmount);

            // User info is queried only when the bean has none yet, and it is checked again
            // afterwards because the query can still leave it null.
            OutWalletBean_ mOutWalletBean = OutWalletBean_.getInstance_(this);
            if (mOutWalletBean.getUserInfo() == null) {
                mOutWalletBean.queryUser();
            }

            if (mOutWalletBean.getUserInfo() != null) {
                if (!mOutWalletBean.getUserInfo().hasPayPwd()) {
                    goToSetPayPwdInitPage();
                } else {
                    initPay();
                }
            } else {
                isException = true;
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            isException = true;
        } finally {
            // Because this sits in finally, a null user and any thrown exception both end in the
            // same single toast and the page closing.
            if (isException) {
                mApplicationBean.showToast(R.string.out_wlt_get_user_failed);
                hideLoadingAndFinishPage();
            }
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void goToSetPayPwdInitPage() {
        // The dialog cannot be dismissed, so the user must choose. OK opens password setup and
        // Cancel does not, but both buttons finish this page, so the withdrawal is not resumed
        // here.
        new MaterialDialog.Builder(this).title(R.string.mc_wlt_init_pwd).titleColorRes(com.branoro.core.R.color.black).contentColorRes(com.branoro.core.R.color.black)
                .cancelable(false).content(R.string.mc_wlt_init_pwd_msg).positiveText(com.branoro.style.R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                PayPwdInitActivity_.intent(PayActivity.this).start();
                finishPayPage();
            }
        }).negativeText(com.branoro.style.R.string.cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                finishPayPage();
            }
        }).show();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void initPay() {
        // Only WITHDRAW continues. Any other type leaves the loading dialog showing and the sheet
        // hidden.
        switch (mTradeType) {
            case WITHDRAW:
                mRetrievePwdLL.setVisibility(View.VISIBLE);
                mRetrievePwdModeLL.setVisibility(View.GONE);
                delayShowPayInputPasswordView();
                break;
            default:
                break;
        }
    }

    /**
     * Runs one second after initPay. This is the only place the first loading dialog is hidden on
     * the success path.
     */
    @UiThread(delay = 1000, propagation = UiThread.Propagation.REUSE)
    void delayShowPayInputPasswordView() {
        mDialogBean.hideLoading();
        showPayInputPasswordView();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showPayInputPasswordView() {
        if (!mPayViewShown) {
            mPayViewShown = true;
            mPayInputLayout.setVisibility(View.VISIBLE);
            // The raw summed amount is formatted by WalletUtils.getShowMoney and prefixed with a
            // currency sign.
            mPayInputAmountTV.setText("￥" + WalletUtils.getShowMoney(mAmount));
            switch (mTradeType) {
                case WITHDRAW:
                    mRetrievePwdLL.setVisibility(View.VISIBLE);
                    mRetrievePwdModeLL.setVisibility(View.GONE);
                    mPayInputTitleTV.setText(R.string.mc_wlt_withdraw);
                    break;
                default:
                    break;
            }
            // "Forgot password" opens the retrieve page and finishes this one, so the withdrawal
            // has to be started again.
            mPayInputRetrievePwdTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PayPwdRetrieveActivity_.intent(PayActivity.this).start();
                    finish();
                }
            });
            // Clears the cells so digits from an earlier attempt do not remain.
            mGridPasswordView.clearPassword();
            mGridPasswordView.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
                @Override
                public void onChanged(String psw) {

                }

                // The sheet is hidden and the flag reset before the request, so a later call could
                // show the sheet again.
                @Override
                public void onMaxLength(String psw) {
                    mPayViewShown = false;
                    mPayInputLayout.setVisibility(View.GONE);
                    switch (mTradeType) {
                        case WITHDRAW:
                            withdraw(psw);
                            break;
                        default:
                            break;
                    }
                }
            });
            Animation translationIn = AnimationUtils.createTranslationInAnimation();
            // The translucent background is applied before the slide-in animation starts.
            mPayInputLayout.setBackgroundColor(mColorTb);
            mPayInputLayout.startAnimation(translationIn);
        }
    }

    @Background
    void withdraw(String psw) {
        WithdrawResultInfo mWithdrawResultInfo = null;
        try {
            mDialogBean.showLoading(this);
            ArrayList<WalletVerifyInfo> mWalletVerifyInfos = new ArrayList<>();
            int drawcashInfoSize = mWalletDrawCashInfos.size();
            // Makes one verifyPayPwd call per item, because each item needs its own token pair;
            // three items mean three verifications. A null or failed result returns at once, but
            // finally still calls refreshWithDrawUI(null), which hides loading and closes the page
            // without a toast.
            for (int i = 0; i < drawcashInfoSize; i++) {
                WalletVerifyInfo mWalletVerifyInfo = mWalletBean.verifyPayPwd(psw, true);
                if (mWalletVerifyInfo != null && mWalletVerifyInfo.isSuccess()) {
                    WalletDrawCashInfo mWalletDrawCashInfo = mWalletDrawCashInfos.get(i);
                    mWalletDrawCashInfo.setPpToken(mWalletVerifyInfo.getPp_token());
                    mWalletDrawCashInfo.setTokenKey(mWalletVerifyInfo.getToken_key());
                    mWalletDrawCashInfo.setToken(mApplication.getUid());
                    mWalletVerifyInfos.add(mWalletVerifyInfo);
                } else {
                    return;
                }
            }
            // The sizes match only when every verification succeeded, so submission happens only
            // with all items stamped.
            if (mWalletVerifyInfos.size() == drawcashInfoSize) {
                mWithdrawResultInfo = mWalletBean.withdraws(mWalletDrawCashInfos);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            // A failure in verification or submission gives a generic server-error toast and
            // leaves the result null.
            mApplicationBean.showToast(com.branoro.core.R.string.mc_exception_server);
        } finally {
            // Placing this in finally means the loading dialog is hidden and the page closed on
            // every path, including the early return.
            refreshWithDrawUI(mWithdrawResultInfo);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshWithDrawUI(WithdrawResultInfo mWithdrawResultInfo) {
        mDialogBean.hideLoading();
        // A null result means nothing was submitted or the submission threw, and the earlier
        // branches already handled those cases. On success, the result page receives the amount,
        // card tail and bank name.
        if (mWithdrawResultInfo != null) {
            if (mWithdrawResultInfo.isSuccess()) {
                WithdrawResultActivity_.intent(this).mAmount(mAmount).mCardTail(mCardTail).mBankName(mBankName).start();
            } else {
                mApplicationBean.showToast(mWithdrawResultInfo.getErrmsg());
            }
        }
        // Closes the page on every outcome with a slide transition.
        finishPayPageAnim();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void hideLoadingAndFinishPage() {
        mDialogBean.hideLoading();
        finishPayPage();
    }

    @Click(R.id.input_pwd_close)
    void onClickPayViewClose() {

        Animation translationOutAnimation = AnimationUtils.createTranslationOutAnimation();
        mPayInputLayout.startAnimation(translationOutAnimation);
        // Finishes 200 ms after starting the slide-out, so the animation can play before the
        // activity closes.
        mPayInputLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishPayPage();
            }
        }, 200);

    }

    @Override
    public void onBackPressed() {
        // isShown is true only while the sheet and its ancestors are visible. At that point Back
        // animates the sheet out; otherwise, for example during loading, the page closes at once.
        if (mPayInputLayout.isShown()) {
            onClickPayViewClose();
        } else {
            finishPayPage();
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void finishPayPage() {
        finish();
        // Passing 0 for both animations turns off the closing transition.
        overridePendingTransition(0, 0);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void finishPayPageAnim() {
        finish();
        overridePendingTransition(com.branoro.core.R.anim.slide_in_right, com.branoro.core.R.anim.slide_out_left);
    }

    @Override
    protected void onDestroy() {
        mPayViewShown = false;
        super.onDestroy();
    }
}
