/*
 * Lets a wallet action run only once the account is ready. Off the UI thread it loads or creates
 * the account details. It then either reports a failure, asks the user to pass real-name
 * authentication, asks them to set a payment password, or runs the caller's callback on the UI
 * thread. The checks run in that order, so a user lacking both verification and a password sees
 * only the real-name prompt. Each prompt is a non-cancelable dialog whose confirm button opens the
 * matching setup screen, and the callback runs only when every check passes.
 */
package com.branoro.wallet.bean;

import android.app.Activity;
import android.graphics.Color;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.BaseBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.connect.R;
import com.branoro.wallet.activity.PasswordInitActivity_;
import com.branoro.wallet.activity.RealNameActivity_;
import com.branoro.wallet.model.AccountDetailInfo;
import com.branoro.wallet.type.BindCardType;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class WalletAuthBean extends BaseBean {
    @Bean
    WalletBean mWalletBean;

    @Bean
    ConnectApplicationBean mApplicationBean;

    @AfterInject
    @Override
    protected void afterInject() {
        super.afterInject();
    }

    @Background
    public void checkNameAuthAndHasPayPwd(MdBaseActivity mActivity, ActionCallback mActionCallback) {
        // A missing or finishing activity stops the check with no feedback and no callback.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        AccountDetailInfo mAccountDetailInfo = mWalletBean.getAccountDetailInfo();

        // Account creation and a refresh are tried only when no details are cached.
        if (mAccountDetailInfo == null) {
            mActivity.showLoading(true);
            try {
                // An exception from either call is printed and leaves mAccountDetailInfo null, so
                // the failure toast below covers it.
                mWalletBean.accountCreate();
                mAccountDetailInfo = mWalletBean.refreshAccountDetail();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Hidden in finally so the loading indicator closes even when the calls throw.
                mActivity.hideLoading();
            }
        }

        if (mAccountDetailInfo == null) {
            mApplicationBean.showToast(R.string.out_wlt_get_user_failed);
        } else if (!mAccountDetailInfo.isRealNameAuth()) {//未通过实名认证
            showRealNameDialog(mActivity);
        } else if (!mAccountDetailInfo.hasPayPwd()) {
            showPayPwdDialog(mActivity);
        } else {
            // Switches to the UI thread so the callback can work with views.
            checkNameAuthAndHasPayPwdUI(mActionCallback);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void checkNameAuthAndHasPayPwdUI(ActionCallback mActionCallback) {
        if (mActionCallback != null) {
            mActionCallback.action();
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showRealNameDialog(final Activity activity) {
        // cancelable(false) keeps back presses and outside taps from closing the dialog, so the
        // user has to choose a button.
        new MaterialDialog.Builder(activity)
                .contentColor(Color.BLACK)
                .title(null)
                .content(R.string.mc_wlt_auth_first)
                .positiveText(com.branoro.style.R.string.ok)
                .negativeText(com.branoro.style.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Opens the real-name screen in the real-name-auth binding mode.
                        RealNameActivity_.intent(activity).mBindCardType(BindCardType.REAL_NAME_AUTH).start();
                    }
                })//点前确定
                .cancelable(false)
                .show();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showPayPwdDialog(final Activity activity) {
        new MaterialDialog.Builder(activity)
                .contentColor(Color.BLACK)
                .title(null)
                .content(R.string.mc_wlt_set_pay_pwd_first)
                .positiveText(com.branoro.style.R.string.ok)
                .negativeText(com.branoro.style.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        PasswordInitActivity_.intent(activity).start();
                    }
                })//点前确定
                .cancelable(false)
                .show();
    }

    /**
     * Work to run once the account passes both checks; it is invoked on the UI thread.
     */
    public interface ActionCallback {
        void action();
    }

}
