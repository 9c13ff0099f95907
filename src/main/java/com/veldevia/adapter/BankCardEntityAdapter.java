/*
 * Binds the user's bank cards to list rows. Each row shows the bank name, the card tail, the card
 * type, a logo read from assets and a gradient background. Rows reuse their child views through
 * ViewHolder. The bank name comes from WalletBean's supported-bank lookup and the colours come
 * from the map given to setSegmentColorList; both are keyed by the card's bank code. That map must
 * therefore be set before the list is shown.
 */
package com.veldevia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branoro.adapter.MdBaseAdapter;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.wallet.bean.WalletBean;
import com.branoro.wallet.model.SupportBankInfo;
import com.veldevia.model.WalletCardInfo;

import java.io.InputStream;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.res.StringArrayRes;

/**
 * @Description: 银行卡列表的适配器
 */
@EBean
public class BankCardEntityAdapter extends MdBaseAdapter<WalletCardInfo.CardsEntity> {
    @RootContext
    Context context;

    @Bean
    WalletBean mWalletBean;

    /**
     * Keyed by bank code. A card whose code has no entry throws when its colours are read, so that
     * row gets its texts and logo but no new background.
     */
    private Map<String, SegmentColor> mSegmentColorList;

    @StringArrayRes(R.array.mc_wlt_card_type)
    String[] mCardTypes;

    @SystemService
    LayoutInflater inflater;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.view_wallet_bank_card_list_item, parent, false);
            holder.rl_bank_card = (RelativeLayout) convertView.findViewById(R.id.rl_bank_card);
            holder.tv_bank_name = (TextView) convertView.findViewById(R.id.tv_bank_name);
            holder.tv_card_num = (TextView) convertView.findViewById(R.id.tv_card_num);
            holder.tv_card_type = (TextView) convertView.findViewById(R.id.tv_card_type);
            holder.iv_bank_logo = (ImageView) convertView.findViewById(R.id.iv_bank_logo);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // An unknown bank code gives no supported-bank entry, and the bank name is then shown
        // blank.
        WalletCardInfo.CardsEntity item = getItem(position);
        SupportBankInfo.Cards supportEntry = mWalletBean.getSupportBank(item.getBank_swift_code());
        try {
            holder.tv_bank_name.setText(supportEntry != null ? supportEntry.getBankName() : "");
            holder.tv_card_num.setText(item.getCard_tail());
            // Type "1" maps to the first label and "2" to the second. Any other value, null
            // included, falls back to the first label.
            if (TextUtils.equals(item.getCard_type(), "1")) {
                holder.tv_card_type.setText(mCardTypes[0]);
            } else if (TextUtils.equals(item.getCard_type(), "2")) {
                holder.tv_card_type.setText(mCardTypes[1]);
            } else {
                holder.tv_card_type.setText(mCardTypes[0]);
            }
            // The logo file is named after the bank code, so code "ABCD" reads wallet/ABCD.png
            // from assets. A missing file throws and ends the binding of this row.
            InputStream logoStream = context.getAssets().open(String.format("wallet/%s.png", item.getBank_swift_code()));
            Drawable d;
            try {
                d = Drawable.createFromStream(logoStream, null);
            } finally {
                // Closed in finally so that the stream is released even when decoding throws.
                logoStream.close();
            }
            holder.iv_bank_logo.setImageDrawable(d);
            SegmentColor segmentColor = mSegmentColorList.get(item.getBank_swift_code());
            int colors[] = {
                    Color.parseColor(segmentColor.begin),
                    Color.parseColor(segmentColor.middle),
                    Color.parseColor(segmentColor.end)
            };//分别为开始颜色，中间颜色，结束颜色 //设置背景的渐变色
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            gd.setShape(GradientDrawable.RECTANGLE);
            // The radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, in
            // that order, so only the two top corners are rounded, by 25 pixels.
            gd.setCornerRadii(new float[]{25, 25, 25, 25, 0, 0, 0, 0});
            // setBackground exists only from API 16. Older devices get the flat end colour instead
            // of the gradient.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                gd.setColors(colors);
                holder.rl_bank_card.setBackground(gd);
            } else {
                holder.rl_bank_card.setBackgroundColor(colors[2]);
            }

        } catch (Exception e) {
            // Any failure is logged and stops the rest of this row's steps, so a recycled view can
            // keep values from the card it showed before.
            FxLog.e(e.getMessage());
        }

        return convertView;
    }

    public void setSegmentColorList(Map<String, SegmentColor> segmentColorList) {
        mSegmentColorList = segmentColorList;
    }

    static class ViewHolder {
        RelativeLayout rl_bank_card;
        TextView tv_bank_name;
        TextView tv_card_num;
        TextView tv_card_type;
        ImageView iv_bank_logo;
    }

    /**
     * Holds three colour strings in a form Color.parseColor accepts, such as "#RRGGBB". They are
     * used left to right, in that order, across the card gradient.
     */
    public static class SegmentColor {
        public String begin;
        public String middle;
        public String end;
    }
}
