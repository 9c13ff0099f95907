/*
 * Shows a group chat's members, each tagged with a letter from its SortModel, with one sticky
 * header per distinct first character and a section indexer for a letter side bar. Each row shows
 * the member's head image, nickname and position from the jid property store, an optional checkbox
 * and a badge for admin or owner. Letter-to-position lookups scan the data in order and return the
 * first match. The "#" letter gets special handling: its header shows the owner and admin labels,
 * and it always maps to position 0.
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
import com.branoro.widget.sidebar.GroupMemberSortModel;
import com.branoro.widget.sidebar.SortModel;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.res.StringRes;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

@EBean
public class GroupMemberAdapter extends MdBaseAdapter<GroupMemberSortModel> implements StickyListHeadersAdapter,
		SectionIndexer{
	@App
	ConnectApplication application;
	@RootContext
	Context context;
	@Bean
	ConnectApplicationBean applicationBean;
	@SystemService
	LayoutInflater inflater;
	RyConnection connection;
	RyJidProperty property;
	@Bean
	RyXMPPBean xmppBean;
	@StringRes
	String member_type_owner;
	@StringRes
	String member_type_admin;

	private List<String> jids;
	private boolean isShowCheckBox;

	/**
	 * Must run before rows are bound, because getView reads property to get names and positions.
	 */
	@AfterInject
	void afterInject() {
		connection = xmppBean.provideConnection();
		property = xmppBean.provideJidProperty();
	}
	/**
	 * Recycles convertView through its tag holder. If the item or its member is null, the view is
	 * returned without being rebound.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_contact_chooser_list_item, null);
			holder = new ViewHolder();
			holder.name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
			holder.subtitle_tv = (TextView) convertView.findViewById(R.id.subtitle_tv);
			holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
			holder.checkbox = (CheckBox) convertView.findViewById(com.branoro.core.R.id.checkbox);
			holder.note_tv = (ImageView) convertView.findViewById(R.id.note_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final GroupMemberSortModel account = getItem(position);
		if(account != null ) {
			RyGroupChat.Member member = account.getMember();
			if(member != null) {
				String jid = XMPPUtils.parseBareAddress(member.getJid());
				applicationBean.loadHeadImage(holder.icon_iv, jid, true);
				String name = property.getNickName(jid);
				holder.name_tv.setText(name);
				String position_str = property.getPosition(jid);
				holder.subtitle_tv.setText(position_str);
				// Only visibility is set here; the checkbox's checked state is not touched.
				holder.checkbox.setVisibility(isShowCheckBox?View.VISIBLE:View.GONE);
				RyGroupChat.MemberType type = member.getType();
				// Admin and owner each get their own badge, and the badge is hidden for anything
				// else so a recycled row does not keep an old one.
				if(type != null && type == RyGroupChat.MemberType.admin) {
					holder.note_tv.setImageResource(R.drawable.ic_group_admin);
					holder.note_tv.setVisibility(View.VISIBLE);
				}else if(type != null && type == RyGroupChat.MemberType.owner) {
					holder.note_tv.setImageResource(R.drawable.ic_group_owner);
					holder.note_tv.setVisibility(View.VISIBLE);
				}else {
					holder.note_tv.setVisibility(View.GONE);
				}
			}
		}
		return convertView;
	}

    /**
     * Sections are one per item, as built by getSectionLetters, so the section index equals the
     * item position.
     */
    @Override
    public int getSectionForPosition(int position) {
        return position;
    }

    /**
     * The section index selects an item's letter, and the first item with that letter is returned.
     * With letters ["#","A","A","B"], section 2 gives "A" and returns 1, while "#" returns 0.
     */
    @Override
    public int getPositionForSection(int selectLetter) {
        String letter = getSectionLetters()[selectLetter];
        if(!"#".equals(letter)){
        	for (int i = 0; i < getDatas().size(); i++) {
        		SortModel sortModel = getDatas().get(i).getSortModel();
        		String sortStr = sortModel.getLetters();
        		if (sortStr.equals(letter)) {
        			return i;
        		}
        	}
        	return -1;
        }else{
        	return 0;
        }
    }
    /**
     * Used for a letter chosen from outside the data. With letters ["#","A","B"], "B" returns 2,
     * "C" returns -1, and "#" returns 0 without searching.
     */
    public int getPositionForSection(String selectLetter) {
    	if(!"#".equals(selectLetter)){
    		for (int i = 0; i < getDatas().size(); i++) {
    			SortModel sortModel = getDatas().get(i).getSortModel();
    			String sortStr = sortModel.getLetters();
    			if (sortStr.equals(selectLetter)) {
    				return i;
    			}
    		}
    		return -1;
    	}else{
    		return 0;
    	}
    }

	/**
	 * 提取英文的首字母，放在ListView分组的位置
	 */
	private String[] getSectionLetters() {
		// One entry per item in list order, duplicates kept.
		String[] letters = new String[getDatas().size()];
		for (int i = 0; i < getDatas().size(); i++) {
			letters[i] = getItem(i).getSortModel().getLetters();
		}
		return letters;
	}

	@Override
	public Object[] getSections() {
		return getSectionLetters();
	}

	/**
	 * The "#" section is labelled with the owner and admin strings joined by "、"; every other
	 * section shows its letter.
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.view_group_member_list_item_header, parent, false);
			holder.index = (TextView) convertView.findViewById(R.id.index);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		GroupMemberSortModel member = getItem(position);
		SortModel sortModel = member.getSortModel();
		if(sortModel.getLetters().equals("#")){
			holder.index.setText(member_type_owner+"、"+member_type_admin);
		}else{
			holder.index.setText(sortModel.getLetters());
		}
		return convertView;
	}
	/**
	 * The id is the char code of the letter's first character: "A" gives 65 and "#" gives 35.
	 * Adjacent rows with the same first character share one header.
	 */
	@Override
	public long getHeaderId(int position) {
		//默认以拼音首字开头分组
		return getItem (position).getSortModel().getLetters().charAt(0);
	}
	static class ViewHolder {
		ImageView icon_iv;
		TextView name_tv;
		TextView subtitle_tv;
		CheckBox checkbox;
		ImageView note_tv;
	}
	static class HeaderViewHolder {
		TextView index;
	}
	public boolean isShowCheckBox() {
		return isShowCheckBox;
	}
	/**
	 * Read on every getView, so rows show the new setting only when they are next bound.
	 */
	public void setShowCheckBox(boolean isShowCheckBox) {
		this.isShowCheckBox = isShowCheckBox;
	}
	public List<String> getJids() {
		return jids;
	}
	/**
	 * Stored as given; nothing in this adapter reads it except getJids.
	 */
	public void setJids(List<String> jids) {
		this.jids = jids;
	}
}
