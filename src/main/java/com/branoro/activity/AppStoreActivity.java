/*
 * Shows the module store as one section per category, each a flow of icon tiles for that
 * category's modules. handleData reads the shown modules and the sorted categories from the
 * database on a background thread and groups modules by category. It then hands both to
 * refreshView, which rebuilds every section on the UI thread. Pull to refresh asks AppBean to
 * reload, and the change or fail events that onEventMainThread receives start handleData again.
 * Progress events update the tile whose tag matches the module identifier, and tapping a tile
 * opens ModuleDetailActivity with that identifier.
 */
package com.branoro.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.branoro.bean.AppBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.config.URL;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.database.CategoryDao;
import com.branoro.database.ModuleDao;
import com.branoro.model.CategoryInfo;
import com.branoro.model.ModuleInfo;
import com.branoro.widget.FlowLayout;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * 应用宝库
 */

@EActivity(R.layout.activity_app_store)
public class AppStoreActivity extends MdBaseActivity {

    @StringRes
    String appstore;

    @ViewById
    LinearLayout ll_app_store;
    @ViewById
    PullToRefreshScrollView pullToRefreshScrollView;
    @Bean
    AppBean appBean;

    @Bean
    ModuleDao moduleDao;

    @Bean
    CategoryDao categoryDao;

