/*
 * Screen where the user enters an amount and picks a payment provider to top up the wallet. A
 * click on the pay button validates the amount. recharge then submits a recharge order through
 * walletBean on a background thread. When an order number comes back, pay hands a PayInfo to
 * mPayBean for the provider selected in the adapter's list. Either payment callback opens the
 * recharge result screen with a success flag, then closes this screen a second later through
 * delayFinish. The adapter's selection, set by taps on the list, is the shared state that decides
 * which provider is used.
 */
package com.branoro.wallet.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.branoro.ConnectApplication;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.config.URL;
import com.branoro.connect.R;
import com.branoro.wallet.adapter.ThirdPartyPayTypeAdapter;
import com.branoro.wallet.bean.PayBean;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.helper.WalletIntentBuilder;
import com.branoro.wallet.model.PayInfo;
import com.branoro.wallet.model.SumitOrderInfo;
import com.branoro.wallet.rest.result.SumitOrderResult;
import com.branoro.wallet.tool.MoneyInputFilter;
import com.branoro.wallet.type.OrderType;
import com.branoro.wallet.type.PayModeType;

import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_wallet_rechange)
public class WalletRechargeActivity extends MdBaseActivity {


    @App
    ConnectApplication application;
    @Bean
    ConnectApplicationBean applicationBean;
    @ViewById(R.id.input_money)
    EditText inputMoneyET;
    @ViewById(R.id.pay_type)
    ListView payTypeLV;
    @Bean
    ThirdPartyPayTypeAdapter adapter;

    @SystemService
    LayoutInflater inflater;

