/*
 * Collects the payment password for a trade paid with a newly bound card and submits it without a
 * confirm button. When the grid password view reaches its maximum length, request runs on a
 * background thread, picks a WalletBean call by mTradeType using mBindNo and the typed password,
 * and hands whatever it got, or null after an exception, to refreshUI on the UI thread. Depending
 * on the trade type, refreshUI either clears the grid for another try, or opens a result page,
 * notifies the plugin callback, posts a PayEvent on the EventBus and closes the page.
 */
package com.branoro.wallet.activity;

import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.luckymoney.model.LMRedEnvelopeInfo;
import com.branoro.wallet.bean.KeyboardBean;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.model.RechargeInfo;
import com.branoro.wallet.model.WithdrawInfo;
import com.branoro.wallet.rest.result.BaseResult;
import com.branoro.wallet.tool.WalletEvent;
import com.branoro.wallet.type.PayResult;
import com.branoro.wallet.type.TradeType;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_wallet_password_new_card)
public class PasswordNewCardActivity extends MdBaseActivity {
    /**
     * Sent with the password to each WalletBean call in request.
     */
    @Extra
    String mBindNo;

    @ViewById(R.id.gpv_normal)
    GridPasswordView mPasswordET;
    /**
     * Display values for the result pages. TRANSFER reads indexes 0 and 1, and TOPUP reads 0 to 3.
     * A null array turns each value into an empty string. A shorter array throws in refreshUI,
     * where the exception is only logged and the page stays open.
     */
    @Extra
    String[] mShowParam;
    /**
     * Drives both the server call in request and the follow-up in refreshUI, so a type added to
     * one switch needs a case in the other. A null value makes the switch in request throw; that
     * is caught, and refreshUI then gets null and clears the grid.
     */
    @Extra
    TradeType mTradeType;

