/*
 * Removes a bound card after the user types the payment password into a grid filled through a
 * custom keyboard. Filling the grid hands the password to deleteCard on a background thread.
 * deleteCard calls the wallet bean with the card's bind number and, when that succeeds, reloads
 * both card lists. handleResult then takes over on the UI thread.
 */
package com.branoro.wallet.activity;

import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.view.View;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.bean.KeyboardBean;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.tool.WalletEvent;
import com.branoro.wallet.widget.gridpasswordview.GridPasswordView;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_wallet_delete_card)
public class DeleteCardActivity extends MdBaseActivity {

    @Extra
    String mBindNo;

    @ViewById(R.id.keyboard_view)
    KeyboardView keyboardView;
    @ViewById(R.id.gpv_normal)
    GridPasswordView mPasswordET;

    @Bean
    KeyboardBean mKeyboardBean;
    @Bean
    ConnectApplicationBean mApplicationBean;
    @Bean
    WalletBean mWalletBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // noActionBar is assigned before super.onCreate, so it already holds true while the base
        // activity's onCreate runs.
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
        }, R.string.mc_wlt_delete_bind_card);

        // The keyboard bean links the on-screen keyboard to the password grid. The listener below
        // fires onMaxLength once the grid is full, which starts the deletion.
        mKeyboardBean.init(this, keyboardView, mPasswordET);
        mPasswordET.setOnPasswordChangedListener(new GridPasswordView.OnPasswordChangedListener() {
            public void onChanged(String psw) {
            }

            public void onMaxLength(String psw) {
                deleteCard(psw);
            }
        });
    }

    @Background
    void deleteCard(String pwd) {
        showLoading();
        // Starts false so that a thrown exception ends in the failure branch of handleResult.
        boolean isSuccess = false;
        try {
            isSuccess = mWalletBean.deleteCard(mBindNo, pwd);
            if (isSuccess) {
                // 刷新数据
                mWalletBean.queryCards("1", false);
                mWalletBean.queryCards("2", false);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // The finally block runs on success, failure and exception alike, so the loading
            // indicator is dismissed and the UI is told the outcome in every case.
            hideLoading();
            handleResult(isSuccess);
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void handleResult(boolean isSuccess) {
        if (isSuccess) {
            // On success, subscribers receive an UnbindCardEvent before the screen closes. On
            // failure the grid is cleared so a new password can be typed.
            EventBus.getDefault().post(new WalletEvent.UnbindCardEvent());
            mApplicationBean.showToast(R.string.mc_wlt_unbind_successfully);
            finish();
        } else {
            // 清空输入框
            mPasswordET.clearPassword();
        }
    }

}
