/*
 * Shows the user's favorite modules in a four-column grid whose cells are as tall as one column is
 * wide. getView fills each cell from the ModuleInfo at that position: name, icon, update marker,
 * task count text, and a delete button that calls moduleBean.delFavorite. The edit flag and
 * selected index are set from outside through setIsEdit and setSelected, and getView reads them on
 * its next pass to decide which cell gets the delete button and gray background.
 */
package com.veldevia.chain.adapter;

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
import com.branoro.widget.dynamicgrid.BaseDynamicGridAdapter;
import com.veldevia.chain.rest.result.TaskCountResult;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class FavoriteGridAdapter extends BaseDynamicGridAdapter<ModuleInfo> {

    @SystemService
    LayoutInflater inflater;

    @RootContext
    Context context;

    @Bean
    ConnectApplicationBean applicationBean;
    @Bean
    ModuleBean moduleBean;

    private TaskCountResult mTaskCountResult;

    /**
     * Cell height in pixels, computed once in afterInject as display width divided by column
     * count; for example, a 1080 px display with 4 columns gives 270.
     */
    private int mWidth;

    private boolean mIsEdit;// 是否变成编辑状态
    /**
     * Index of the cell that shows the delete button while mIsEdit is true; until setSelected is
     * called it is 0.
     */
    private int mPosition;
    @AfterInject
    void afterInject() {
        // Runs after injection because it needs the injected context; getColumnCount reports the
        // column count handed to the base constructor.
        mWidth = ScreenUtil.getDisplayWidth(context) / getColumnCount();
    }

    public FavoriteGridAdapter() {
        // Fixes the grid at four columns, which also sets the divisor used for mWidth.
        super(4);
    }

    @Override
    public int getCount() {
        // A null or empty item list reports zero cells.
        return getItems() == null || getItems().isEmpty() ? 0 : getItems().size();
    }

    @Override
    public ModuleInfo getItem(int position) {
        // An out-of-range position returns null, and getView then draws an empty white cell.
        if (position >= 0 && position < getItems().size()) {
            return getItems().get(position);
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_favorite_list_item, parent, false);
            // The fixed height is applied only to freshly inflated views; recycled views keep the
            // height they were given here.
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mWidth));
        }
        // The holder is built again on every call with findViewById, because the view's tag holds
        // the module identifier rather than a holder.
        final ViewHolder holder = new ViewHolder(convertView);
        final ModuleInfo item = getItem(position);
        if (item != null) {
            convertView.setTag(item.getIdentifier());
            holder.name_tv.setText(item.getName());
            holder.name_tv.setVisibility(View.VISIBLE);
            holder.update_iv.setVisibility(item.isUpdatable() ? View.VISIBLE : View.GONE);
            // Progress is hidden and reset to 0 so a recycled cell never shows progress left over
            // from another module.
            holder.progress_bar.setVisibility(View.GONE);
            holder.progress_bar.setProgress(0);
            // An empty icon uses the bundled app icon, a "drawable:" icon is passed to the loader
            // unchanged, and any other value is resolved through URL.getDownloadUrl first.
            if (TextUtils.isEmpty(item.getIcon())) {
                holder.icon_iv.setImageResource(com.branoro.style.R.drawable.appicon);
            } else if (item.getIcon().startsWith("drawable:")) {
                applicationBean.loadUrlImage(holder.icon_iv, item.getIcon(), com.branoro.style.R.drawable.appicon);
            } else {
                applicationBean.loadUrlImage(holder.icon_iv, URL.getDownloadUrl(item.getIcon()), com.branoro.style.R.drawable.appicon);
            }
            // The "com.branoro.out.add" entry always gets the local "more" icon, replacing the one
            // set above.
            if(TextUtils.equals("com.branoro.out.add", item.getIdentifier())){
                holder.icon_iv.setImageResource(R.drawable.chain_app_more_icon);
            }
            holder.icon_iv.setVisibility(View.VISIBLE);
            holder.del_iv.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    moduleBean.delFavorite(item);
                }
            });

            // The delete button shows only in edit mode, on the selected cell, and never on the
            // last cell; with 5 items and mPosition 4, 4 equals getCount()-1, so the button stays
            // hidden.
            if (mIsEdit && mPosition == position && mPosition != getCount()-1) {
                holder.del_iv.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(R.color.mc_app_gray);
            }else {
                holder.del_iv.setVisibility(View.GONE);
                convertView.setBackgroundResource(com.branoro.core.R.color.white);
            }
            // Auto-added favorites never show a delete button, even when they are the selected
            // cell in edit mode.
            if(item.isAutoFav()){
                holder.del_iv.setVisibility(View.GONE);
            }
            // Count badges are filled only after setTaskCountResult has supplied a result; until
            // then num_tv keeps whatever the layout or a previous binding left.
            if (mTaskCountResult != null) {
                mTaskCountResult.getData().setCountText(holder.num_tv, item.getIdentifier());
            }
        } else {
            // A null item hides every part of the cell and leaves a white background.
            holder.icon_iv.setVisibility(View.GONE);
            holder.name_tv.setVisibility(View.GONE);
            holder.update_iv.setVisibility(View.GONE);
            holder.num_tv.setVisibility(View.GONE);
            holder.del_iv.setVisibility(View.GONE);
            convertView.setBackgroundResource(com.branoro.core.R.color.white);
        }
        return convertView;
    }

    public static class ViewHolder{

        public ImageView update_iv; // 小红点
        public TextView num_tv; // 数字
        public ImageView icon_iv; // 图标
        public TextView name_tv; // 名称
        public ImageView del_iv; // app删除
        public ProgressBar progress_bar; // app安装进度

        /**
         * Looks up all six child views; a null view leaves every field null.
         */
        public ViewHolder(View convertView){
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

    /**
     * 设置是否编辑状态
     */
    public void setIsEdit(boolean isEdit){
        mIsEdit = isEdit;
    }

    /**
     * The new index is used only on the next getView pass, so the grid has to be redrawn to show
     * it.
     */
    public void setSelected(int index){
        mPosition = index;
    }

    public boolean getIsEdit(){
        return mIsEdit;
    }

    public int getSelected(){
        return mPosition;
    }

    public void setTaskCountResult(TaskCountResult taskCountResult) {
        mTaskCountResult = taskCountResult;
    }
}
