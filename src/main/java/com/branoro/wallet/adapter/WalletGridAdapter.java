/*
 * Binds favorite module entries to the cells of a reorderable grid. Each cell shows a name, an
 * icon and an update badge, plus a delete button on the selected cell while edit mode is on. Cell
 * height is computed once after injection from the display width, so every newly inflated cell is
 * as tall as one column is wide. Callers set edit mode with setIsEdit and the highlighted cell
 * with setSelected, then must trigger a redraw for getView to apply them. Tapping delete passes
 * the bound item to the module bean.
 */
package com.branoro.wallet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.ModuleBean;
import com.branoro.common.config.URL;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.model.ModuleInfo;
import com.branoro.widget.dynamicgrid.BaseDynamicGridAdapter;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class WalletGridAdapter extends BaseDynamicGridAdapter<ModuleInfo> {
    @RootContext
    Context context;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    ModuleBean moduleBean;
    @SystemService
    LayoutInflater inflater;
    /**
     * Cell height in pixels: display width divided by the column count, e.g. 1080 / 3 = 360, which
     * gives square cells.
     */
    private int mWidth;
    /**
     * mPosition starts at 0, so turning on edit without selecting anything highlights the first
     * cell, unless that cell is also the last one.
     */
    private boolean mIsEdit;
    private int mPosition;

    @AfterInject
    void afterInject() {
        // Has to run after context is injected, because the width lookup needs it; the result is
        // reused for every new cell.
        mWidth = ScreenUtil.getDisplayWidth(context) / getColumnCount();
    }

    public WalletGridAdapter() {
        super(3);
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public ModuleInfo getItem(int position) {
        // Out-of-range positions return null instead of throwing, and getView draws a null item as
        // an empty cell.
        return position >= 0 && position < getItems().size() ? getItems().get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_favorite_list_item, parent, false);
            // Only freshly inflated views get the fixed height; a recycled view keeps the params
            // it was given when it was created.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mWidth));
        }

        // A holder is built on every bind instead of being cached in the tag, because the tag
        // holds the item identifier.
        ViewHolder holder = new ViewHolder(convertView);
        final ModuleInfo item = getItem(position);
        if (item != null) {
            convertView.setTag(item.getIdentifier());
            holder.name_tv.setVisibility(View.VISIBLE);
            holder.icon_iv.setVisibility(View.VISIBLE);
            holder.update_iv.setVisibility(item.isUpdatable() ? View.VISIBLE : View.GONE);
            // The progress bar is hidden and reset so a recycled view never shows the download
            // state of the item it held before.
            holder.progress_bar.setVisibility(View.GONE);
            holder.progress_bar.setProgress(0);

            holder.name_tv.setText(item.getName());
            holder.name_tv.setVisibility(View.VISIBLE);
            // The lucky money module uses a bundled icon
            if (item.getIdentifier().equals("com.branoro.wallet.luckymoney")) {
                holder.icon_iv.setImageResource(R.drawable.lm_wallet_luckymoney);
            } else {
                applicationBean.loadUrlImage(holder.icon_iv, URL.getDownloadUrl(item.getIcon()), com.branoro.style.R.drawable.appicon);
            }

            // The listener is replaced on every bind so it captures the item shown now, not the
            // one the recycled view last held.
            holder.del_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moduleBean.delFavorite(item);
                }
            });

            // The last cell never gets the delete button or the dark background, even when
            // selected; e.g. with 5 items and mPosition 4 the else branch runs.
            if (mIsEdit && mPosition == position && mPosition != getCount() - 1) {
                holder.del_iv.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(com.branoro.core.R.color.black_transparent);
                holder.name_tv.setTextColor(Color.WHITE);
            } else {
                // Every other cell is reset explicitly so a recycled view loses any earlier
                // highlight.
                holder.del_iv.setVisibility(View.GONE);
                convertView.setBackgroundResource(com.branoro.core.R.color.white);
                holder.name_tv.setTextColor(Color.BLACK);
            }

            //内置应用不允许删除
            if (item.isAutoFav()) {
                holder.del_iv.setVisibility(View.GONE);
            }

        } else {
            // A null item blanks the cell by hiding every child; the background and tag keep
            // whatever values they had.
            holder.update_iv.setVisibility(View.GONE);
            holder.num_tv.setVisibility(View.GONE);
            holder.del_iv.setVisibility(View.GONE);
            holder.icon_iv.setVisibility(View.GONE);
            holder.name_tv.setVisibility(View.GONE);
            holder.progress_bar.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void setIsEdit(boolean isEdit) {
        mIsEdit = isEdit;
    }

    public void setSelected(int position) {
        mPosition = position;
    }

    public boolean getIsEdit() {
        return mIsEdit;
    }

    public int getSelected() {
        return mPosition;
    }

    public static class ViewHolder {
        public ImageView update_iv, icon_iv, del_iv;
        public TextView num_tv, name_tv;
        public ProgressBar progress_bar;

        /**
         * A null view skips every lookup and leaves all fields null; name_tv uses the core
         * module's id set, the other fields this module's.
         */
        public ViewHolder(View convertView) {
            if (convertView != null) {
                update_iv = (ImageView) convertView.findViewById(R.id.update_iv);
                num_tv = (TextView) convertView.findViewById(R.id.num_tv);
                icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
                name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
                del_iv = (ImageView) convertView.findViewById(R.id.del_iv);
                progress_bar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            }
        }
    }
}
