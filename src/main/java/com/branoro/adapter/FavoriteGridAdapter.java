/*
 * Backs a dynamic grid of favorite modules with no add tile, so the count is just the module list
 * size. Each cell resolves its icon from an empty value, a "drawable:" reference or a download
 * path. It also shows an upgrade marker when the module is updatable and a task count when a count
 * result is set. Delete clicks are handed to the module bean. Edit mode and the selected position
 * are fields read during binding, so the delete badge moves only when views are rebound.
 */
package com.branoro.adapter;

import android.content.Context;
import android.text.TextUtils;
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
import com.branoro.rest.result.TaskCountResult;
import com.branoro.widget.dynamicgrid.BaseDynamicGridAdapter;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class FavoriteGridAdapter extends BaseDynamicGridAdapter<ModuleInfo> {
    private boolean mIsEdit;
    private int mPosition;
    private int mWidth;
    private TaskCountResult mTaskCountResult;
    @SystemService
    LayoutInflater inflater;
    @RootContext
    Context context;
    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    ModuleBean moduleBean;

    @AfterInject
    void afterInject(){
        // Cell height is the display width split across the columns; for example, 1080 px over 4
        // columns gives 270 px.
        this.mWidth = ScreenUtil.getDisplayWidth(context) / getColumnCount();
    }

    public FavoriteGridAdapter() {
        // Column count passed to the base grid adapter.
        super(4);
    }

    @Override
    public int getCount() {
        // There is no extra tile here, so an empty or null list gives 0 cells.
        return getItems() != null && !getItems().isEmpty() ? getItems().size() : 0;
    }

    @Override
    public ModuleInfo getItem(int position) {
        // Out-of-range positions give null, and getView binds them as a blank cell.
        return position >= 0 && position < getItems().size() ? getItems().get(position) : null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_favorite_list_item, parent, false);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mWidth));
        }
        // Built per call rather than cached, because the tag holds the module identifier.
        ViewHolder holder = new ViewHolder(convertView);
        final ModuleInfo item = getItem(position);
        if (item != null) {
            convertView.setTag(item.getIdentifier());
            holder.name_tv.setText(item.getName());
            holder.name_tv.setVisibility(View.VISIBLE);
            holder.update_iv.setVisibility(item.isUpdatable() ? View.VISIBLE : View.GONE);
            // Progress is reset on each bind so a recycled cell never shows an earlier cell's
            // progress.
            holder.progress_bar.setVisibility(View.GONE);
            holder.progress_bar.setProgress(0);
            // Icon source: an empty value gives the default icon, a "drawable:" value goes to the
            // loader unchanged, and anything else is first turned into a download URL.
            if (TextUtils.isEmpty(item.getIcon())) {
                holder.icon_iv.setImageResource(com.branoro.style.R.drawable.appicon);
            } else if(item.getIcon().startsWith("drawable:")) {
                applicationBean.loadUrlImage(holder.icon_iv, item.getIcon(), com.branoro.style.R.drawable.appicon);
            } else {
            	applicationBean.loadUrlImage(holder.icon_iv, URL.getDownloadUrl(item.getIcon()), com.branoro.style.R.drawable.appicon);
            }
            holder.del_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moduleBean.delFavorite(item);
                }
            });
            // The delete badge shows only on the selected cell in edit mode.
            if(mIsEdit && mPosition == position) {
                holder.del_iv.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(R.color.mc_app_gray);
            } else {
                holder.del_iv.setVisibility(View.GONE);
                convertView.setBackgroundResource(com.branoro.core.R.color.white);
            }
            // Auto favorites never show delete, whatever edit mode chose above.
            if(item.isAutoFav()) {
                holder.del_iv.setVisibility(View.GONE);
            }
            if (mTaskCountResult != null) {
                // The count text is written to num_tv.
                mTaskCountResult.setCountText(holder.num_tv, item.getIdentifier());
            }
        } else {
            // Blank cell: every child is hidden on a white background.
            holder.icon_iv.setVisibility(View.GONE);
            holder.name_tv.setVisibility(View.GONE);
            holder.update_iv.setVisibility(View.GONE);
            holder.num_tv.setVisibility(View.GONE);
            holder.del_iv.setVisibility(View.GONE);
            convertView.setBackgroundResource(com.branoro.core.R.color.white);
        }
        return convertView;
    }

    public void setIsEdit(boolean isEdit) {
        this.mIsEdit = isEdit;
    }

    public void setSelected(int position) {
        this.mPosition = position;
    }

    public boolean getIsEdit() {
        return mIsEdit;
    }

    public int getSelected() {
        return mPosition;
    }

    public void setTaskCountResult(TaskCountResult taskCountResult) {
        this.mTaskCountResult = taskCountResult;
    }

    public static class ViewHolder {
        public ImageView update_iv;
        public TextView num_tv;
        public ImageView icon_iv;
        public TextView name_tv;
        public ImageView del_iv;
        public ProgressBar progress_bar;

        /**
         * A null view leaves every field null.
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
