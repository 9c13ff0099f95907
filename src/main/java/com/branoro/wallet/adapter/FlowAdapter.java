/*
 * Binds balance-flow records to list rows and groups them under month headers. getView parses each
 * record's creation time with the fixed 14-digit pattern and turns it into a year-month label. It
 * shows a header on the first row, or when that label differs from the previous row's, so records
 * of one month must sit next to each other in the data. Each header's total is read from the
 * dateSum map given through setDateSum, using the same label as key, and setHeaderMoney picks the
 * income or spend wording by the sign of the total. FlowAdapter_ fills the annotated fields before
 * any row is drawn.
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
import com.branoro.wallet.model.BalanceFlowInfo;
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
 * 功能：余额流水列表的适配器
 */
@EBean
public class FlowAdapter extends MdBaseAdapter<BalanceFlowInfo> {
    /**
     * getView uses this to inflate each new row, so it must be set before the list asks for views.
     */
    @SystemService
    LayoutInflater inflater;
    @RootContext
    Context context;
    /**
     * mc_income and mc_spend are format strings with one argument, the formatted month total, used
     * by setHeaderMoney.
     */
    @StringRes
    String mc_order_list_name, mc_spend, mc_income;

    /**
     * Reads creation times written as year, month, day, hour, minute and second in 14 digits; a
     * string in any other shape makes parse throw, and getView's catch logs it.
     */
    private DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Month totals keyed by the label TimeUtil.formatDateToYM produces; a positive value is shown
     * as income, zero or negative as spend, and a month missing from the map counts as zero.
     */
    private HashMap<String, Double> dateSum = new HashMap<>();

    @AfterInject
    void afterInject() {

    }

    /**
     * Keeps the caller's map by reference and does not redraw rows by itself; if it is null,
     * setHeaderMoney leaves the header's cost text as it was.
     */
    public void setDateSum(HashMap<String, Double> dateSum) {
        this.dateSum = dateSum;
    }

    /**
     * Keeps a row's views, looked up once per inflated row and stored as the view's tag, so
     * recycled rows skip findViewById.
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
            if (v != null) {
                mHeaderFL = (FrameLayout) v.findViewById(R.id.fl_header);
                mHeaderDateTV = (TextView) v.findViewById(R.id.tv_date);
                mHeaderCostTV = (TextView) v.findViewById(R.id.tv_cost);
                mGoodNameTV = (TextView) v.findViewById(R.id.good_name);
                mMoneyTV = (TextView) v.findViewById(R.id.money);
                mStateTV = (TextView) v.findViewById(R.id.state);
                // The time view's id comes from the core module's R class, not this module's.
                mDateTV = (TextView) v.findViewById(com.branoro.core.R.id.time);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when the list offers no recycled view; otherwise the holder
        // saved in the tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_balance_flow_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Any failure here, such as an unparsable time or a null time string, is logged and the
        // row is returned with whatever content it held before.
        try {
            BalanceFlowInfo entity = getItem(position);
            if (entity != null) {
                Date date = format.parse(entity.getCreateTime());
                // Header label for this row; it is compared with the previous row's label to
                // decide whether a new month starts.
                String currentMonthDate = TimeUtil.formatDateToYM(date.getTime());
                // 与上一项月份不同时显示月份头
                if (position == 0) {
                    holder.mHeaderDateTV.setText(currentMonthDate);
                    holder.mHeaderFL.setVisibility(View.VISIBLE);
                    setHeaderMoney(holder, currentMonthDate);
                } else {
                    int prePosition = position - 1;
                    if (prePosition >= 0) {
                        BalanceFlowInfo preEntity = getItem(prePosition);
                        if (preEntity != null) {
                            Date preDateTime = format.parse(preEntity.getCreateTime());
                            String precurrentMonthDate = TimeUtil.formatDateToYM(preDateTime.getTime());
                            // An empty previous label also hides the header, even if the current
                            // month differs.
                            if (!TextUtils.isEmpty(precurrentMonthDate) && !TextUtils.equals(precurrentMonthDate, currentMonthDate)) {
                                holder.mHeaderDateTV.setText(currentMonthDate);
                                holder.mHeaderFL.setVisibility(View.VISIBLE);
                                setHeaderMoney(holder, currentMonthDate);
                            } else {
                                // Each branch sets header visibility explicitly because a recycled
                                // view may still show a header from its last position.
                                holder.mHeaderFL.setVisibility(View.GONE);
                            }
                        } else {
                            holder.mHeaderFL.setVisibility(View.GONE);
                        }
                    } else {
                        holder.mHeaderFL.setVisibility(View.GONE);
                    }
                }

                holder.mGoodNameTV.setText(entity.getTradeType());
                // Outgoing records, where isEx is true, are shown in black with " - ", and all
                // others in blue with " + ".
                holder.mMoneyTV.setTextColor(entity.isEx() ? Color.BLACK : 0xff198cfa);
                holder.mMoneyTV.setText((entity.isEx() ? " - " : " + ") + WalletUtils.getShowMoney(entity.getTranAmount()));
                holder.mStateTV.setText(entity.getOppositeSide());
                holder.mDateTV.setText(TimeUtil.formatDateToYMDHMS(date.getTime()));
            }
        } catch (Exception e) {
            FxLog.e(e.getLocalizedMessage());
        }
        return convertView;
    }

    /**
     * Sets the label and fills the header's cost text. For a total of -120.5, the spend string
     * gets the formatted 120.5. For a month not in the map, the total is 0 and the spend string
     * gets the formatted 0.
     */
    private void setHeaderMoney(ViewHolder holder, String currentMonthDate) {
        holder.mHeaderDateTV.setText(currentMonthDate);
        if (dateSum != null) {
            Double sum = dateSum.get(currentMonthDate);
            if (sum == null) {
                sum = 0d;
            }
            // Zero takes the spend branch, so only a strictly positive total reads as income.
            if (sum > 0) {
                holder.mHeaderCostTV.setText(String.format(mc_income, WalletUtils.getShowMoneyFromDouble(Math.abs(sum))));
            } else {
                holder.mHeaderCostTV.setText(String.format(mc_spend, WalletUtils.getShowMoneyFromDouble(Math.abs(sum))));
            }
        }
    }

}
