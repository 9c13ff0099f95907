/*
 * Renders one row per CategoryInfo with its name, summary and a remotely loaded icon. It uses a
 * view holder so that recycled rows skip the view lookups. Items come from the MdBaseAdapter base
 * class through getItem.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.config.URL;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.model.CategoryInfo;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class CategoryAdapter extends MdBaseAdapter<CategoryInfo> {

	@RootContext
	Context context;
	@SystemService
	LayoutInflater inflater;
	@Bean
	ConnectApplicationBean applicationBean;
	/**
	 * Holds 20dp converted to pixels for the current display density; it is set once in
	 * afterInject.
	 */
	private int mRadius;

	@AfterInject
	void afterInject() {
		mRadius = ScreenUtil.dip2px(context, 20);
	}

	static class ViewHolder {
		TextView name_tv;
		TextView note_tv;
		ImageView icon_iv;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A holder is created only together with a freshly inflated row and is stored as that
		// row's tag. Recycled rows read it back, so every convertView passed in must have come
		// from this method.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.view_category_list_item,null);
			holder.name_tv = (TextView)convertView.findViewById(com.branoro.core.R.id.name_tv);
			holder.note_tv = (TextView)convertView.findViewById(R.id.note_tv);
			holder.icon_iv = (ImageView)convertView.findViewById(R.id.icon_iv);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		CategoryInfo item = getItem(position);
		// A null item leaves the row showing whatever a recycled view last displayed.
		if(item != null){
			holder.name_tv.setText(item.getName());
			holder.note_tv.setText(item.getSummary());
			applicationBean.loadUrlImage(holder.icon_iv, URL.getDownloadUrl(item.getIcon()), com.branoro.style.R.drawable.appicon);
		}

		return convertView;
	}

}
