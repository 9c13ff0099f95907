/*
 * Shows search records as selectable contact rows with nickname, department and avatar. Callers
 * set two pieces of state: whether checkboxes are visible, and a list of chosen JIDs. getView
 * reads both on every bind, so changes appear when rows are next drawn. property is set in
 * afterInject and must exist before the first getView.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;
import com.branoro.tool.ConnectUtil;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyDictionary;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class ContactSearchChooseAdapter extends
		MdBaseAdapter<RyDictionary.Record> {
	@SystemService
	LayoutInflater inflater;
	@RootContext
	Context context;
	@App
	ConnectApplication application;
	@Bean
	ConnectApplicationBean applicationBean;
	@Bean
	RyXMPPBean xmppBean;
	RyJidProperty property;
	private boolean isShowCheckBox;
	/**
	 * Holds bare JID strings, compared with the row's bare JID through contains.
	 */
	private List<String> jids;

	@AfterInject
	void afterInject() {
		property = xmppBean.provideJidProperty();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.view_contact_chooser_list_item, null);
			holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
			// The name and checkbox ids come from the core R class, and the icon and subtitle ids
			// come from the connect R class.
			holder.name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
			holder.subtitle_tv = (TextView) convertView
					.findViewById(R.id.subtitle_tv);
			holder.checkbox = (CheckBox) convertView.findViewById(com.branoro.core.R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RyDictionary.Record item = getItem(position);
		if (item != null) {
			String jid = XMPPUtils
					.parseBareAddress(item.getKeyword());
			holder.name_tv.setText(property.getNickName(jid));
			// The department text is set even when it is empty. No placeholder is used in this
			// list.
			holder.subtitle_tv.setText(ConnectUtil.getDepartment(property.getGroup(jid)));
			applicationBean.loadHeadImage(holder.icon_iv, jid, true);
			holder.checkbox.setVisibility(isShowCheckBox ? View.VISIBLE
					: View.GONE);
			// With jids null, the checked state is not touched, so a recycled row keeps its
			// earlier value.
			if (jids != null) {
				holder.checkbox.setChecked(jids.contains(jid));
			}
		}
		return convertView;
	}

	public boolean isShowCheckBox() {
		return isShowCheckBox;
	}

	public void setShowCheckBox(boolean isShowCheckBox) {
		this.isShowCheckBox = isShowCheckBox;
	}

	public List<String> getJids() {
		return jids;
	}

	public void setJids(List<String> jids) {
		this.jids = jids;
	}

	static class ViewHolder {
		TextView name_tv;
		TextView subtitle_tv;
		ImageView icon_iv;
		CheckBox checkbox;
	}

}
