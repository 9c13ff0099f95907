/*
 * Lists app-store categories, with one row per category that shows its name and a wrapping flow of
 * module tiles; tapping a tile opens the module detail screen for that module. setData supplies
 * the row order and a map from category id to that category's modules, and getView looks up each
 * row's modules in the map and rebuilds all of its tiles on every bind. afterInject starts both
 * collections empty, so getCount returns 0 until setData is called. Each tile carries its module
 * identifier as the view tag, and onClick reads the tag back.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branoro.activity.ModuleDetailActivity_;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.config.URL;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.model.CategoryInfo;
import com.branoro.model.ModuleInfo;
import com.branoro.widget.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class AppStoreAdapter extends BaseAdapter implements View.OnClickListener {
	
	@RootContext
	Context context;
	@Bean
	ConnectApplicationBean applicationBean;

	/**
	 * Fixes the row order; getItem and getView index into it by position.
	 */
	private List<CategoryInfo> categoryInfos;
	/**
	 * Keyed by category id, and getView iterates the value for each row directly, so every
	 * category in categoryInfos needs an entry here.
	 */
	private Map<String, List<ModuleInfo>> data;

	/**
	 * Tile side length in pixels, computed from the display width when the first tile is built and
	 * then reused; 0 means not yet computed.
	 */
	private int width = 0;

	@AfterInject
	void afterInject() {
		// Replaces any earlier data with empty collections, so running this again (as rebind does)
		// also clears what setData stored.
		data = new HashMap<String, List<ModuleInfo>>();
		categoryInfos = new ArrayList<CategoryInfo>();
	}

	@Override
	public int getCount() {
		return categoryInfos == null ? 0 : categoryInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return categoryInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CategoryInfo categoryInfo = categoryInfos.get(position);
		List<ModuleInfo> moduleInfos = data.get(categoryInfo.getId());
		// Rows keep no holder, so the child views below are looked up again on each bind, even
		// when the row is recycled.
		View v = convertView;
		if(v == null){
			v = LayoutInflater.from(context).inflate(R.layout.view_app_store_category,null);
		}

		TextView tv_cate_name = (TextView)v.findViewById(R.id.tv_cate_name);
		FlowLayout flowLayout = (FlowLayout)v.findViewById(R.id.fl_content);
		
		tv_cate_name.setText(categoryInfo.getName());
		
		// A recycled row still holds the tiles of its previous category, so they are removed
		// before the new ones are added.
		flowLayout.removeAllViews();
		
		for(ModuleInfo info : moduleInfos){
			View v_child = LayoutInflater.from(context).inflate(R.layout.view_appstore_list_item, null);
			
            // Example: a display width of 1080 gives width 270, so each tile is a 270 by 270
            // square and four fit across the screen.
            if (width == 0) {
                width = ScreenUtil.getDisplayWidth(context) / 4;
            }
            v_child.setLayoutParams(new ViewGroup.MarginLayoutParams(width, width));
            ViewHolder holder = new ViewHolder(v_child);
            holder.name_tv.setText(info.getName());
            holder.name_tv.setVisibility(View.VISIBLE);
            holder.update_iv.setVisibility(info.isUpdatable() ? View.VISIBLE : View.GONE);
            holder.progress_bar.setVisibility(View.GONE);
            holder.progress_bar.setProgress(0);

            // The icon comes from the module's download URL with appicon as the placeholder; the
            // last argument is 20dp converted to pixels for this display.
            applicationBean.loadUrlImage(holder.icon_iv,URL.getDownloadUrl(info.getIcon()), com.branoro.style.R.drawable.appicon, ScreenUtil.dip2px(context, 20));
            
            // onClick reads this tag to know which module was tapped.
            v_child.setTag(info.getIdentifier());
            flowLayout.addView(v_child);
            
            // One listener, the adapter itself, serves every tile, and it tells tiles apart only
            // by their tag.
            v_child.setOnClickListener(this);
		}
		return v;
	}
	
    /**
     * Holds the child views of one tile layout; a null view leaves every field null.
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
            if (null != convertView) {
                this.update_iv = (ImageView) convertView.findViewById(R.id.update_iv);
                this.num_tv = (TextView) convertView.findViewById(R.id.num_tv);
                this.icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
                this.name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
                this.del_iv = (ImageView) convertView.findViewById(R.id.del_iv);
                this.progress_bar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                this.count_tv = (TextView)convertView.findViewById(R.id.count_tip);
            }
        }
    }
	/**
	 * Stores both collections by reference without copying; notifyDataSetChanged is not called
	 * here.
	 */
	public void setData(HashMap<String, List<ModuleInfo>> data,List<CategoryInfo> categoryInfos) {
		this.data = data;
		this.categoryInfos = categoryInfos;
	}

	@Override
	public void onClick(View v) {
		
		String identifier = (String)v.getTag();
		
		// A tile whose module has no identifier opens nothing.
		if(identifier == null) return;
		
		// Opens the detail activity and passes the tapped module's identifier to it.
		ModuleDetailActivity_.intent(context).identifier(identifier).start();
		
	}

}
