/*
 * Binds order records to list rows and groups them under month headers. The grouping follows the
 * same steps as the balance-flow list. Each creation time is parsed with the 14-digit pattern into
 * a year-month label, and a header appears on row 0 or wherever the label changes from the row
 * before. The header total comes from the dateSum map given through setDateSum. Each row's title
 * joins the counterparty and the description, and its status line shows the trade status.
 * OrderListAdapter_ fills the annotated fields before any row is drawn.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.branoro.adapter.MdBaseAdapter;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.TimeUtil;
import com.branoro.connect.R;
import com.branoro.wallet.model.OrderInfo;
import com.branoro.wallet.tool.WalletUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.res.StringRes;

/**
 * 功能：订单列表的适配器
 */
@EBean
public class OrderListAdapter extends MdBaseAdapter<OrderInfo.OrdersEntity> {

    /**
     * Inflates each new row in getView, so it must be set before the list asks for views.
     */
    @SystemService
    LayoutInflater inflater;
    @RootContext
    Context context;
    /**
     * mc_order_list_name takes two arguments, counterparty then description; mc_income and
     * mc_spend each take one formatted month total.
     */
    @StringRes
    String mc_order_list_name, mc_spend, mc_income;

    /**
     * Parses creation times written as year, month, day, hour, minute and second in 14 digits;
     * other shapes throw, and getView logs them.
     */
    private DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Month totals keyed by the TimeUtil.formatDateToYM label; a positive value shows as income,
     * zero or negative as spend, and a missing month counts as zero.
     */
    private HashMap<String, Double> dateSum = new HashMap<>();

    @AfterInject
    void afterInject() {

    }

    /**
     * Keeps the caller's map by reference and does not redraw rows; a null map leaves header cost
     * text untouched.
     */
    public void setDateSum(HashMap<String, Double> dateSum) {
        this.dateSum = dateSum;
    }

    /**
     * Row views looked up once per inflated row and kept in the view's tag so recycled rows reuse
     * them.
     */
    class ViewHolder {
        public FrameLayout mHeaderFL;
        public TextView mHeaderDateTV;
        public TextView mHeaderCostTV;
        public TextView mGoodNameTV;
        public TextView mMoneyTV;
        public TextView mStateTV;
        public TextView mDateTV;

        public ViewHolder(View v) {
            if(v != null) {
                mHeaderFL = (FrameLayout) v.findViewById(R.id.fl_header);
                mHeaderDateTV = (TextView) v.findViewById(R.id.tv_date);
                mHeaderCostTV = (TextView) v.findViewById(R.id.tv_cost);
                mGoodNameTV = (TextView) v.findViewById(R.id.good_name);
                mMoneyTV = (TextView) v.findViewById(R.id.money);
                mStateTV = (TextView) v.findViewById(R.id.state);
                mDateTV = (TextView) v.findViewById(com.branoro.core.R.id.time);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates only when no recycled view is offered; the reused path relies on the tag set
        // here.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_balance_flow_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Any exception, such as a malformed or null creation time, is logged and the row keeps
        // its earlier content.
        try {
            OrderInfo.OrdersEntity entity = getItem(position);
            if(entity != null) {
                Date date = format.parse(entity.getCreateTime());
                String currentMonthDate = TimeUtil.formatDateToYM(date.getTime());
                // 与上一项月份不同时显示月份头
                if(position == 0) {
                    holder.mHeaderDateTV.setText(currentMonthDate);
                    holder.mHeaderFL.setVisibility(View.VISIBLE);
                    setHeaderMoney(holder, currentMonthDate);
                } else {
                    int prePosition = position - 1;
                    if(prePosition >= 0) {
                        OrderInfo.OrdersEntity preEntity = getItem(prePosition);
                        if(preEntity != null) {
                            Date preDateTime = format.parse(preEntity.getCreateTime());
                            String precurrentMonthDate = TimeUtil.formatDateToYM(preDateTime.getTime());
                            // An empty previous label hides the header even when the months
                            // differ.
                            if(!TextUtils.isEmpty(precurrentMonthDate) && !TextUtils.equals(precurrentMonthDate, currentMonthDate)){
                                holder.mHeaderDateTV.setText(currentMonthDate);
                                holder.mHeaderFL.setVisibility(View.VISIBLE);
                                setHeaderMoney(holder, currentMonthDate);
                            } else {
                                // Visibility is set on every path because recycled views may still
                                // show an old header.
                                holder.mHeaderFL.setVisibility(View.GONE);
                            }
                        } else {
                            holder.mHeaderFL.setVisibility(View.GONE);
                        }
                    } else {
                        holder.mHeaderFL.setVisibility(View.GONE);
                    }
                }

                // Title rule: with counterparty "Shop" and description "Tea", both present, the
                // two-argument format gets ("Shop", "Tea"). If only one is non-empty, that one is
                // shown alone. If the counterparty is empty, the description is shown, even when
                // it is empty too.
                if(TextUtils.isEmpty(entity.getOppositeSide())) {
                    holder.mGoodNameTV.setText(entity.getDescript());
                }else {
                    if(TextUtils.isEmpty(entity.getDescript())) {
                        holder.mGoodNameTV.setText(entity.getOppositeSide());
                    } else {
                        holder.mGoodNameTV.setText(String.format(mc_order_list_name, entity.getOppositeSide(), entity.getDescript()));
                    }
                }
                // isEx true marks outgoing money: black with " - "; otherwise blue with " + ".
                holder.mMoneyTV.setTextColor(entity.isEx() ? Color.BLACK : 0xff198cfa);
                holder.mMoneyTV.setText((entity.isEx() ? " - " : " + ") + WalletUtils.getShowMoney(entity.getTranAmount()));
                holder.mStateTV.setText(entity.getTradeStatus());
                holder.mDateTV.setText(TimeUtil.formatDateToYMDHMS(date.getTime()));
            }
        } catch (Exception e) {
            FxLog.e(e.getLocalizedMessage());
        }
        return convertView;
    }

    /**
     * Fills the header label and total; for a total of 80, the income string gets the formatted
     * 80, and for -80 or 0 the spend string gets the formatted absolute value.
     */
    private void setHeaderMoney(ViewHolder holder, String currentMonthDate) {
        holder.mHeaderDateTV.setText(currentMonthDate);
        if(dateSum != null) {
            Double sum = dateSum.get(currentMonthDate);
            if(sum == null) {
                sum = 0d;
            }
            if(sum > 0) {
                holder.mHeaderCostTV.setText(String.format(mc_income, WalletUtils.getShowMoneyFromDouble(Math.abs(sum))));
            } else {
                holder.mHeaderCostTV.setText(String.format(mc_spend, WalletUtils.getShowMoneyFromDouble(Math.abs(sum))));
            }
        }
    }

}
