/*
 * Lists group members in letter sections with sticky headers and a section index. Each row shows
 * the avatar, nickname and position looked up by bare JID, an optional checkbox and an owner or
 * admin badge. The connection and the JID property source are taken from xmppBean in afterInject,
 * so getView needs that step to have run. The letters "#" mark a section whose header reads the
 * owner and admin labels. The section methods find the first item with matching letters, so items
 * with the same letters are expected to sit next to each other in the data.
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

/**
 * 群成员列表，按首字母分组显示
 */
@EBean
public class GroupCallAdapter extends MdBaseAdapter<GroupMemberSortModel> implements StickyListHeadersAdapter, SectionIndexer {
	@Bean
	RyXMPPBean xmppBean;
	@SystemService
	LayoutInflater inflater;
	@Bean
	ConnectApplicationBean applicationBean;
	@StringRes
	String member_type_owner;
	@StringRes
	String member_type_admin;
	@App
	ConnectApplication application;
	@RootContext
	Context context;
	/**
	 * Set in afterInject; used only to get the user's own JID for the checked state.
	 */
	RyConnection connection;
	RyJidProperty property;
	/**
	 * 是否显示多选框
	 */
	private boolean isShowCheckBox;
	
	/**
	 * Bare JIDs to show as checked; while null, the only row forced to checked is the user's own.
	 */
	private List<String> jids;
	@AfterInject
	void afterInject(){
		connection = xmppBean.provideConnection();
		property = xmppBean.provideJidProperty();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		
		if (convertView == null) {
			// Inflated without a parent, so the layout_ attributes on the root of the XML layout
			// are not applied.
			convertView = inflater.inflate(R.layout.view_contact_chooser_list_item, null);
			holder = new ViewHolder();
			holder.name_tv 		= (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
			holder.subtitle_tv 		= (TextView) convertView.findViewById(R.id.subtitle_tv);
			holder.icon_iv			= (ImageView) convertView.findViewById(R.id.icon_iv);
			holder.checkbox 	= (CheckBox) convertView.findViewById(com.branoro.core.R.id.checkbox);
			holder.note_tv 	= (ImageView) convertView.findViewById(R.id.note_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GroupMemberSortModel item = getItem(position);
		if(item != null){
			RyGroupChat.Member member = item.getMember();
			if(member != null){
				// Both addresses are reduced to bare form so that the comparison below ignores any
				// resource part.
				String my =XMPPUtils.parseBareAddress(connection.getJid());
				String jid =XMPPUtils.parseBareAddress(member.getJid());
				applicationBean.loadHeadImage(holder.icon_iv, jid, true);
				
				holder.name_tv.setText(property.getNickName(jid));
				holder.subtitle_tv.setText(property.getPosition(jid));
				holder.checkbox.setVisibility(isShowCheckBox ? View.VISIBLE: View.GONE);
				// The checkbox only shows state; it does not take taps itself.
				holder.checkbox.setClickable(false);
				if(jid.equals(my)){
					holder.checkbox.setChecked(true);
				}
				// When jids is set this overrides the line above, so the user's own row is checked
				// only if jids contains it.
				if(jids !=null){
					holder.checkbox.setChecked(jids.contains(jid));
				}
				RyGroupChat.MemberType memberType = member.getType();
				// Admins get the admin badge and owners the owner badge; any other type, or none,
				// hides the badge so a recycled row does not keep an old one.
				if(memberType != null && memberType == RyGroupChat.MemberType.admin){
					holder.note_tv.setImageResource(R.drawable.ic_group_admin);
					holder.note_tv.setVisibility(View.VISIBLE);
				}else if(memberType != null && memberType == RyGroupChat.MemberType.owner){
					holder.note_tv.setImageResource(R.drawable.ic_group_owner);
					holder.note_tv.setVisibility(View.VISIBLE);
				} else{
					holder.note_tv.setVisibility(View.GONE);
				}
			}
		}
		
			return convertView;
		}

	@Override
	public int getSectionForPosition(int position) {
		// The section is the index in getSections of the first item with the same sort letters.
		return getPositionForSection(getDatas().get(position).getSortModel().getLetters());
	}

	/**
	 * Treats sectionIndex as an item position, because getSections has one entry per item, and
	 * returns the first position with the same letters. Example: letters [#, #, A, A, B] with
	 * sectionIndex 3 gives "A" and returns 2. "#" always maps to 0, the top of the list.
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		if(!"#".equals(getItem(sectionIndex).getSortModel().getLetters())){
			for (int i = 0; i < getDatas().size(); i++) {
				SortModel sortModel = getDatas().get(i).getSortModel();
				if (sortModel.getLetters().equals(getItem(sectionIndex).getSortModel().getLetters())) {
					return i;
				}
			}
			return -1;
		}
		return 0;
	}
	
	/**
	 * Same search by letters; returns -1 when no item has them, for example "C" in [#, A, B].
	 */
	public int getPositionForSection(String letters) {
		if(!"#".equals(letters)){
			for (int i = 0; i < getDatas().size(); i++) {
				SortModel sortModel = getDatas().get(i).getSortModel();
				if (sortModel.getLetters().equals(letters)) {
					return i;
				}
			}
			return -1;
		}
		return 0;
	}
	
	@Override
	public Object[] getSections() {
		return getSectionLetters();
	}

	/**
	 * One entry per item, not per distinct letter: [A, A, B] gives three entries, so a section
	 * index equals an item position.
	 */
	private String[] getSectionLetters() {  
        String[] letters = new String[getDatas().size()];  
        for (int i = 0; i < getDatas().size(); i++) {  
            letters[i] = getItem(i).getSortModel().getLetters();  
        }
        return letters;  
    }  
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder headerHolder;
		
		if (convertView == null) {
			headerHolder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.view_group_member_list_item_header, parent, false);
			headerHolder.index = (TextView) convertView.findViewById(R.id.index);
			convertView.setTag(headerHolder);
		} else {
			headerHolder = (HeaderViewHolder) convertView.getTag();
		}
		
		GroupMemberSortModel m = getItem(position);
		SortModel sortModel = m.getSortModel();
		// The "#" section header joins the owner and admin labels with "、".
		if(sortModel.getLetters().equals("#")){
			headerHolder.index.setText(member_type_owner+"、"+member_type_admin);
		}else{
			headerHolder.index.setText(sortModel.getLetters());
		}
		return convertView;
	}

	/**
	 * Only the first character counts, so "A" gives header id 65, and letters "AB" share that
	 * header with "A".
	 */
	@Override
	public long getHeaderId(int position) {
		// Items sharing a first character share one sticky header. getSectionForPosition instead
		// gives an index into getSections.
		return getItem(position).getSortModel().getLetters().charAt(0);
	}
	
	static class ViewHolder {
		TextView name_tv;
		TextView subtitle_tv;
		ImageView icon_iv;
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
	 * Applies to rows as they are next bound.
	 */
	public void setShowCheckBox(boolean isShowCheckBox) {
		this.isShowCheckBox = isShowCheckBox;
	}

	public List<String> getJids() {
		return jids;
	}

	/**
	 * The list is kept by reference, so later changes to it show up when rows are next bound.
	 */
	public void setJids(List<String> jids) {
		this.jids = jids;
	}
	
}
