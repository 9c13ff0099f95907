/*
 * Shows the name, amount and remark of a completed transfer from its extras. Done, or the title
 * bar's back button, posts a SUCCESS PayEvent carrying mTradeType and closes the screen.
 * TransferActivity and WalletActivity handle that event.
 */
package com.branoro.wallet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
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

@EActivity(R.layout.activity_wallet_transfer_result)
public class TransferResultActivity extends MdBaseActivity {
	
	@ViewById(R.id.verify_code_next)
	TextView mDoneBtn;
	@ViewById(R.id.mc_wlt_transfer_amount)
	TextView mMoneyTV;
	@ViewById(R.id.mc_wlt_transfer_name)
	TextView mNameTV;
	@ViewById TextView mc_wlt_transfer_remark;

	@Extra
	TradeType mTradeType;
	@Extra
	String mMoney;
	@Extra
	String mName;
	@Extra
	String mTransferRemark;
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
				// Back in the title bar follows the same path as Done, so the success event is
				// posted on either exit.
				onClickOKButton();
			}
		}, R.string.mc_wlt_transfer_result);
		mNameTV.setText(mName);
		// mMoney is shown as received apart from formatting by WalletUtils.getShowMoney and a
		// currency sign prefix.
		mMoneyTV.setText("\uffe5"+WalletUtils.getShowMoney(mMoney));
		mc_wlt_transfer_remark.setText(mTransferRemark);
		mDoneBtn.setEnabled(true);
	}

	@Click(R.id.verify_code_next)
	void onClickOKButton() {
		// The result is always SUCCESS; with mTradeType TRANSFER this also makes TransferActivity
		// finish.
		EventBus.getDefault().post(new WalletEvent.PayEvent<PayResult>(mTradeType, PayResult.SUCCESS));
		finish();
	}
}