    @Bean
    PayBean mPayBean;
    @Bean
    WalletBean walletBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(R.string.wallet_rechange));

        payTypeLV.setAdapter(adapter);
        // Tapping a row stores its position as the adapter's selection, which getPayModeType later
        // reads in pay; notifyDataSetChanged redraws the rows so the selected mark moves to the
        // tapped one.
        payTypeLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter != null) {
                    adapter.setSelection(position);
                }
                adapter.notifyDataSetChanged();
            }
        });

        // The amount field gets the input filters that MoneyInputFilter builds with 10000.0, while
        // the pay button applies its own limit of 1000 on top of them.
        inputMoneyET.setFilters(new MoneyInputFilter(inputMoneyET, 10000.0).createInputFilters());
    }

    /**
     * Matches one or more digits, an optional single dot and at most two decimals: "12.5" and
     * "12." match, ".5" and "12.345" do not.
     */
    private boolean isOrderPay(String input) {
        return Pattern.matches("\\d+[\\.]{0,1}\\d{0,2}", input);
    }


    /**
     * The checks run in this order and the first failure shows a toast: "0" fails the positive
     * check, "1500" fails the limit of 1000, and "12.345" passes both but fails the two-decimal
     * format, so only input like "12.34" reaches recharge.
     */
    @Click(R.id.pay_button)
    void onClickPayButton() {
        String moneyValue = inputMoneyET.getText().toString().trim();
        if (TextUtils.isEmpty(moneyValue) || !(Double.valueOf(moneyValue) > 0)) {
            applicationBean.showToast(getString(R.string.wallet_money_not_empty_msg));
        } else if (Double.valueOf(moneyValue) > 1000) {
            applicationBean.showToast(getString(R.string.wallet_money_too_much));
        } else if (!isOrderPay(moneyValue)) {
            applicationBean.showToast(getString(R.string.wallet_money_fomat_no_true));
        } else {
            recharge(Double.valueOf(moneyValue));
        }
    }

    /**
     * Annotated to run on a background thread, so the order request made through walletBean is
     * kept off the UI thread. The loading indicator is hidden on both paths, and payment starts
     * only when the result, its content and a non-empty order number are all present.
     */
    @Background
    void recharge(double moneyValue) {

        showLoading();
        application.getCurrentUser();
        SumitOrderInfo sumitOrderInfo = new SumitOrderInfo();

        sumitOrderInfo.setUsername(application.getUid());
        sumitOrderInfo.setOrderType(OrderType.RECHARGE.name());
        sumitOrderInfo.setOrderPrice(String.valueOf(moneyValue));
        sumitOrderInfo.setAppOrderNo("");
        sumitOrderInfo.setAppIdentifier("");
        sumitOrderInfo.setOrderInfo("钱包充值");
        sumitOrderInfo.setAppKey(URL.APPKEY);

        SumitOrderResult orderResult = walletBean.sumitOrder(sumitOrderInfo);
        if (orderResult != null && orderResult.getContent() != null
                && !TextUtils.isEmpty(orderResult.getContent().getOrderNo())) {
            pay(moneyValue, sumitOrderInfo, orderResult);
            hideLoading();
        } else {
            hideLoading();
            applicationBean.showToast("订单创建失败，请重试");
        }

    }

    /**
     * Copies the description and amount of the submitted order, plus the order number and
     * timestamp from the server's reply, into a PayInfo. It then starts payment with the provider
     * at the adapter's current selection; a mode other than WEIXIN or ALIPAY starts nothing.
     */
    private void pay(final double moneyValue, SumitOrderInfo sumitOrderInfo, SumitOrderResult order) {
        PayInfo info = new PayInfo();
        info.setOrderTitle(getString(R.string.rechange));
        info.setOrderType(OrderType.RECHARGE);
        info.setOrderInfo(sumitOrderInfo.getOrderInfo());
        info.setOrderPrice(moneyValue);
        info.setAppOrderNo("");
        info.setAppIdentifier("");
        info.setOrderNo(order.getContent().getOrderNo());
        info.setTimeStamp(order.getContent().getTimeStamp());

        PayModeType type = adapter.getPayModeType();
        switch (type) {
            case WEIXIN:
                // These callbacks report the amount captured by this method, while the Alipay
                // callbacks below report info.getOrderPrice() from the PayInfo passed back to
                // them.
                mPayBean.wxpay(this, info, new PayBean.PayCallBack() {
                    @Override
                    public void success(PayInfo info) {
                        startActivity(WalletIntentBuilder.buildRechargeResultActivity(moneyValue, true));
                        overridePendingTransition(com.branoro.core.R.anim.slide_in_right, com.branoro.core.R.anim.slide_out_left);
                        delayFinish();

                    }

                    @Override
                    public void failed(PayInfo info, String errorMsg) {
                        startActivity(WalletIntentBuilder.buildRechargeResultActivity(moneyValue, false));
                        overridePendingTransition(com.branoro.core.R.anim.slide_in_right, com.branoro.core.R.anim.slide_out_left);
                        delayFinish();
                    }
                });
                break;
            case ALIPAY:
                mPayBean.alipay(this, info, new PayBean.PayCallBack() {
                    @Override
                    public void success(PayInfo info) {
                        startActivity(WalletIntentBuilder.buildRechargeResultActivity(info.getOrderPrice(), true));
                        overridePendingTransition(com.branoro.core.R.anim.slide_in_right, com.branoro.core.R.anim.slide_out_left);
                        delayFinish();
                    }

                    @Override
                    public void failed(PayInfo info, String errorMsg) {
                        startActivity(WalletIntentBuilder.buildRechargeResultActivity(info.getOrderPrice(), false));
                        overridePendingTransition(com.branoro.core.R.anim.slide_in_right, com.branoro.core.R.anim.slide_out_left);
                        delayFinish();
                    }
                });
                break;
        }
    }


    @Click(R.id.clear_input_money)
    void clearInputMoney() {
        inputMoneyET.setText("");
    }

    /**
     * Posts finish to the UI thread about one second later, after startActivity and the slide
     * transition for the result screen have been issued.
     */
    @UiThread(delay = 1000, propagation = UiThread.Propagation.REUSE)
    void delayFinish() {
        finish();
    }
}
