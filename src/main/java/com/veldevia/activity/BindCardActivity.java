/*
 * Collects a bank card number, enables Next once more than 15 characters are typed, and on Next
 * binds the trimmed number in the background. On success it refreshes card info, toasts, posts a
 * BindCardEvent for listening screens such as the card list, and closes itself. On failure or an
 * exception the page stays open and only the spinner is dismissed. A link opens the
 * supported-banks screen.
 */
package com.veldevia.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.type.BindCardType;
import com.branoro.wallet.type.TradeType;
import com.branoro.widget.ClearEditText;
import com.branoro.widget.ClearEditTextChangeListener;
import com.veldevia.bean.OutWalletBean;
import com.veldevia.model.WalletBindInfo;
import com.veldevia.tools.OutEvent;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@SuppressWarnings("ConstantConditions")
@EActivity(R.layout.activity_wallet_real)
public class BindCardActivity extends MdBaseActivity implements ClearEditTextChangeListener {

    @Bean
    OutWalletBean mWalletBean;
    @Bean
    ConnectApplicationBean mApplicationBean;

    @ViewById(R.id.real_card_no)
    ClearEditText mCardNoET;
    @ViewById(R.id.verify_code_next)
    Button mNextBtn;
    @ViewById(R.id.real_view_support_bank)
    TextView mViewSupportBankTV;

    @Extra
    boolean mPayWithNewCard;
    @Extra
    String[] mShowParam;
    @Extra
    BindCardType mBindCardType;
    @Extra
    TradeType mTradeType;

    @AfterViews
    void afterViews() {

        mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View mCallbackView) {
                finishPage();
            }
        }, R.string.mc_wlt_fill_card_no);
        mCardNoET.setClearEditTextChangeListener(this);
        // Next starts disabled because change only runs once the text changes.
        mNextBtn.setEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }


    /**
     * Runs on a background thread. queryCard runs before the event is posted, so the bean already
     * holds the new card when listeners react and the page closes.
     */
    @Background
    void bindCard() {
        showLoading(false);
        try {
            // Surrounding spaces are trimmed before sending, but the 15-character check in change
            // counts them.
            WalletBindInfo baseWalletInfo = mWalletBean.bindCard(mCardNoET.getText().toString().trim());
            if (baseWalletInfo != null && baseWalletInfo.isSuccess()) {
                mWalletBean.queryCard();

                mApplicationBean.showToast(R.string.mc_wlt_bind_card_success);
                EventBus.getDefault().post(new OutEvent.BindCardEvent<WalletBindInfo>(baseWalletInfo));
                finishPage();
            }

        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            hideLoading();
        }
    }

    /**
     * bindCard runs off the UI thread, so finish is posted back to it; REUSE calls it directly
     * from the title bar.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void finishPage() {
        finish();
    }

    @Override
    public void change(View view, boolean clearIconShown) {
        String s = mCardNoET.getText().toString();
        if (!TextUtils.isEmpty(s) && s.length() > 15) {
            mNextBtn.setEnabled(true);
        } else {
            mNextBtn.setEnabled(false);
        }
    }

    @Click(R.id.verify_code_next)
    void onClickNext() {
        bindCard();
    }

    @Click(R.id.real_view_support_bank)
    void onClickSupportBank() {
        SupportCardActivity_.intent(this).start();
    }
}
