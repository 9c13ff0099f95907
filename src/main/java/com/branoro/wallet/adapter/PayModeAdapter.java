/*
 * Lists payment choices, each with an icon and a title, and treats row 0 as payment from the
 * balance. When mIsEnoughChange is false, row 0 shows its subtitle and a grey title; all other
 * rows always get a black title with the subtitle hidden. Callers must place the balance option
 * first and call setIsEnoughChange before the list draws.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.adapter.MdBaseAdapter;
import com.branoro.connect.R;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

/**
 * 功能：支付方式列表的适配器
 */
@EBean
public class PayModeAdapter extends MdBaseAdapter<PayModeAdapter.PayMode> {

    @SystemService
    LayoutInflater inflater;
    @RootContext
    Context context;

    // 余额是否够
    boolean mIsEnoughChange;

    @AfterInject
    void afterInject() {

    }

    /**
     * Does not redraw rows; the new value shows only when the list next asks for row 0's view.
     */
    public void setIsEnoughChange(boolean isEnoughChange) {
        mIsEnoughChange = isEnoughChange;
    }

    public boolean isEnoughChange() {
        return mIsEnoughChange;
    }

    /**
     * One payment choice; the drawable is set straight on the row's ImageView in getView.
     */
    public static class PayMode {

        public String mTitle;   // 介质标题
        public Drawable mIcon;  // 介质图标

        public PayMode(String title, Drawable icon) {
            mTitle = title;
            mIcon = icon;
        }
    }

    public static class ViewHolder {
        public ImageView mLogoIV;
        public TextView mTitleTV;
        public TextView mSubTitleTV;
        public ViewHolder(View v) {
            if(v != null) {
                mLogoIV = (ImageView) v.findViewById(R.id.pay_mode_item_logo);
                mTitleTV = (TextView) v.findViewById(R.id.pay_mode_item_title);
                mSubTitleTV = (TextView) v.findViewById(R.id.pay_mode_item_subtitle);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_wallet_pay_mode_item, parent, false);
        }
        // A new holder is built on every call, with no tag, so each bind repeats the three view
        // lookups.
        ViewHolder holder = new ViewHolder(convertView);

        PayMode payMode = getItem(position);
        if(null != payMode) {
            // 第一项为余额支付，判断余额是否足够
            if (position == 0) {
                if(!isEnoughChange()) {
                    // 余额不足时显示副标题并将标题置灰
                    holder.mSubTitleTV.setVisibility(View.VISIBLE);
                    holder.mTitleTV.setTextColor(Color.parseColor("#adadad"));
                } else {
                    holder.mSubTitleTV.setVisibility(View.GONE);
                    holder.mTitleTV.setTextColor(Color.BLACK);
                }
            } else {
                // Rows other than 0 reset subtitle and colour because a recycled view may carry
                // row 0's grey state.
                holder.mSubTitleTV.setVisibility(View.GONE);
                holder.mTitleTV.setTextColor(Color.BLACK);
            }
            holder.mTitleTV.setText(payMode.mTitle);
            holder.mLogoIV.setImageDrawable(payMode.mIcon);
        } else {
            // For a null item only the title and subtitle are reset; icon and title colour keep
            // what the recycled view had.
            holder.mTitleTV.setText("");
            holder.mSubTitleTV.setVisibility(View.GONE);
        }


        return convertView;
    }
}
