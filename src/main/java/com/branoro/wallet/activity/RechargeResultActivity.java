/*
 * Shows the result of a bank-card recharge or a withdrawal, chosen by which extra is present;
 * RechargeInfo wins when both are set. The title, success text, card label, amount and amount
 * caption follow that choice, and only a withdrawal shows the expected arrival time. The done
 * button and the title-bar back action both post a SUCCESS PayEvent with RECHARGE or WITHDRAW and
 * finish.
 */
package com.branoro.wallet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.model.RechargeInfo;
import com.branoro.wallet.model.WithdrawInfo;
import com.branoro.wallet.tool.WalletEvent;
import com.branoro.wallet.tool.WalletUtils;
import com.branoro.wallet.type.PayResult;
import com.branoro.wallet.type.TradeType;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * 充值和提现结果显示
 */
@EActivity(R.layout.activity_recharge_result)
public class RechargeResultActivity extends MdBaseActivity {
    // 充值成功提示消息
    @ViewById(R.id.mc_wlt_recharge_success)
    TextView mResultSuccessTV;
    // 充值的银行卡
    @ViewById(R.id.recharge_result_bank)
    TextView mResultBankTV;
    // 充值的金额
    @ViewById(R.id.recharge_result_amount)
    TextView mResultAmountTV;
    // 充值金额|提现金额
    @ViewById(R.id.recharge_result_amount_tv)
    TextView mResultAmountTagTV;
    // 预计到账时间
    @ViewById(R.id.mc_wlt_withdraw_time)
    TextView mWithdrawTimeTV;
    // 充值完成
    @ViewById(R.id.verify_code_next)
    Button mDoneBtn;

    // 充值信息
    @Extra("RechargeInfo")
    RechargeInfo mRechargeInfo;
    @Extra("WithdrawInfo")
    WithdrawInfo mWithdrawInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        // The withdrawal title is used whenever mRechargeInfo is null, even if mWithdrawInfo is
        // also null.
        mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
                    @Override
                    public void onClick(View v) {
                        onClickDoneButton();
                    }
                },
                mRechargeInfo != null ? R.string.mc_wlt_recharge_result : R.string.mc_wlt_withdraw_result
        );

        try {
            // With neither extra present, no result fields are filled in, but the done button is
            // still enabled below.
            if (mRechargeInfo != null) { // 充值结果需要显示的内容
                mResultSuccessTV.setText(R.string.mc_wlt_recharge_success);
                mResultBankTV.setText(String.format(getString(R.string.mc_wlt_bank_card_abb),
                        mRechargeInfo.getBankName(), mRechargeInfo.getCardTail()));
                mResultAmountTV.setText(WalletUtils.getShowMoney(mRechargeInfo.getAmount()));
                mWithdrawTimeTV.setVisibility(View.GONE);
                mResultAmountTagTV.setText(R.string.mc_wlt_recharge_amount);
            } else if (mWithdrawInfo != null) {
                mResultSuccessTV.setText(R.string.mc_wlt_withdraw_success);
                mResultBankTV.setText(String.format(getString(R.string.mc_wlt_bank_card_abb),
                        mWithdrawInfo.getBankName(), mWithdrawInfo.getCardTail()));
                mResultAmountTV.setText(WalletUtils.getShowMoney(mWithdrawInfo.getAmount()));
                // Expects a 14-digit yyyyMMddHHmmss string and reformats it with Chinese year,
                // month, day and hour units, dropping minutes and seconds. A parse failure skips
                // the remaining lines of this branch after the card and amount are already set.
                DateFormat receiveTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                DateFormat displayFormat = new SimpleDateFormat("yyyy年MM月dd日HH时");
                mWithdrawTimeTV.setText(String.format(getString(
                        R.string.mc_wlt_withdraw_success_msg), displayFormat.format(receiveTimeFormat.parse(mWithdrawInfo.getReceiveTime()))));
                mWithdrawTimeTV.setVisibility(View.VISIBLE);
                mResultAmountTagTV.setText(R.string.mc_wlt_withdraw_amount);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
        // Outside the try, so the button is enabled even when formatting fails.
        mDoneBtn.setEnabled(true);
    }

    @Click(R.id.verify_code_next)
    void onClickDoneButton() {
        // The trade type is chosen by the same rule as the title: RECHARGE when recharge info
        // exists, otherwise WITHDRAW.
        EventBus.getDefault().post(new WalletEvent.PayEvent<>(
                mRechargeInfo != null ? TradeType.RECHARGE : TradeType.WITHDRAW, PayResult.SUCCESS));
        finish();
    }
}
