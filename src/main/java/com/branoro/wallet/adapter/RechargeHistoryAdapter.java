/*
 * Lists past recharge entries as plain strings. It can narrow them by substring and reports row
 * clicks through MyClickListener. setOrgList keeps the full list in orgList and shows it.
 * filterData then always searches orgList, so typing more or deleting characters both work from
 * the full set.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branoro.adapter.MdBaseAdapter;
import com.branoro.connect.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

/**
 * 功能： 充值历史记录adapter
 */
@EBean
public class RechargeHistoryAdapter extends MdBaseAdapter<String> {


    @SystemService
    LayoutInflater inflater;
    @RootContext
    Context context;

    /**
     * Full unfiltered list; filterData reads it each time, never the rows currently shown.
     */
    protected List<String> orgList = new ArrayList<>();

    /**
     * Called with the clicked row view and the string that row was showing.
     */
    public interface MyClickListener {
        void onMyClickListener(View v,String item);
    }

    private MyClickListener myClickListener;

    static class ViewHolder {
        public TextView tv_history_num;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.view_wallet_recharge_history_item, parent, false);
            holder.tv_history_num = (TextView) convertView.findViewById(R.id.tv_history_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Captured as final so the click listener reports the item bound on this call.
        final String item = getItem(position);
        holder.tv_history_num.setText(item);
        //添加点击监听器，回调给页面
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if(myClickListener != null){
                myClickListener.onMyClickListener(v,item);
            }
            }
        });
        return convertView;
    }

    /**
     * orgList赋值
     *
     * @param historyMobiles
     */
    public void setOrgList(List<String> historyMobiles) {
        // Keeps the caller's list by reference, so later changes to it affect what filterData
        // searches.
        orgList = historyMobiles;
        setData(orgList);
    }

    /**
     * 模糊搜索功能
     *
     * @param filterStr
     */
    public void filterData(String filterStr) {
        List<String> filterDateList = new ArrayList<>();
        // With orgList ["1234", "5678"], filter "23" shows ["1234"] and an empty filter shows
        // both. When nothing matches, setData is not called, so the rows already shown stay.
        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = orgList;
        } else {
            filterDateList.clear();
            for (String item : orgList) {
                // Null or empty entries are skipped so contains is never called on null.
                if (!TextUtils.isEmpty(item) && item.contains(filterStr)) {
                    filterDateList.add(item);
                }
            }
        }

        if(filterDateList.size() > 0) {
            setData(filterDateList);
        }
    }

    public void setMyClickListener(MyClickListener myClickListener) {
        this.myClickListener = myClickListener;
    }
}
