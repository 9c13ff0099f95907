/*
 * Changes the payment password in two steps, each shown by its own instance of this activity. The
 * first instance, with mIsModify false, collects the old password; once the grid is full it starts
 * a second instance carrying mIsModify true and the old password, then finishes. The second
 * instance collects the new password and calls modifyPayPwd with both on a background thread.
 * handleResult then closes the screen, after showing a success toast or, on failure, starting a
 * new first-step instance.
 */
package com.branoro.wallet.activity;

import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.bean.KeyboardBean;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 修改支付密码
 */
@EActivity(R.layout.activity_wallet_password_modify)
public class PasswordModifyActivity extends MdBaseActivity {

    @ViewById(R.id.keyboard_view)
    KeyboardView keyboardView;

    @ViewById(R.id.gpv_normal_old)
    GridPasswordView mOldPasswordET;
    @ViewById(R.id.gpv_normal_new)
    GridPasswordView mNewPasswordET;

    @ViewById(R.id.password_modify_msg)
    TextView mOldMsg;
    @ViewById(R.id.password_modify_msg_new)
    TextView mNewMsg;

    @ViewById(R.id.password_modify_rl)
    RelativeLayout mPwdModifyRL;

    @Bean
    KeyboardBean mKeyboardBean;

    @Bean
    ConnectApplicationBean mApplicationBean;

    @Bean
    WalletBean mWalletBean;

    /**
     * False for the old-password step and true for the new-password step. It picks which grid the
     * keyboard drives and which message and grid are visible.
     */
    @Extra
    boolean mIsModify;

    /**
     * Old password carried from the first step to the second; the first step is started without
     * it.
     */
    @Extra
    String mOldPwd;

    /**
     * Filled by the new-password listener just before requestModify reads it.
     */
    private String mNewPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View clickType) {
                finish();
            }
        }, R.string.mc_wlt_change_pay_pwd);
        mPwdModifyRL.setVisibility(View.VISIBLE);
        if (!mIsModify) {
            mKeyboardBean.init(this, keyboardView, mOldPasswordET);
            mOldMsg.setVisibility(View.VISIBLE);
            mNewMsg.setVisibility(View.GONE);
            mOldPasswordET.setVisibility(View.VISIBLE);
            mNewPasswordET.setVisibility(View.GONE);
            mOldPasswordET.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
                public void onChanged(String psw) {
                }

                public void onMaxLength(String psw) {
                    // The old password travels as an extra to the next instance, and finishing
                    // here removes the first step from the back stack.
                    PasswordModifyActivity_.intent(PasswordModifyActivity.this).mIsModify(true).mOldPwd(psw).start();
                    finish();
                }
            });
        } else { // 新密码修改
            mKeyboardBean.init(this, keyboardView, mNewPasswordET);
            mOldMsg.setVisibility(View.GONE);
            mNewMsg.setVisibility(View.VISIBLE);
            mOldPasswordET.setVisibility(View.GONE);
            mNewPasswordET.setVisibility(View.VISIBLE);
            mNewPasswordET.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
                public void onChanged(String psw) {
                }

                public void onMaxLength(String psw) {
                    mNewPwd = psw;
                    requestModify();
                }
            });
        }
    }

    @Background
    void requestModify() {
        try {
            showLoading(false);
            // If modifyPayPwd throws, the change is handled as a failure.
            handleResult(mWalletBean.modifyPayPwd(mOldPwd, mNewPwd));
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            handleResult(false);
        } finally {
            // hideLoading runs after handleResult has been queued or run, on every path out of the
            // try.
            hideLoading();
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void handleResult(boolean isSuccess) {
        if (isSuccess) {
            mApplicationBean.showToast(R.string.mc_wlt_modify_pay_pwd_success);
        } else {
          // A failed change restarts the flow at the old-password step with no extras, so both
          // passwords must be entered again.
          PasswordModifyActivity_.intent(this).start();
        }
        // Runs for both outcomes, so the new-password step always closes.
        finishPage();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void finishPage() {
        finish();
    }
}