    @Bean
    ConnectApplicationBean applicationBean;
    /**
     * Tile side in pixels, where 0 means not yet worked out; it is set on the first tile to a
     * quarter of the display width, for example 1080 gives 270, and then reused.
     */
    private int width = 0;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(appstore);
        getCustomActionBar().showBottomLine(true);
        pullToRefreshScrollView.setPullToRefreshOverScrollEnabled(false);
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                appBean.loadApp();
            }
        });
        handleData();
    }

    /**
     * Set by progress events and cleared by change and fail events.
     */
    boolean isUpdating = false;

    public void onEventMainThread(MdEvent.RefreshModuleChangeEvent event) {
        isUpdating = false;
        handleData();
        // The change event ends the pull spinner here as well as in refreshView; the fail path
        // leaves that to refreshView after the reload.
        pullToRefreshScrollView.onRefreshComplete();
    }

    public void onEventMainThread(MdEvent.RefreshModuleFailEvent event) {
        isUpdating = false;
        handleData();
    }

    public void onEventMainThread(MdEvent.RefreshModuleProgressEvent event) {
        if (event.getModule() != null) {
            isUpdating = true;
            ModuleInfo m = event.getModule();
            // getView tags each tile with its module identifier, so this finds the tile in any
            // section; a module with no tile is ignored.
            final View convertView = pullToRefreshScrollView.getRefreshableView().findViewWithTag(m.getIdentifier());
            if (convertView != null) {
                ViewHolder holder = new ViewHolder(convertView);
                if (holder != null) {
                    // Types 1 and 5 show the bar with the event's progress, types 2 and 0 hide and
                    // reset it, and any other type leaves it as it was.
                    if (m.getModuleType() == 1 || m.getModuleType() == 5) {
                        if (holder.progress_bar != null) {
                            holder.progress_bar.setVisibility(View.VISIBLE);
                            holder.progress_bar.setProgress(event.getProgress());
                        }
                    } else if (m.getModuleType() == 2 || m.getModuleType() == 0) {
                        if (holder.progress_bar != null) {
                            holder.progress_bar.setVisibility(View.GONE);
                            holder.progress_bar.setProgress(0);
                        }
                    }
                }
            }
        }
    }

    @Background
    void handleData(){
        showLoading();
        HashMap<String, List<ModuleInfo>> data = new HashMap<>();
        try {
            List<ModuleInfo> lists= moduleDao.queryForAllShow();
            // Groups by getCategory: A in "x", B in "y" and C in "x" give {"x": [A, C], "y": [B]};
            // put stores the same list again when the category already has one.
            for(ModuleInfo moduleInfo:lists){
                List<ModuleInfo> temp = data.get(moduleInfo.getCategory());
                if(temp == null){
                    temp = new ArrayList<>();
                }
                temp.add(moduleInfo);
                data.put(moduleInfo.getCategory(), temp);
            }
            List<CategoryInfo> categoryInfos = categoryDao.queryAllBySort();
            refreshView(categoryInfos,data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        hideLoading();
    }

    @UiThread
    void refreshView(List<CategoryInfo> categoryInfos,HashMap<String, List<ModuleInfo>> data){
        try {
            pullToRefreshScrollView.onRefreshComplete();
            // Stored before views are built because getView reads the field, not this parameter.
            this.data = data;
            // Full rebuild, so any progress bar shown before is reset to hidden and zero.
            ll_app_store.removeAllViews();
            if (categoryInfos != null) {
                for (int i = 0; i < categoryInfos.size(); i++) {
                    View view = getView(categoryInfos, i);
                    if(view != null){
                        ll_app_store.addView(view);
                    }
                }
            }
        }catch (Exception e){
            FxLog.e(e.getMessage());
        }
    }

    /**
     * Category id mapped to the modules shown in it; refreshView replaces the whole map.
     */
    private HashMap<String, List<ModuleInfo>> data =new HashMap<>();


    public View getView(final List<CategoryInfo> categoryInfos, int position) {
        CategoryInfo categoryInfo = categoryInfos.get(position);
        // Looks up by category id against the getCategory keys; a category with no modules returns
        // null, which the caller skips, so empty categories are not shown.
        List<ModuleInfo> moduleInfos = data.get(categoryInfo.getId());
        View view = null ;
        if (moduleInfos != null && !moduleInfos.isEmpty()) {
            view = LayoutInflater.from(this).inflate(R.layout.view_app_store_category, null);
            TextView tv_cate_name = (TextView) view.findViewById(R.id.tv_cate_name);
            FlowLayout flowLayout = (FlowLayout) view.findViewById(R.id.fl_content);
            tv_cate_name.setText(categoryInfo.getName());
            for (ModuleInfo info : moduleInfos) {
                View itemView = LayoutInflater.from(this).inflate(R.layout.view_appstore_list_item, null);
                if (width == 0)
                     width = ScreenUtil.getDisplayWidth(context) / 4;
                // Square tile, width by width.
                itemView.setLayoutParams(new ViewGroup.MarginLayoutParams(width, width));
                ViewHolder holder = new ViewHolder(itemView);
                holder.name_tv.setText(info.getName());
                holder.name_tv.setVisibility(View.VISIBLE);
                holder.update_iv.setVisibility(info.isUpdatable() ? View.VISIBLE : View.GONE);
                holder.progress_bar.setVisibility(View.GONE);
                holder.progress_bar.setProgress(0);
                applicationBean.loadUrlImage(holder.icon_iv, URL.getDownloadUrl(info.getIcon()), com.branoro.style.R.drawable.appicon);
                // The tag is read both by the progress lookup and by itemClickListener.
                itemView.setTag(info.getIdentifier());
                flowLayout.addView(itemView);
                itemView.setOnClickListener(itemClickListener);
            }
        }
        return view;
    }

    /**
     * One listener shared by all tiles; a view with no tag is ignored.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String identifier = (String) v.getTag();
            if (identifier != null) {
                ModuleDetailActivity_.intent(AppStoreActivity.this).identifier(identifier).start();
            }
        }
    };

    /**
     * Looks up a tile's child views by id each time it is built, without caching; a field stays
     * null when convertView is null or has no view with that id.
     */
    public static class ViewHolder {
        public ImageView update_iv;
        public TextView num_tv;
        public ImageView icon_iv;
        public TextView name_tv;
        public ImageView del_iv;
        public ProgressBar progress_bar;
        public TextView count_tv;

        public ViewHolder(View convertView) {
            if (convertView != null) {
                update_iv = (ImageView) convertView.findViewById(R.id.update_iv);
                num_tv = (TextView) convertView.findViewById(R.id.num_tv);
                icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
                // The name view's id comes from the core R class, unlike the others.
                name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
                del_iv = (ImageView) convertView.findViewById(R.id.del_iv);
                progress_bar = (ProgressBar)convertView.findViewById(R.id.progress_bar);
                count_tv = (TextView)convertView.findViewById(R.id.count_tip);
            }
        }
    }
}
