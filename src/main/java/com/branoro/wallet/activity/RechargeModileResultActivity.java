/*
 * Shows the result of a phone top-up: the current time, the amount actually paid, the payment
 * mode, and a goods line built from the top-up amount, phone number and region passed as extras.
 * The title-bar back action and the done button both post a SUCCESS PayEvent with the received
 * trade type and then finish. That event is what lets RechargeModileActivity close itself for a
 * TOPUP.
 */
package com.branoro.wallet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.TimeUtil;
import com.branoro.connect.R;
import com.branoro.wallet.tool.WalletEvent;
import com.branoro.wallet.tool.WalletUtils;
import com.branoro.wallet.type.PayResult;
import com.branoro.wallet.type.TradeType;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * @ClassName RechargeModileResultActivity
 */
@EActivity(R.layout.activity_wallet_recharge_mobile_result)
public class RechargeModileResultActivity extends MdBaseActivity {

    // 交易时间
    @ViewById(R.id.topup_result_time)
    TextView mTimeTV;
    // 充值金额
    @ViewById(R.id.topup_result_amount)
    TextView mAmountTV;
    @StringRes(R.string.mc_wlt_balance)
    String mAmountStr;
    // 充值方式
    @ViewById(R.id.topup_result_mode)
    TextView mModeTV;
    // 充值的商品
    @ViewById(R.id.topup_result_goods)
    TextView mGoodsTV;
    // 完成按钮
    @ViewById(R.id.verify_code_next)
    Button mDoneBtn;

    // 交易类型
    @Extra
    TradeType mTradeType;
    // 支付方式
    @Extra
    String mMode;
    // 要充值的手机号码
    @Extra
    String mPhoneNum;
    // 要充值手机号码的归属地
    @Extra
    String mArea;
    // 充值的金额
    @Extra
    String mAmount;
    // 实际支付的金额
    @Extra
    String mRealAmount;
    @StringRes(R.string.mc_wlt_topup_goods_msg)
    String mGoodsMsgStr;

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
                onClickDoneButton();
            }
        }, R.string.mc_wlt_topup_result);

        try {
            // The time shown is when this screen is built, not a time supplied with the trade.
            mTimeTV.setText(TimeUtil.formatDateToYMDHM(new Date().getTime()));
            // The real amount is shown through WalletUtils.getShowMoney, inside the balance format
            // string.
            mAmountTV.setText(String.format(mAmountStr, WalletUtils.getShowMoney(mRealAmount)));
            mModeTV.setText(mMode);
            mDoneBtn.setEnabled(true);
            // Divides by 100 and truncates, e.g. "5000" gives "50" and "5050" also gives "50". A
            // null or non-numeric value throws into the catch, so the goods line stays unset while
            // the earlier fields are already filled.
            mAmount = String.valueOf((int) (Double.parseDouble(mAmount) / 100));
            mGoodsTV.setText(String.format(mGoodsMsgStr, mAmount, mPhoneNum, mArea));
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    @Click(R.id.verify_code_next)
    void onClickDoneButton() {
        // Uses the same trade type that was passed in, so a TOPUP here finishes the top-up entry
        // screen.
        EventBus.getDefault().post(new WalletEvent.PayEvent<>(mTradeType, PayResult.SUCCESS));
        finish();
    }

}