    /* 接口调用 */
    @Bean
    WalletBean mWalletBean;
    @Bean
    ConnectApplicationBean mApplicationBean;
    @Bean
    KeyboardBean mKeyboardBean;
    /* 接口调用 */
    @ViewById(R.id.keyboard_view)
    KeyboardView keyboardView;
    /**
     * Read only by the TOPUP case, where it becomes the result page's mode.
     */
    @Extra
    String mTopUpDescri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs; the page's own title bar is then built through
        // mTitleBean in afterViews.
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
        }, R.string.mc_wlt_pay_pwd);
        mKeyboardBean.init(this, keyboardView, mPasswordET);

        mPasswordET.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            @Override
            public void onChanged(String psw) {

            }

            // Filling the last cell is the only trigger for submitting. Because refreshUI clears
            // the grid after a failure, the next full entry fires this again.
            @Override
            public void onMaxLength(String psw) {
                request(psw);
            }

        });
    }

    /**
     * The finally block always passes result to refreshUI and then hides the loading indicator. A
     * failed call, an exception or a trade type with no case all arrive there as null.
     */
    @Background
    void request(String psw){
        showLoading(false);
        Object result = null;
        try {
            switch (mTradeType){
                case RECHARGE:{
                    result = mWalletBean.rechargeNew(mBindNo, psw);
                }break;
                case WITHDRAW:{
                    result = mWalletBean.withdrawNew(mBindNo, psw);
                }break;
                case TRANSFER:{
                    result = mWalletBean.transferNew(mBindNo, psw);
                }break;
                // ECARD and TOPUP send the same b2cPayNew request; only their handling in
                // refreshUI differs.
                case ECARD:
                case TOPUP:{
                    result = mWalletBean.b2cPayNew(mBindNo, psw);
                }break;
                case LUCKY_MONEY:{
                    result = mWalletBean.generateRedEnvelopeNew("2", mBindNo, psw);
                }break;
                // Both common-trade types share one request and are told apart only by the
                // PayEvent type posted later.
                case COMMON_TRADE_PAY:
                case COMMON_TRADE_CHECK: {
                    result = mWalletBean.commonTradeNew(mBindNo, psw);
                }break;
            }
        }catch (Exception e) {
            FxLog.e(e.getMessage());
        }finally {
            refreshUI(result);
            hideLoading();
        }
    }

    /**
     * With REUSE the body runs directly when already on the UI thread, otherwise it is posted
     * there. Each case casts info to the type its request returned, so a mismatched type throws
     * ClassCastException, which the outer catch only logs.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshUI(Object info){
        try {
            if(info != null) {
                switch (mTradeType){
                    case RECHARGE:{
                        RechargeResultActivity_
                                .intent(this)
                                .mRechargeInfo((RechargeInfo) info)
                                .start();}break;
                    // Withdrawals reuse the recharge result page; which extra is set tells that
                    // page what to show.
                    case WITHDRAW:{
                        RechargeResultActivity_
                                .intent(this)
                                .mWithdrawInfo((WithdrawInfo) info)
                                .start();
                    }break;
                    case TRANSFER:{
                        TransferResultActivity_.intent(this)
                                .mMoney(mShowParam != null ? mShowParam[0] : "")
                                .mName(mShowParam != null ? mShowParam[1] : "")
                                .start();
                    }break;
                    case ECARD:{
                        // With no plugin callback registered, ECARD just falls through to the
                        // shared finish and SUCCESS event.
                        if(mWalletBean.getPluginCallback() != null) {
                            if (info != null) {
                                mWalletBean.getPluginCallback().onSuccess("");
                            } else {
                                mWalletBean.getPluginCallback().onFailed("");
                            }
                        }
                    }break;
                    case TOPUP: {
                        // Reads four mShowParam slots in order: amount, area, phone number and
                        // real amount.
                        RechargeModileResultActivity_.intent(this)
                                .mAmount(mShowParam != null ? mShowParam[0] : "")
                                .mArea(mShowParam != null ? mShowParam[1] : "")
                                .mPhoneNum(mShowParam != null ? mShowParam[2] : "")
                                .mRealAmount(mShowParam != null ? mShowParam[3] : "")
                                .mMode(mTopUpDescri)
                                .mTradeType(mTradeType)
                                .start();
                    }break;
                    case LUCKY_MONEY: {
                        LMRedEnvelopeInfo lmRedEnvelopeInfo = (LMRedEnvelopeInfo)info;
                        if (lmRedEnvelopeInfo != null) {
                            // A non-empty result code other than "0" counts as a refusal: its
                            // message is shown, the grid is cleared, and the early return keeps
                            // the page open for a retry. A missing data object, an empty code or
                            // "0" all count as success, and the event carries the result.
                            if (lmRedEnvelopeInfo.getData() != null && !TextUtils.isEmpty(lmRedEnvelopeInfo.getData().getResultCode()) && !TextUtils.equals(lmRedEnvelopeInfo.getData().getResultCode(), "0")) {
                                mApplicationBean.showToast(lmRedEnvelopeInfo.getData().getResultMsg());
                                mPasswordET.clearPassword();
                                return;
                            } else {
                                WalletEvent.PayEvent<LMRedEnvelopeInfo> mEvent = new WalletEvent.PayEvent<>(mTradeType, PayResult.SUCCESS);
                                mEvent.mResult = lmRedEnvelopeInfo;
                                EventBus.getDefault().post(mEvent);
                            }
                        } else {
                            EventBus.getDefault().post(new WalletEvent.PayEvent<>(mTradeType, PayResult.FAILED));
                            finish();
                            return;
                        }
                    }break;
                    case COMMON_TRADE_PAY:
                    case COMMON_TRADE_CHECK: {
                        // The plugin callback gets the result's toString on both success and
                        // failure; then a failed BaseResult posts FAILED and closes the page,
                        // while a success falls through to the shared SUCCESS path.
                        if (mWalletBean.getPluginCallback() != null) {
                            if (info != null && ((BaseResult) info).isSuccess()) {
                                mWalletBean.getPluginCallback().onSuccess(info.toString());
                            } else {
                                mWalletBean.getPluginCallback().onFailed(info != null ? info.toString() : "");
                            }
                        }
                        if (info instanceof BaseResult && !((BaseResult) info).isSuccess()) {
                            EventBus.getDefault().post(new WalletEvent.PayEvent<>(mTradeType, PayResult.FAILED));
                            finish();
                            return;
                        }
                    }break;
                }
                // Every case that did not return ends here. The page closes and a SUCCESS PayEvent
                // is posted, except for LUCKY_MONEY, which has already posted its own above.
                finish();
                if (mTradeType != TradeType.LUCKY_MONEY) {
                    EventBus.getDefault().post(new WalletEvent.PayEvent<>(mTradeType, PayResult.SUCCESS));
                }
            }else{
                // Null result: the grid is emptied so the user can type again, and no event is
                // posted.
                mPasswordET.clearPassword();
            }
        }catch (Exception e) {
            // Exceptions here, such as a bad cast or a short mShowParam, are only logged. The page
            // stays open and the grid keeps its contents.
            FxLog.e(e.getMessage());
        }
    }
}
