/*
 * Shows saved bank cards as list rows. Each row finds the bank name through WalletBean by the
 * card's swift code and loads a logo from assets at wallet/<swiftCode>.png. It then paints a
 * rounded gradient background from the colors stored under the same swift code in
 * mSegmentColorList. That map is read in every getView, so setSegmentColorList has to be called
 * before rows are drawn. All binding steps share one try block, so the first failure is logged and
 * the steps after it are skipped for that row.
 */
package com.branoro.wallet.adapter;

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
import com.branoro.wallet.model.QueryCardsInfo;
import com.branoro.wallet.model.SupportBankInfo;

import java.io.InputStream;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.res.StringArrayRes;

@EBean
public class BankCardAdapter extends MdBaseAdapter<QueryCardsInfo.Cards> {
    @Bean
    WalletBean mWalletBean;

    /**
     * Card type labels: index 0 is used for type "1" and for any unknown type, and index 1 for
     * type "2".
     */
    @StringArrayRes(R.array.mc_wlt_card_type)
    String[] mCardTypes;

    @RootContext
    Context context;

    @SystemService
    LayoutInflater inflater;

    /**
     * Maps a swift code to its card colors; the caller supplies it, and a missing entry or a null
     * map throws inside getView's try.
     */
    private Map<String, SegmentColor> mSegmentColorList;

    /**
     * Three color strings that Color.parseColor must accept, such as "#RRGGBB"; an unparseable
     * value throws and leaves the row without its gradient.
     */
    public static class SegmentColor {
        public String begin;// 段开始颜色
        public String middle;// 段中间颜色
        public String end;// 段结束颜色
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.view_wallet_bank_card_list_item,
                    parent, false);
            holder.rl_bank_card = ((RelativeLayout) convertView.findViewById(R.id.rl_bank_card));
            holder.tv_bank_name = ((TextView) convertView.findViewById(R.id.tv_bank_name));
            holder.tv_card_num = ((TextView) convertView.findViewById(R.id.tv_card_num));
            holder.tv_card_type = ((TextView) convertView.findViewById(R.id.tv_card_type));
            holder.iv_bank_logo = ((ImageView) convertView.findViewById(R.id.iv_bank_logo));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        QueryCardsInfo.Cards item = getItem(position);

        SupportBankInfo.Cards supportEntry = mWalletBean.getSupportBank(item
                .getSwiftCode());

        // Clears the logo and background before binding, so a recycled row does not show the
        // previous card's look when a later step fails.
        holder.iv_bank_logo.setImageDrawable(null);
        holder.rl_bank_card.setBackgroundResource(0);

        try {
            holder.tv_bank_name.setText(supportEntry != null ? supportEntry
                    .getBankName() : "");
            holder.tv_card_num.setText(item.getBankCard());
            if (TextUtils.equals(item.getCardType(), "1")) {
                holder.tv_card_type.setText(mCardTypes[0]);
            } else if (TextUtils.equals(item.getCardType(), "2")) {
                holder.tv_card_type.setText(mCardTypes[1]);
            } else {
                holder.tv_card_type.setText(mCardTypes[0]);
            }
            // A missing asset throws IOException. Because it happens before the color step, a card
            // without a logo file also gets no gradient.
            InputStream logoStream = context.getAssets().open(
                    String.format("wallet/%s.png", item.getSwiftCode()));
            try {
                Drawable d = Drawable.createFromStream(logoStream, null);
                holder.iv_bank_logo.setImageDrawable(d);
            } finally {
                // Closes the asset stream even when decoding the drawable fails.
                logoStream.close();
            }

            SegmentColor segmentColor = mSegmentColorList
                    .get(item
                            .getSwiftCode());

            // 卡片颜色色块

            int[] colors = {Color.parseColor(segmentColor.begin),
                    Color.parseColor(segmentColor.middle),
                    Color.parseColor(segmentColor.end)};
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT, colors);
            gd.setShape(GradientDrawable.RECTANGLE);
            // The radii are (x, y) pairs for the top-left, top-right, bottom-right and bottom-left
            // corners, so the top corners are rounded by 25 px and the bottom corners stay square.
            gd.setCornerRadii(new float[] { 25, 25, 25, 25, 0, 0, 0, 0 });
            // setBackground needs API 16 (JELLY_BEAN); older devices get a flat fill with the end
            // color instead of the gradient.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                gd.setColors(colors);
                holder.rl_bank_card.setBackground(gd);
            }else {
                holder.rl_bank_card.setBackgroundColor(colors[2]);
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
        return convertView;
    }

    /**
     * Stores the caller's map reference and does not refresh the list, so rows already drawn keep
     * their old colors until they are bound again.
     */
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

}
