/*
 * Backs a four-column, reorderable grid of favorite modules with one extra add tile after the last
 * module. Each module cell loads its icon with a 5 dp corner radius, shows an upgrade button when
 * the module is updatable, and shows a task count when a count result is set. Upgrade and delete
 * clicks are handed to the module bean. Edit state and the selected position are plain fields that
 * getView reads, so changes to them appear only once the views are rebound.
 */
package com.branoro.adapter;

import android.content.Context;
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
import com.branoro.widget.dynamicgrid.DynamicGridAdapterInterface;
import com.branoro.widget.dynamicgrid.DynamicGridUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class FavoriteAdapter extends MdBaseAdapter<ModuleInfo> implements DynamicGridAdapterInterface {
    /**
     * mIsEdit and mPosition together pick the one cell that shows the delete badge.
     */
    private boolean mIsEdit;
    private int mPosition;
    private int mRadius;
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
        // Cell height is a quarter of the display width, matching getColumnCount; for example,
        // 1080 px gives 270 px.
        this.mWidth = ScreenUtil.getDisplayWidth(context) / 4;
        // 5 dp converted to pixels, used as the icon corner radius.
        this.mRadius = ScreenUtil.dip2px(context, 5.0F);
    }

    @Override
    public int getCount() {
        // The extra slot is the add tile, so with no data the grid still shows that one tile; for
        // example, 3 modules give a count of 4.
        return mDatas != null && !mDatas.isEmpty() ? mDatas.size() + 1 : 1;
    }

    @Override
    public ModuleInfo getItem(int position) {
        // The add tile's position equals the data size, so it maps to null here, and getView
        // treats null as the add tile.
        return position >= 0 && position < mDatas.size() ? mDatas.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_favorite_list_item, parent, false);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mWidth));
        }
        // A holder is built on every call rather than cached, because the view's tag holds the
        // module identifier instead.
        ViewHolder holder = new ViewHolder(convertView);
        final ModuleInfo item = getItem(position);
        if (item != null) {
            convertView.setTag(item.getIdentifier());
            holder.name_tv.setText(item.getName());
            holder.name_tv.setVisibility(View.VISIBLE);
            holder.update_iv.setVisibility(item.isUpdatable() ? View.VISIBLE : View.GONE);
            holder.update_iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moduleBean.upgrade(item);
				}
			});
            applicationBean.loadUrlImage(holder.icon_iv, URL.getDownloadUrl(item.getIcon()), com.branoro.style.R.drawable.appicon, mRadius);
            holder.del_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moduleBean.delFavorite(item);
                }
            });
            // The delete badge shows only on the selected cell in edit mode, and never on the last
            // position, which is the add tile.
            if(mIsEdit && mPosition == position && mPosition != getCount() - 1) {
                holder.del_iv.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(com.branoro.core.R.color.common_backgroud);
            } else {
                holder.del_iv.setVisibility(View.GONE);
                convertView.setBackgroundResource(com.branoro.core.R.color.white);
            }
            // Auto favorites can't be deleted, so this overrides the edit-mode choice above.
            if(item.isAutoFav()) {
                holder.del_iv.setVisibility(View.GONE);
            }

            // Without a count result the count view is left as it was.
            if (mTaskCountResult != null) {
                mTaskCountResult.setCountText(holder.count_tv, item.getIdentifier());
            }

        } else {
            // Add tile: fixed icon and white background, with every other child hidden.
            holder.icon_iv.setImageResource(com.branoro.core.R.drawable.ic_add_to);
            holder.del_iv.setVisibility(View.GONE);
            convertView.setBackgroundResource(com.branoro.core.R.color.white);
            holder.name_tv.setVisibility(View.GONE);
            holder.update_iv.setVisibility(View.GONE);
            holder.count_tv.setVisibility(View.GONE);
        }
        return convertView;
    }


    public void setTaskCountResult(TaskCountResult taskCountResult) {
        this.mTaskCountResult = taskCountResult;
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

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // Moves are ignored when the target is the trailing add tile or past it.
        if(newPosition < getCount() - 1) {
            // For example, 3 modules give a count of 4, so only targets 0 to 2 reach the reorder.
            DynamicGridUtils.reorder(getDatas(), originalPosition, newPosition);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getColumnCount() {
        // Kept equal to the divisor used for the cell height in afterInject.
        return 4;
    }

    public static class ViewHolder {
        public ImageView update_iv;
        public TextView num_tv;
        public ImageView icon_iv;
        public TextView name_tv;
        public ImageView del_iv;
        public ProgressBar progress_bar;
        public TextView count_tv;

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
                count_tv = (TextView) convertView.findViewById(R.id.count_tip);
            }
        }
    }

}
