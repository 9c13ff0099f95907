/*
 * Changes the pay password across three stacked instances of this activity, chained by extras.
 * With mIsModify false, the old password is entered and verified, then a new instance opens
 * carrying mOldPwd. With mIsModify true and no mNewPwd1, the first new entry opens a third
 * instance carrying both values. That third instance compares a second entry with mNewPwd1 and
 * sends modifyPayPwd. Instances share state through EventBus ModifyPasswordEvent: SUCCESS finishes
 * the receivers, and a back press posts CANCEL so the earlier instances can bind the keyboard to
 * their own field again.
 */
package com.veldevia.activity;

import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.bean.KeyboardBean;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;
import com.veldevia.bean.OutWalletBean;
import com.veldevia.model.BaseWalletInfo;
import com.veldevia.model.WalletVerifyInfo;
import com.veldevia.tools.OutEvent;
import com.veldevia.type.ModifyPasswordType;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import static org.androidannotations.annotations.UiThread.Propagation.REUSE;

@EActivity(R.layout.activity_wallet_password_modify)
public class PayPwdModifyActivity extends MdBaseActivity {
    @Bean
    OutWalletBean mWalletBean;
    @Bean
    ConnectApplicationBean mApplicationBean;
    @ViewById(R.id.gpv_normal_old)
    GridPasswordView mOldPasswordET;
    @ViewById(R.id.gpv_normal_new)
    GridPasswordView mNewPasswordET;
    @Bean
    KeyboardBean mKeyboardBean;
    @ViewById(R.id.keyboard_view)
    KeyboardView keyboardView;
    @Extra
    boolean mIsModify;
    @ViewById(R.id.password_modify_rl)
    RelativeLayout mPwdModifyRL;
    @ViewById(R.id.password_modify_msg_new)
    TextView mNewMsg;
    @ViewById(R.id.password_modify_msg)
    TextView mOldMsg;
    @Extra
    String mOldPwd;
    @Extra
    String mNewPwd1;
    /**
     * Set only after the confirmation entry equals mNewPwd1, just before requestModify reads it.
     */
    private String mNewPwd2;

    /**
     * Marks the instance whose own back press posted CANCEL, so that instance ignores its own
     * event.
     */
    private boolean mInitiativeCancel;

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
                onBackPressed();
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

                @Override
                public void onMaxLength(String psw) {
                    verifyOld(psw);
                }

                @Override
                public void onChanged(String psw) {

                }

            });
        } else {
            // The third stage reuses the same layout and only swaps in the "enter again" prompt.
            if (!TextUtils.isEmpty(mNewPwd1))
                mNewMsg.setText(R.string.out_input_new_pwd_again);
            mKeyboardBean.init(this, keyboardView, mNewPasswordET);
            mOldMsg.setVisibility(View.GONE);
            mNewMsg.setVisibility(View.VISIBLE);
            mOldPasswordET.setVisibility(View.GONE);
            mNewPasswordET.setVisibility(View.VISIBLE);
            mNewPasswordET.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {

                @Override
                public void onMaxLength(String psw) {
                    // An empty mNewPwd1 means this is the second stage, so the entry moves to a
                    // third page. A match sends the request, and a mismatch only shows a toast and
                    // leaves the digits in place.
                    if (TextUtils.isEmpty(mNewPwd1)) {
                        goToModifyNew2Page(psw);
                    } else if (TextUtils.equals(mNewPwd1, psw)) {
                        mNewPwd2 = psw;
                        requestModify();
                    } else {
                        mApplicationBean.showToast(R.string.out_two_new_pwd_not_same);
                    }
                }

                @Override
                public void onChanged(String psw) {

                }

            });
        }
    }

    @Background
    void verifyOld(String psw) {
        showLoading(false);
        WalletVerifyInfo mWalletVerifyInfo = null;
        try {
            mWalletVerifyInfo = mWalletBean.verifyPayPwd(psw);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            hideLoading();
            // An exception leaves the result null, so it is treated like a wrong password: both
            // fields are cleared for retyping.
            if (mWalletVerifyInfo != null && mWalletVerifyInfo.isSuccess()) {
                goToModifyNew1Page(psw);
            } else {
                clear();
            }
        }
    }

    @UiThread(propagation = REUSE)
    void clear() {
        mOldPasswordET.clearPassword();
        mNewPasswordET.clearPassword();
    }

    @UiThread(propagation = REUSE)
    void goToModifyNew1Page(String psw) {
        // The verified old password travels as an extra, and this instance stays underneath the
        // new one.
        PayPwdModifyActivity_.intent(this).mIsModify(true).mOldPwd(psw).start();
    }

    @UiThread(propagation = REUSE)
    void goToModifyNew2Page(String psw) {
        // Forwards the old password received from stage one, together with this first new entry.
        PayPwdModifyActivity_.intent(this).mIsModify(true).mOldPwd(mOldPwd).mNewPwd1(psw).start();
    }

    @Background
    void requestModify() {
        try {
            showLoading(false);
            // The new password is passed first and the old one second.
            BaseWalletInfo mBaseWalletInfo = mWalletBean.modifyPayPwd(mNewPwd2, mOldPwd);
            if (mBaseWalletInfo != null && mBaseWalletInfo.isSuccess()) {
                // SUCCESS is posted before handleResult so that the earlier instances in the stack
                // also finish. On FAILED, this page stays open.
                EventBus.getDefault().post(new OutEvent.ModifyPasswordEvent(ModifyPasswordType.SUCCESS));
                handleResult();
            } else {
                EventBus.getDefault().post(new OutEvent.ModifyPasswordEvent(ModifyPasswordType.FAILED));
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            hideLoading();
        }
    }

    @UiThread(propagation = REUSE)
    void handleResult() {
        mApplicationBean.showToast(R.string.mc_wlt_modify_pay_pwd_success);
        finishPage();
    }

    @UiThread(propagation = REUSE)
    void finishPage() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // The flag is set before posting. With the sender and subscriber both on the main thread,
        // EventBus delivers the event during post, and the flag keeps this instance from treating
        // its own CANCEL as coming from another instance.
        super.onBackPressed();
        mInitiativeCancel = true;
        EventBus.getDefault().post(new OutEvent.ModifyPasswordEvent(ModifyPasswordType.CANCEL));
    }

    /**
     * SUCCESS finishes every instance that receives it. A CANCEL from another instance binds the
     * keyboard to the old field at stage one, or to the new field at stage two. Stage three and
     * FAILED events do nothing.
     */
    public void onEventMainThread(OutEvent.ModifyPasswordEvent event) {
        switch (event.getType()) {
            case SUCCESS:
                finishPage();
                break;
            case CANCEL:
                if (!mInitiativeCancel) {
                    if (!mIsModify) {
                        mKeyboardBean.init(this, keyboardView, mOldPasswordET);
                    } else {
                        if (TextUtils.isEmpty(mNewPwd1)) {
                            mKeyboardBean.init(this, keyboardView, mNewPasswordET);
                        }
                    }
                }
                break;
        }
    }
}
