/*
 * Lists roster members with an avatar, a nickname, a department and an optional checkbox, under
 * sticky headers keyed by each member's sort letters. Every row looks up its data by the `jid`
 * returned from `XMPPUtils.parseBareAddress`, through `property` and `applicationBean`, and
 * `afterInject` must have set `property` first. Section indexing treats each item as its own
 * section: the section letters are read from the items in list order, and a letter maps back to
 * the first item that carries it.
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
import com.branoro.model.RosterMemberSortModel;
import com.branoro.tool.AppUtils;
import com.branoro.widget.sidebar.SortModel;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyVCardManager;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * 组成员管理基础适配器
 */
@EBean
public class RosterMemberAdapter extends
		MdBaseAdapter<RosterMemberSortModel> implements  StickyListHeadersAdapter, SectionIndexer{

	@App
	ConnectApplication application;
	@Bean
	ConnectApplicationBean applicationBean;
	@Bean
	RyXMPPBean xmppBean;
	@SystemService
	LayoutInflater inflater;

	RyVCardManager vCardManager;
	RyJidProperty property;
	
	@RootContext
	Context context;
	/**
	 * Read by `getView`, so a change shows on rows once they are drawn again.
	 */
	private boolean isShowCheckBox;
	/**
	 * Only stored and returned here; `getView` does not read it.
	 */
	private List<String> jids;
	
	/**
	 * Runs after injection and sets `property`, which `getView` needs for nickname and group
	 * lookups.
	 */
	@AfterInject
	void afterInject() {
		vCardManager = xmppBean.provideVCardManager();
		property = xmppBean.provideJidProperty();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.view_contact_chooser_list_item, null);
			holder = new ViewHolder();
			holder.name_tv = (TextView) convertView
					.findViewById(com.branoro.core.R.id.name_tv);
			holder.subtitle_tv = (TextView) convertView
					.findViewById(R.id.subtitle_tv);
			holder.icon_iv = (ImageView) convertView
					.findViewById(R.id.icon_iv);
			holder.checkbox = (CheckBox) convertView
					.findViewById(com.branoro.core.R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RosterMemberSortModel data = this.getItem(position);
		if (data != null) {
			String jid = XMPPUtils.parseBareAddress(data.getJid());
			// The same `jid` keys the avatar, the nickname and the group, so all three describe
			// the same member.
			applicationBean.loadHeadImage(holder.icon_iv,jid,true);
			holder.name_tv.setText(property.getNickName(jid));
			// The department text comes from `AppUtils.getDepartment` applied to the member's
			// group.
			holder.subtitle_tv.setText(AppUtils.getDepartment(property.getGroup(jid)));
			holder.checkbox.setVisibility(isShowCheckBox ? View.VISIBLE
					: View.GONE);
		}
		return convertView;
	}

	/**
	 * Section index and position are the same because `getSectionLetters` builds one entry per
	 * item.
	 */
	@Override
	public int getSectionForPosition(int position) {
		// There is one section per item, so the section index equals the position.
		return position;
	}

	@Override
	public int getPositionForSection(int section) {
		// The letter array has one entry per item, so in normal use the count check passes. The
		// loop returns the first item with the same letters: for letters [A, A, B], section 1 is
		// "A" and gives 0.
		final String[] letters = getSectionLetters();
		if (getCount() != letters.length) {
			return -1;
		}
		if (section >= 0 && section < letters.length) {
			for (int i = 0; i < getCount(); i++) {
				RosterMemberSortModel entity = getItem(i);
				if (entity.getSortModel()
						.getLetters().equals(letters[section])) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * "#" always maps to the top (0); any other letter maps to the first item carrying it, or to
	 * −1 if none does.
	 */
	public int getPositionForSection(String selectLetter) {
		if (!"#".equals(selectLetter)) {
			for (int i = 0; i < getCount(); i++) {
				RosterMemberSortModel entity = getItem(i);
				if (entity.getSortModel().getLetters().equals(selectLetter)) {
					return i;
				}
			}
		} else {
			//返回选中头部位置
			return 0;
		}

		return -1;
	}
	
	/**
	 * Duplicate letters are kept, one per item, so index i always matches item i.
	 */
	private String[] getSectionLetters() {
		String[] letters = new String[ getDatas().size() ];
		for ( int i = 0; i < getDatas().size(); i++ ) {
			letters[i] = getItem(i).getSortModel().getLetters();
		}
		return letters;
	}

	@Override
	public Object[] getSections() {
		return getSectionLetters();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		final HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.view_group_member_list_item_header, parent, false);
			holder.index = (TextView) convertView.findViewById(R.id.index);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// When an item has no sort model, the header shows "#".
		RosterMemberSortModel data = getItem(position);
		SortModel model = data.getSortModel();
		if (model != null) {
			holder.index.setText(model.getLetters());
		} else {
			holder.index.setText("#");
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// return the first character of the sort letters as ID because this is
		// what headers are based upon
		String name = getItem(position).getSortModel()
				.getLetters();
		// The header ID is the char value of the first letter, for example 66 for "B", so adjacent
		// items that share a first letter share one header.
		return name.charAt(0);
	}
	
	public boolean isShowCheckBox() {
		return isShowCheckBox;
	}

	public void setShowCheckBox(boolean pIsShowCheckBox) {
		isShowCheckBox = pIsShowCheckBox;
	}
	
	public List<String> getJids() {
		return jids;
	}

	public void setJids(List<String> pJids) {
		jids = pJids;
	}

	/**
	 * Caches a row's child views so that recycled rows skip `findViewById`.
	 */
	static class ViewHolder {
		CheckBox checkbox;
		TextView name_tv;
		TextView subtitle_tv;
		ImageView icon_iv;
	}
	
	static class HeaderViewHolder {
		TextView index;
	}
	
}
