/*
 * Backs a sticky-header list of discussion members, with an optional checkbox on each row. getView
 * fills each row's avatar, nickname and department from the JID property store. It marks the
 * current user, and any JID in jids, as checked. The checkbox is not clickable, so its state comes
 * only from these rules. Headers and SectionIndexer lookups both use each member's sort letters,
 * with one section per item. afterInject must run first to supply the connection and property
 * objects that getView reads.
 */
package com.branoro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;
import com.branoro.tool.ConnectUtil;
import com.branoro.widget.sidebar.DiscussionMemberSortModel;
import com.branoro.widget.sidebar.SortModel;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

@EBean
public class DiscussionCallAdapter extends MdBaseAdapter<DiscussionMemberSortModel> implements
		StickyListHeadersAdapter,SectionIndexer {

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

	RyConnection connection;

	RyJidProperty property;
	
	private boolean isShowCheckBox;
	
	private List<String> jids;

	@AfterInject
	void afterInject() {
		connection = xmppBean.provideConnection();
		property = xmppBean.provideJidProperty();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Rows are recycled: a view is inflated and its holder stored as a tag only when
		// convertView is null.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_contact_chooser_list_item, null);
			holder = new ViewHolder();
			holder.name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
			holder.subtitle_tv = (TextView) convertView.findViewById(R.id.subtitle_tv);
			holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
			holder.checkbox = (CheckBox)convertView.findViewById(com.branoro.core.R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DiscussionMemberSortModel mc = getItem(position);
		if (mc != null) {
			// Both JIDs are reduced to bare addresses, so the comparisons below ignore any
			// resource part.
			String myJid = XMPPUtils.parseBareAddress(connection.getJid()); // 自己的JID
			String jid = XMPPUtils.parseBareAddress(mc.getJid());// 当前的JID
			applicationBean.loadHeadImage(holder.icon_iv, jid,true); // 加载头像
			holder.name_tv.setText(property.getNickName(jid)); // 加载名字
			holder.subtitle_tv.setText(ConnectUtil.getDepartment(property.getPosition(jid)));
			holder.checkbox.setVisibility(isShowCheckBox ? View.VISIBLE : View.GONE);
			holder.checkbox.setClickable(false);
			// The user's own row is always shown checked, and jids is never consulted for it.
			if(jid.equals(myJid)){
				holder.checkbox.setChecked(true);
			}
			
			if(jids != null && !jid.equals(myJid)){
				holder.checkbox.setChecked(jids.contains(jid));
			}
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Members whose letters share a first character share a header, and the id is that
		// character's code. For example, letters starting with "B" give 66.
		return getItem(position).getSortModel().getLetters().charAt(0);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder = null;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.view_group_member_list_item_header, parent, false);
			holder.index = (TextView) convertView.findViewById(R.id.index);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		DiscussionMemberSortModel model = getItem(position);
		SortModel mc = model.getSortModel();
		// A member with no sort model is labelled "#".
		if (mc != null) {
			holder.index.setText(mc.getLetters());
		} else {
			holder.index.setText("#");
		}
		return convertView;
	}

	@Override
	public Object[] getSections() {
		return getSectionLetters();
	}

	private String[] getSectionLetters() {
		// Gives one entry per item, not per distinct letter, so items with letters A, A, B give
		// sections A, A, B.
		String[] mLetters = new String[getDatas().size()];
		for (int i = 0; i < getDatas().size(); i++) {
			mLetters[i] = getItem(i).getSortModel().getLetters();
		}
		return mLetters;
	}

	@Override
	public int getPositionForSection(int section) {
		String[] sectionLetters = getSectionLetters();
		// Returns -1 when getCount and the data list disagree, or when the section is past the
		// end.
		if (getCount() != sectionLetters.length)
			return -1;
		if (section >= sectionLetters.length)
			return -1;
		// Finds the first item with that section's letters. For example, with A, A, B, section 1
		// maps back to position 0.
		for (int i = 0; i < getCount(); i++) {
			DiscussionMemberSortModel model = getItem(i);
			if (model.getSortModel().getLetters()
					.equals(sectionLetters[section]))
				return i;
		}
		return -1;
	}
	
	public int getPositionForSection(String selectLetter) {
		// Letter lookup: "#" goes to the top, and a letter that no member has gives -1.
		if ("#".equals(selectLetter))
			return 0;
		for (int i = 0; i < getCount(); i++) {
			DiscussionMemberSortModel model = getItem(i);
			if (model.getSortModel().getLetters().equals(selectLetter))
				return i;
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Section numbers match item indexes, as produced by getSectionLetters.
		return position;
	}

	static class ViewHolder {
		TextView name_tv;
		TextView subtitle_tv;
		ImageView icon_iv;
		CheckBox checkbox;
	}

	static class HeaderViewHolder {
		TextView index;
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

	/**
	 * Stores the caller's list itself; getView reads it on every bind to decide which other
	 * members are checked.
	 */
	public void setJids(List<String> jids) {
		this.jids = jids;
	}

}
