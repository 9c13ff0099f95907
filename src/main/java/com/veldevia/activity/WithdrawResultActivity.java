/*
 * Shows the outcome of a withdrawal, using the bank name and amount passed in as extras. It reuses
 * the recharge result layout and replaces its texts with withdrawal ones. The title bar's
 * navigation action and the done button both end in onClickDoneButton, which reports the
 * withdrawal as successful on EventBus and then closes the screen.
 */
package com.veldevia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.tool.WalletEvent;
import com.branoro.wallet.tool.WalletUtils;
import com.branoro.wallet.type.PayResult;
import com.branoro.wallet.type.TradeType;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * @Description: 提现结果页面
 */
@EActivity(R.layout.activity_recharge_result)
public class WithdrawResultActivity extends MdBaseActivity {

    @Extra
    String mAmount;

    @Extra
    String mCardTail;

    @Extra
    String mBankName;

    @ViewById(R.id.verify_code_next)
    Button mDoneBtn;

    @ViewById(R.id.recharge_result_bank)
    TextView mResultBankTV;

    @ViewById(R.id.recharge_result_amount_tv)
    TextView mResultAmountTagTV;

    @ViewById(R.id.recharge_result_amount)
    TextView mResultAmountTV;

    @ViewById(R.id.mc_wlt_recharge_success)
    TextView mResultSuccessTV;

    @ViewById(R.id.mc_wlt_withdraw_time)
    TextView mWithdrawTimeTV;

    @StringRes
    String mc_wlt_balance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already in place for anything the base class
        // does while it creates the screen.
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View view) {
                onClickDoneButton();
            }
        }, R.string.mc_wlt_withdraw_result);
        // A failure while filling the views is only logged, and the steps after it are skipped.
        // The done button below is enabled either way, so the user can always leave.
        try {
            mResultSuccessTV.setText(R.string.mc_wlt_withdraw_success);
            mResultBankTV.setText(mBankName);
            // mc_wlt_balance is a format string whose placeholder receives the amount as converted
            // by WalletUtils.getShowMoney.
            mResultAmountTV.setText(String.format(mc_wlt_balance, WalletUtils.getShowMoney(mAmount)));
            // INVISIBLE rather than GONE keeps the time row's space, so the rows below it do not
            // move up.
            mWithdrawTimeTV.setVisibility(View.INVISIBLE);
            mResultAmountTagTV.setText(R.string.mc_wlt_withdraw_amount);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
        mDoneBtn.setEnabled(true);
    }

    @Click(R.id.verify_code_next)
    void onClickDoneButton() {
        // Success is posted on every exit from this screen, because the title bar's navigation
        // action calls this method too.
        EventBus.getDefault().post(new WalletEvent.PayEvent<>(TradeType.WITHDRAW, PayResult.SUCCESS));
        finish();
    }
}
