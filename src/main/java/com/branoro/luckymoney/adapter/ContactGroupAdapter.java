/*
 * Grid adapter over JID strings that shows each contact's avatar and nickname. It adds a check
 * mark when the JID is in the `selects` list. Callers change the selection through the live list
 * returned by `getSelects`, and each later `getView` reads it again.
 */
package com.branoro.luckymoney.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.adapter.MdBaseAdapter;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class ContactGroupAdapter extends MdBaseAdapter<String> {
	@SystemService
	LayoutInflater inflater;
	@Bean
	RyXMPPBean xmppBean;
	@Bean
	ConnectApplicationBean applicationBean;

	/**
	 * Selected JIDs; `getSelects` hands out this same list object, so edits made by callers are
	 * what `getView` checks.
	 */
	private List<String> selects = new ArrayList<String>();

	public List<String> getSelects() {
		return selects;
	}

	@AfterInject
	void afterInject() {

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The holder is stored in the view's tag on first inflation so recycled cells skip the
		// `findViewById` lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated without a parent, so the root layout parameters from the item file are not
			// applied against the grid.
			convertView = inflater.inflate(R.layout.view_lm_choosecontacts_griditem,	null);
			holder.lm_contacts_griditem_img = (ImageView) convertView.findViewById(R.id.lm_contacts_griditem_img);
			holder.lm_contacts_griditem_select = (ImageView)convertView.findViewById(R.id.lm_contacts_griditem_select);
			holder.lm_contacts_griditem_name = (TextView)	convertView.findViewById(R.id.lm_contacts_griditem_name);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String bean = getItem(position);
		// A null item leaves a recycled cell showing whatever it displayed before.
		if (bean != null) {
			applicationBean.loadHeadImage(holder.lm_contacts_griditem_img, bean,	true);
			holder.lm_contacts_griditem_name.setText(xmppBean.provideJidProperty().getNickName(bean));
			// `contains` compares by `equals`, so any string equal to the item's JID marks it
			// selected.
			holder.lm_contacts_griditem_select.setVisibility(selects.contains(bean) ? View.VISIBLE: View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView lm_contacts_griditem_img;
		ImageView lm_contacts_griditem_select;
		TextView lm_contacts_griditem_name;
	}

}
