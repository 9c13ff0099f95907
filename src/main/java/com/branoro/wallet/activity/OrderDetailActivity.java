/*
 * Shows the details of one order passed in as an extra. afterViews sets the title bar and calls
 * getDetail. getDetail asks the wallet bean for the detail by trade number and trade type on a
 * background thread. It then hands the result, or null, to refreshDetail on the UI thread, which
 * fills the text views.
 */
package com.branoro.wallet.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.CommonTitleBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.TimeUtil;
import com.branoro.connect.R;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.model.OrderDetailInfo;
import com.branoro.wallet.model.OrderInfo;
import com.branoro.wallet.tool.WalletUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_wallet_order_detail)
public class OrderDetailActivity extends MdBaseActivity {
    @ViewById
    TextView order_detail_amount;

    @ViewById
    TextView order_detail_name;

    @ViewById
    TextView order_detail_date;

    @ViewById
    TextView order_detail_state;

    @ViewById
    TextView order_detail_type;


    @ViewById
    TextView order_detail_way;

    @ViewById
    TextView order_detail_no;
    @ViewById
    TextView order_detail_remark;


    @StringArrayRes
    String[] mc_order_types;

    @StringRes
    String mc_order_list_name;

    @Extra
    OrderInfo.OrdersEntity ordersEntity;

    @Bean
    WalletBean walletBean;

    /**
     * Pattern used to parse the create time string from the detail before TimeUtil formats it for
     * display.
     */
    private DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
    }

    /**
     * 目标1：获取订单详情
     * 目标2：refresh detail layout
     * 目标3：设置监听事件
     * 目标4：返回事件
     */
    @AfterViews
    void afterViews() {
        mTitleBean.setTitleView(this, new CommonTitleBean.NavBarCallback() {
            @Override
            public void onClick(View clickType) {
                finish();
            }
        }, R.string.mc_order_detail);
        getDetail();
    }

    @Background
    void getDetail() {
        showLoading(false);
        // Stays null when the extra is missing or the request throws, and refreshDetail then
        // changes no view.
        OrderDetailInfo info = null;
        try {
            if (ordersEntity != null) {
                info = walletBean.getOrderDetail(ordersEntity.getTradeNo(), ordersEntity.getTradeType());
            }

        } catch (Exception e) {
            FxLog.e(e.getMessage());
        } finally {
            // The finally block makes refreshDetail run even after an exception, so the loading
            // indicator is hidden in every case.
            hideLoading();
            refreshDetail(info);
        }

    }

    @UiThread
    void refreshDetail(OrderDetailInfo info) {
        try {
            if (info != null) {
                order_detail_name.setText(info.getOppositeSide());

                // Orders flagged by isEx get a "- " prefix and all others get "+ ", in front of
                // the amount formatted by WalletUtils.getShowMoney.
                String development = info.isEx() ? "- " + WalletUtils.getShowMoney(info.getTranAmount()) : "+ " + WalletUtils.getShowMoney(info.getTranAmount());
                order_detail_amount.setText(development);

                order_detail_state.setText(info.getTradeStatus());

                // A create time that does not match the pattern throws here. The catch below logs
                // it, and the type, payment way, trade number and remark views set after this line
                // keep their previous text.
                order_detail_date.setText(TimeUtil.formatDateToYMDHMS(format.parse(info.getCreateTime()).getTime()));

                order_detail_type.setText(info.getTradeType());
                order_detail_way.setText(info.getPayType());

                order_detail_no.setText(info.getTradeNo());
                order_detail_remark.setText(info.getRemark());

            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }

    }
}
