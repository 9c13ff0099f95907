/*
 * Adapter for the supported-bank list. Each row shows the bank name, a logo loaded from assets by
 * the bank's swift code, and a card-type label on the first row of each run of equal card types.
 * The three limit views are hidden because this list has no limits.
 */
package com.veldevia.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.adapter.MdBaseAdapter;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.lannonix.unicorn.tools.RyFileUtils;
import com.veldevia.model.WalletSupportInfo;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.res.StringArrayRes;

import java.io.InputStream;

/**
 * 出站钱包支持的银行列表的适配器（行布局与钱包的支持银行列表相同，出站银行列表没有限额，限额行隐藏）
 */
@EBean
public class SupportCardAdapter extends MdBaseAdapter<WalletSupportInfo.BankListEntity> {

    /**
     * Injected inflater, context and labels used by getView.
     */
    @SystemService
    LayoutInflater inflater;
    @RootContext
    Context context;
    /**
     * Index 0 labels debit cards (card_type "1"), index 1 credit cards ("2").
     */
    @StringArrayRes
    String[] mc_wlt_card_type;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The limit rows are hidden only when a row is inflated; nothing in this adapter shows
        // them again, so recycled rows stay hidden.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_wallet_support_card_item, parent, false);
            convertView.findViewById(R.id.support_single).setVisibility(View.GONE);
            convertView.findViewById(R.id.support_day).setVisibility(View.GONE);
            convertView.findViewById(R.id.support_month).setVisibility(View.GONE);
        }
        TextView typeTV = (TextView) convertView.findViewById(R.id.support_type);
        TextView nameTV = (TextView) convertView.findViewById(R.id.support_name);
        ImageView logoIV = (ImageView) convertView.findViewById(R.id.support_logo);

        WalletSupportInfo.BankListEntity entity = getItem(position);
        nameTV.setText(entity.getBank_name());
        // A type label heads the first row and every row whose card type differs from the row above.
        WalletSupportInfo.BankListEntity preEntity = position > 0 ? getItem(position - 1) : null;
        if (preEntity == null || !TextUtils.equals(preEntity.getCard_type(), entity.getCard_type())) {
            // For card types "1","1","2", rows 0 and 2 get labels, debit and then credit. Any type
            // other than "2" is labelled as debit.
            typeTV.setText(TextUtils.equals(entity.getCard_type(), "2") ? mc_wlt_card_type[1] : mc_wlt_card_type[0]);
            typeTV.setVisibility(View.VISIBLE);
        } else {
            typeTV.setVisibility(View.GONE);
        }
        // 银行图标在 assets/wallet/<swift_code>.png
        InputStream logoIn = null;
        try {
            // A bank with swift code X loads "wallet/X.png".
            logoIn = context.getAssets().open(String.format("wallet/%s.png", entity.getSwift_code()));
            logoIV.setImageDrawable(Drawable.createFromStream(logoIn, null));
        } catch (Exception e) {
            // A missing logo clears the image, so a recycled row does not keep the logo of an
            // earlier bank.
            logoIV.setImageBitmap(null);
            FxLog.e(e.getMessage());
        } finally {
            // The asset stream is closed whether or not loading succeeded.
            RyFileUtils.closeQuietly(logoIn);
        }
        return convertView;
    }
}
