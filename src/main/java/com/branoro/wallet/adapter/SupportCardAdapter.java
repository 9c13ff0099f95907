/*
 * Lists banks whose cards are supported, showing per-transaction, daily and monthly limits. Each
 * row loads the bank's logo from assets by swift code. A heading from mc_wlt_card_type appears on
 * row 0 with entry 0, and on any later row whose card type differs from the row before with entry
 * 1. For the headings to read correctly, the data must be ordered with the first type's cards
 * before the second's. SupportCardAdapter_ fills the annotated fields before rows are drawn.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

import com.branoro.adapter.MdBaseAdapter;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.model.SupportBankInfo;
import com.branoro.wallet.tool.WalletUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.annotations.res.StringRes;

/**
 * 功能：支持的银行卡列表的适配器
 */
@EBean
public class SupportCardAdapter extends MdBaseAdapter<SupportBankInfo.Cards> {

    @SystemService
    LayoutInflater inflater;
    @RootContext
    Context context;
    // 银行卡 单笔限额、单日限额、月限额说明字符串
    @StringRes
    String mc_wlt_month_limit_msg, mc_wlt_day_limit_msg, mc_wlt_single_limit_msg;
    /**
     * Needs at least two entries, since getView reads indexes 0 and 1.
     */
    @StringArrayRes
    String[] mc_wlt_card_type;

    @AfterInject
    void afterInject() {

    }

    /**
     * Row views looked up once per inflated row and stored in the view's tag.
     */
    public class ViewHolder {
        public TextView mTypeTV;
        public ImageView mLogoIV;
        public TextView mNameTV;
        public TextView mSingleTV;
        public TextView mDayTV;
        public TextView mMonthTV;

        public ViewHolder(View v) {
            if (v != null) {
                mTypeTV = (TextView) v.findViewById(R.id.support_type);
                mLogoIV = (ImageView) v.findViewById(R.id.support_logo);
                mNameTV = (TextView) v.findViewById(R.id.support_name);
                mSingleTV = (TextView) v.findViewById(R.id.support_single);
                mDayTV = (TextView) v.findViewById(R.id.support_day);
                mMonthTV = (TextView) v.findViewById(R.id.support_month);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_wallet_support_card_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            SupportBankInfo.Cards entity = getItem(position);
            if (entity != null) {
                holder.mNameTV.setText(entity.getBankName());
                holder.mSingleTV.setText(String.format(mc_wlt_single_limit_msg, WalletUtils.getShowMoneyFromDouble(entity.getSingleLimit())));
                holder.mDayTV.setText(String.format(mc_wlt_day_limit_msg, WalletUtils.getShowMoneyFromDouble(entity.getDayLimit())));
                holder.mMonthTV.setText(String.format(mc_wlt_month_limit_msg, WalletUtils.getShowMoneyFromDouble(entity.getMonthLimit())));

                // With card types A, A, B, B, row 0 gets entry 0, row 2 gets entry 1, and rows 1
                // and 3 hide the heading; a third type change would show entry 1 again.
                if(position == 0) {
                    holder.mTypeTV.setText(mc_wlt_card_type[0]);
                    holder.mTypeTV.setVisibility(View.VISIBLE);
                } else {
                    int prePosition = position - 1;
                    if(prePosition >= 0) {
                        SupportBankInfo.Cards  preEntity = getItem(prePosition);
                        // A null previous item hides the heading, as does an equal card type.
                        if(preEntity != null && !TextUtils.equals(preEntity.getCardType(), entity.getCardType())) {
                            holder.mTypeTV.setText(mc_wlt_card_type[1]);
                            holder.mTypeTV.setVisibility(View.VISIBLE);
                        } else {
                            holder.mTypeTV.setVisibility(View.GONE);
                        }
                    } else {
                        holder.mTypeTV.setVisibility(View.GONE);
                    }
                }

                // Shown again explicitly because a recycled view may have been hidden by a null
                // item.
                holder.mLogoIV.setVisibility(View.VISIBLE);
                // 从assets获取图片
                try {
                    // Looks for wallet/<swiftCode>.png in assets; a missing file throws, and the
                    // catch below clears the logo so a recycled row shows no old bank.
                    InputStream is = context.getAssets().open(String.format("wallet/%s.png", entity.getSwiftCode()));
                    Drawable d;
                    try {
                        d = Drawable.createFromStream(is, null);
                    } finally {
                        is.close();
                    }
                    if(d != null) {
                        holder.mLogoIV.setImageDrawable(d);
                    } else {
                        // A stream that decodes to no drawable also clears the image rather than
                        // keeping the recycled one.
                        holder.mLogoIV.setImageBitmap(null);
                    }
                } catch (Exception e) {
                    holder.mLogoIV.setImageBitmap(null);
                    FxLog.e(e.getMessage());
                }
            } else {
                // A null item clears the name and hides the logo; the limits and heading keep
                // their earlier values.
                holder.mNameTV.setText("");
                holder.mLogoIV.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
        return convertView;
    }

}
