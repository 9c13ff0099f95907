/*
 * Offers fixed mobile top-up amounts as selectable cells. afterInject adds one FeeCatInfo per
 * FEE_CATES value, and refreshPrice fills each item's price from MobileInfo using the value as a
 * string key. getView enables a cell only when isNum is true and the item has a price. Clicking an
 * enabled cell stores it in select_fee, redraws the list and passes the item to MyClickListener.
 * Clicks less than or exactly two seconds after the last accepted one are dropped. setNum does not
 * redraw, so callers need notifyDataSetChanged for the change to show.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branoro.adapter.MdBaseAdapter;
import com.branoro.connect.R;
import com.branoro.wallet.model.FeeCatInfo;
import com.branoro.wallet.model.MobileInfo;
import com.branoro.widget.CheckableLinearLayout;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.res.StringRes;

@EBean
public class FeeCatAdapter extends MdBaseAdapter<FeeCatInfo> {
    /**
     * Amounts in hundredths of a yuan: 5000 is shown as 50元, and the list offers 50, 100, 200 and
     * 500.
     */
    public static int[] FEE_CATES = new int[] { 5000, 10000, 20000, 50000 };

    @RootContext
    Context context;

    @SystemService
    LayoutInflater inflater;

    @StringRes(R.string.mc_mobile_price)
    String mobilePrice;

    /**
     * Static, so it is built once from the pattern of the first instance that formats a price and
     * then shared by all instances.
     */
    private static DecimalFormat df = null;

    /**
     * Static, so one throttle covers every ShortTimeClickListener in every FeeCatAdapter; -1 lets
     * the first click through.
     */
    private static long lastClick = -1;

    private boolean isNum = false;

    private FeeCatInfo select_fee;

    private MyClickListener myClickListener;

    public interface MyClickListener{
        void onMyClickListener(View view, FeeCatInfo select_fee);
    }

    /**
     * The comparison is strict: with an accepted click at time t, a click at t+2000 ms is dropped
     * and one at t+2001 ms goes through.
     */
    public abstract class ShortTimeClickListener implements View.OnClickListener{
        private final long interval = 2*1000;

        @Override
        public void onClick(View view) {
            long timestamp = new Date().getTime();
            if((timestamp - lastClick)>interval){
                lastClick = timestamp;
                onUnIntervalClick(view);
            }
        }

        abstract void onUnIntervalClick(View view);

    }

    /**
     * Runs once per instance, because FeeCatAdapter_ guards it, so rebinding does not add the
     * amounts again.
     */
    @AfterInject
    public void afterInject() {
        for (int i = 0; i < FEE_CATES.length; i++) {
            addData(new FeeCatInfo(FEE_CATES[i]));
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = inflater.inflate(
                    R.layout.view_wallet_recharge_mobile_fee, parent, false);

            holder.tv_value = (TextView) convertView.findViewById(R.id.tv_value);
            holder.cll_main = (CheckableLinearLayout)convertView.findViewById(R.id.cll_main);
            holder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final FeeCatInfo item = getItem(position);

        // A cell counts as priced only after refreshPrice found its value in the MobileInfo map.
        boolean isGetData = item.getFee_price() != null;

        // Integer division drops any remainder: 5000 gives 50, and a value like 5050 would also
        // show 50.
        holder.tv_value.setText(item.getFee_value()/100+"元");
        // Both operands are plain booleans, so & gives the same result as &&: the cell is enabled
        // only when both are true.
        holder.cll_main.setEnabled(isNum & isGetData);

        // A selected cell shows as checked only while it is still enabled, so clearing isNum or
        // the price unchecks it on the next redraw.
        if(select_fee!=null && select_fee.equals(item) && isGetData && isNum){
            holder.cll_main.setChecked(true);
        }else{
            holder.cll_main.setChecked(false);
        }
        // When the price is null, the text view keeps whatever it showed before.
        if (item.getFee_price() != null) {
            holder.tv_price.setText(getFormatPrice(item.getFee_price()));
        }

        // A new listener is attached on each bind and replaces the one from any earlier use of
        // this recycled row.
        holder.cll_main.setOnClickListener(new ShortTimeClickListener() {
            @Override
            void onUnIntervalClick(View view) {
                // Re-checks the price and isNum at click time, because they may have changed since
                // the row was drawn.
                if(item!=null && item.getFee_price()!=null && isNum) {
                    select_fee = item;
                    notifyDataSetChanged();
                    if(myClickListener !=null){
                        myClickListener.onMyClickListener(view, select_fee);
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * Looks up each item by its value as a string, such as "5000". An amount missing from the map
     * sets that price to null, which disables the cell.
     */
    public void refreshPrice(MobileInfo mobileInfo) {
        if (mobileInfo != null) {
            HashMap<String, String> map = mobileInfo.getRealAmounts();

            for (FeeCatInfo feeCat : mDatas) {
                feeCat.setFee_price(map.get(feeCat.getFee_value() + ""));
            }

            notifyDataSetChanged();
        }
    }

    public boolean isNum() {
        return isNum;
    }

    /**
     * Only stores the flag; cells change state on the next notifyDataSetChanged.
     */
    public void setNum(boolean isNum) {
        this.isNum = isNum;
    }

    /**
     * Divides the price string by 100 and applies the mobilePrice pattern, so "4980" is formatted
     * as 49.8; a non-numeric price yields 数据格式出错.
     */
    private  String getFormatPrice(String price) {
        String  result="";
        if(df==null){
            df = new DecimalFormat(mobilePrice);
        }
        try {
            result =  df.format(Double.parseDouble(price)/100);
        } catch (Exception e) {
            e.printStackTrace();
            result = "数据格式出错";
        }
        return result;
    }

    static class ViewHolder {
        public TextView tv_value;
        public CheckableLinearLayout cll_main;
        public TextView tv_price;
    }

    public void setMyClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }
}
