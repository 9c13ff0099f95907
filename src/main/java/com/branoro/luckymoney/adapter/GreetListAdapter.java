/*
 * List adapter that shows each `GreetInfo` as a row with two texts, its type and its name. Rows
 * reuse a tagged holder so recycled views skip the view lookups.
 */
package com.branoro.luckymoney.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branoro.adapter.MdBaseAdapter;
import com.branoro.connect.R;
import com.branoro.luckymoney.model.GreetInfo;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class GreetListAdapter extends MdBaseAdapter<GreetInfo> {
	@SystemService
	LayoutInflater inflater;
	@RootContext
	Context context;
	
	@AfterInject
	void afterInject() {

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// The first use of a row inflates the layout and stores the holder in the tag; later uses
		// read the holder back from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.view_lm_greet_list_item, null);
			viewHolder.lm_greet_type = (TextView) convertView.findViewById(R.id.lm_greet_type);
			viewHolder.lm_greet_name = (TextView)convertView.findViewById(R.id.lm_greet_name);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		GreetInfo bean = getItem(position);
		// A null item leaves the recycled row's previous texts in place.
		if (bean != null) {
			viewHolder.lm_greet_type.setText(bean.getType());
			viewHolder.lm_greet_name.setText(bean.getName());
		}

		return convertView;
	}

	class ViewHolder {
		TextView lm_greet_type;
		TextView lm_greet_name;
	}

}
