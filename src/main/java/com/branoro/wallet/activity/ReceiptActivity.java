/*
 * Shows a payment-receipt QR code for the current user, optionally with a fixed amount. The code
 * encodes a wallet link with action=receipt, an optional money parameter and the user's jid, sized
 * to the screen width minus 50dp. The title's right button either opens ReceiptSettingActivity to
 * pick an amount or clears the current one. onActivityResult stores the chosen amount, and
 * refreashUI then updates the button text, the amount label and the QR code together.
 */
package com.branoro.wallet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.branoro.CoreInjectApplication;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.wallet.tool.WalletUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_wallet_receipt)
public class ReceiptActivity extends MdBaseActivity {
    @ViewById(R.id.wallet_receipt_head)
    ImageView mHeadIV;
    @ViewById(R.id.wallet_receipt_qrcode)
    ImageView mQRcodeIV;
    @ViewById(R.id.wallet_receipt_amount)
    TextView mAmountTV;
    @Bean
    ConnectApplicationBean mApplicationBean;

    /**
     * Tells whether an amount is active; it drives the title button text and which action
     * setAmount takes.
     */
    private boolean mIsSetAmount = false;
    private double mAmount;

    private static final String PREFIX = "mc_wallet_prefix://";

    private static final int REQUEST_CODE = 0x01;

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
        }, R.string.mc_wlt_receipt, R.string.mc_wlt_receipt_set_money, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View view) {
                setAmount();
            }
        }, true);
        refreshQRcode();
        mApplicationBean.loadHeadImage(mHeadIV, xmppBean.provideConnection().getJid(), true);
    }

    void setAmount() {
        // With an amount set, the button clears it: the flag ends up false, the amount becomes 0
        // and the UI is redrawn. Otherwise it asks ReceiptSettingActivity for an amount.
        if (mIsSetAmount) {
            mIsSetAmount = mIsSetAmount ? false : true;
            mAmount = 0;
            refreashUI();
        } else {
            ReceiptSettingActivity_.intent(this).startForResult(REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for this request that carries an amount extra is taken, and a returned
        // amount of 0 counts as no amount. Any other outcome, such as a cancel, clears the amount
        // and shows the error toast.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE && data.getExtras().containsKey("amount")) {
            mIsSetAmount = true;
            mAmount = data.getDoubleExtra("amount", 0d);
            if(mAmount == 0){
                mIsSetAmount = false;
            }
        } else {
            mAmount = 0d;
            mIsSetAmount = false;
            mApplicationBean.showToast(getString(R.string.mc_wlt_receipt_set_amount_error));
        }
        refreashUI();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshQRcode() {
        Bitmap mQRCodeBitmap = null;
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("mc_wallet?action=receipt&");
            if (mAmount > 0) {
                builder.append("money=").append(mAmount).append("&");
            }
            builder.append("jid=").append(getJid());

            mQRCodeBitmap = WalletUtils.createQRCode(PREFIX + builder.toString(), getwidthAndHeight());
            if (mQRCodeBitmap == null) {
                return;
            }
        } catch (WriterException e) {
            e.printStackTrace();
        } finally {
            if (mQRCodeBitmap != null) {
                mQRcodeIV.setImageBitmap(mQRCodeBitmap);
            }
        }
    }

    /**
     * The title's right view is not a field here, so it is found by id on each refresh. Amounts of
     * 0 or below hide the amount label.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreashUI() {
        TextView rightTV = (TextView) findViewById(R.id.mc_common_title_right);
        if (mIsSetAmount) {
            rightTV.setText(R.string.mc_wlt_clear_amount);
        } else {
            rightTV.setText(R.string.mc_wlt_set_amount);
        }

        if (mAmount > 0) {
            String amountStr = String.format(getString(R.string.mc_wlt_amount_yuan_pay), WalletUtils.getShowMoney(mAmount));
            mAmountTV.setText(amountStr);
            mAmountTV.setVisibility(View.VISIBLE);
        } else {
            mAmountTV.setVisibility(View.GONE);
        }

        refreshQRcode();
    }

    /**
     * Joins the application uid and the sys_domain configuration value with "@".
     */
    private String getJid() {
        CoreInjectApplication application = (CoreInjectApplication) getApplication();
        return application.getUid() + "@" + configuration.getString("sys_domain");
    }

    /**
     * Side length for the QR code: display width minus 50dp in pixels; e.g. if 50dp converts to
     * 150px on a 1080px-wide display, the side is 930px.
     */
    private int getwidthAndHeight() {
        int displayWidth = ScreenUtil.getDisplayWidth(this);
        int padding = ScreenUtil.dip2px(this, 50);
        return displayWidth - padding;
    }
}
