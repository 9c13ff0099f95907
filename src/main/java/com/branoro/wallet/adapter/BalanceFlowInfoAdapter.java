/*
 * Shows wallet balance entries grouped by month, with a header row carrying each month's net
 * total. refreshHeaderPos sorts mDatas with TimeComparator, then makes one pass that records the
 * position of the first entry of each yyyyMM month in dateFisrtPos and sums signed amounts per
 * month in dateSum. getView reads both to decide whether a row shows its header and what total to
 * print. addData and setData call refreshHeaderPos right after the base class updates the list, so
 * header positions follow the sorted order. Each createTime is read as a yyyyMMddHHmmss digit
 * string; malformed values fall back to month 0 or an error text.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.adapter.MdBaseAdapter;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.connect.R;
import com.branoro.wallet.model.BalanceFlowInfo;
import com.branoro.wallet.tool.WalletUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

/**
 *  钱包余额流水
 */
@EBean
public class BalanceFlowInfoAdapter extends MdBaseAdapter<BalanceFlowInfo> {
    @RootContext
    Context context;

    @SystemService
    LayoutInflater inflater;

    @App
    ConnectApplication mApplication;
    @Bean
    ConnectApplicationBean applicationBean;

    /**
     * Net amount per month, keyed by the yyyyMM integer. Expense entries add and other entries
     * subtract, so a positive value means the month was net spending; only refreshHeaderPos writes
     * it.
     */
    private SparseArray<Integer> dateSum = new SparseArray<Integer>();

    /**
     * Positions in the sorted list where a new month begins; getView shows the header block only
     * at these positions.
     */
    private HashSet<Integer> dateFisrtPos = new HashSet<Integer>();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so the holder caches the child views in the row's tag instead of
        // looking them up on every bind.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.view_balance_flow_item, parent,
                    false);
            holder.fl_header = ((FrameLayout) convertView.findViewById(R.id.fl_header));
            holder.tv_date = ((TextView) convertView.findViewById(R.id.tv_date));
            holder.tv_cost = ((TextView) convertView.findViewById(R.id.tv_cost));

            holder.good_name = ((TextView) convertView.findViewById(R.id.good_name));
            holder.money = ((TextView) convertView.findViewById(R.id.money));
            holder.state = ((TextView) convertView.findViewById(R.id.state));
            holder.time = ((TextView) convertView.findViewById(com.branoro.core.R.id.time));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BalanceFlowInfo item = getItem(position);

        // The header is hidden with GONE on non-header rows, so a recycled row that was a header
        // does not keep its header.
        boolean isHeader = dateFisrtPos.contains(position);
        holder.fl_header.setVisibility(isHeader?View.VISIBLE:View.GONE);

        if(isHeader) {
            holder.tv_date.setText(formatDate(item.getCreateTime()));

            int yearDate = getYearMoth(item.getCreateTime());

            // refreshHeaderPos stores a sum for every month whose first position it marks, so this
            // lookup matches the header being drawn as long as the data has not changed since.
            int sum = dateSum.get(yearDate);

            // The sign picks the label: a sum of 1500 shows spending of 1500, while -1500 or 0
            // shows income of 1500 or 0, using the negated value.
            if(sum>0) {
                holder.tv_cost.setText("消费: "+ WalletUtils.getShowMoney("" + sum));
            }else{
                holder.tv_cost.setText("收入: "+ WalletUtils.getShowMoney("" + (-sum)));
            }
        }
        holder.good_name.setText(item.getTradeType());

        boolean isEx = item.isEx();

        // Expense amounts are black with a " - " prefix; all others are blue (0xFF198CFA) with " +
        // ".
        holder.money.setTextColor(isEx?Color.BLACK:0xFF198CFA);
        holder.money.setText((isEx?" - ":" + ")+WalletUtils.getShowMoney(item.getTranAmount()));

        holder.state.setText(item.getOppositeSide());

        holder.time.setText(formatDateTime(item.getCreateTime()));

        return convertView;
    }

    /**
     * Reads the first six characters as an integer month key. A null, short or non-numeric time
     * returns 0, so all such entries share month 0.
     */
    private int getYearMoth(String createTime) {
        int i = 0;
        try {
            i = Integer.parseInt(createTime.substring(0,6));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Builds the header label as year + 年 + month + 月 from characters 0-4 and 4-6; if the string
     * is null or too short, it returns 错误格式: followed by the raw value.
     */
    private String formatDate(String date)  {
        String s = "";

        try{
            s = date.substring(0, 4) + "年" + date.substring(4, 6) + "月";
        } catch (Exception e) {
            e.printStackTrace();
            s = "错误格式:"+date;
        }

        return s;
    }

    /**
     * Needs at least 14 characters to produce yyyy-MM-dd HH:mm:ss; any shorter or null value falls
     * back to the error text.
     */
    private String formatDateTime(String date)  {
        String s = "";

        try{
            s = date.substring(0, 4) + "-" + date.substring(4, 6) + "-"+date.substring(6, 8)
                    + " " + date.substring(8, 10) + ":" + date.substring(10, 12)+":"+date.substring(12, 14);
        } catch (Exception e) {
            e.printStackTrace();
            s = "错误格式:"+date;
        }

        return s;
    }

    @Override
    public void addData(Collection<BalanceFlowInfo> datas) {
        super.addData(datas);
        refreshHeaderPos();
    }

    @Override
    public void setData(Collection<BalanceFlowInfo> datas) {
        super.setData(datas);
        refreshHeaderPos();
    }

    /**
     * The sort must come before the scan, because header detection only compares each entry with
     * the previous one and so relies on entries of the same month being adjacent.
     */
    public void refreshHeaderPos(){
        if(mDatas != null){
            Collections.sort(mDatas, new BalanceFlowInfo.TimeComparator());

            // The tracker starts at 0, so the first entry gets a header unless its month key is
            // also 0, as with an unparseable time.
            int lastYearDate = 0;
            int pos = 0;
            dateSum.clear();
            dateFisrtPos.clear();
            for (BalanceFlowInfo balanceFlowInfo: mDatas) {

                int yearDate = getYearMoth(balanceFlowInfo.getCreateTime());

                // A non-integer amount string counts as 0, so it adds nothing to the month's
                // total.
                int actBalance = getBalance(balanceFlowInfo.getTranAmount());

                if(lastYearDate != yearDate){
                    dateFisrtPos.add(pos);
                    lastYearDate = yearDate;

                }

                // The first entry of a month seeds its sum, and later ones add to it. For example,
                // an expense of 500 and then an income of 200 in one month leave 300.
                Integer sum = dateSum.get(yearDate);
                if(sum == null){
                    dateSum.put(yearDate, (balanceFlowInfo.isEx()?1:-1)*actBalance);
                }else{
                    dateSum.put(yearDate, sum + (balanceFlowInfo.isEx()?1:-1)*actBalance);
                }
                pos++;
            }

        }
    }

    /**
     * Parses the whole amount string as an int; any failure, including decimals or null, yields 0.
     */
    private int getBalance(String actBalance) {
        int i = 0;
        try {
            i = Integer.parseInt(actBalance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return i;
    }

    /**
     * Holds the child views of one row, stored as the row's tag.
     */
    static class ViewHolder{
        FrameLayout fl_header;
        TextView tv_date;
        TextView tv_cost;

        TextView good_name;
        TextView money;
        TextView state;
        TextView time;
    }
}
