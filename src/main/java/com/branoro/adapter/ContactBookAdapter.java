/*
 * Shows a contact list with sticky letter headers and section lookup for fast scrolling. Each row
 * shows the contact name, a coloured badge with the name's first character, the number and a
 * checkbox that can be hidden. Headers and sections are keyed on the first character of each
 * contact's sort letters. getPositionForSection returns the first row with a matching letter, so a
 * jump lands at the start of a group only if rows are ordered by those letters. setShowCheckBox
 * switches the checkboxes on or off, and setJids supplies the selected contacts, which show as
 * checked.
 */
package com.branoro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;
import com.branoro.widget.sidebar.ContactSortModel;
import com.branoro.widget.sidebar.SortModel;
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
public class ContactBookAdapter extends MdBaseAdapter<ContactSortModel> implements StickyListHeadersAdapter, SectionIndexer {

	@RootContext
	Context context;
	@SystemService
	LayoutInflater inflater;
	@App
	ConnectApplication application;
	@Bean
	RyXMPPBean xmppBean;
	RyConnection connection;
	@Bean
	ConnectApplicationBean applicationBean;
	RyJidProperty property;

	@AfterInject
	void afterInject() {
		// The connection and JID property are fetched once here; rebind fetches them again for a
		// new context.
		connection = xmppBean.provideConnection();
		property = xmppBean.provideJidProperty();
	}

	static class ViewHolder {
		TextView tvName;
		TextView tvFirstName;// 名字的第一个字母
		TextView tvNumber;
		CheckBox checkBox;
	}

	/**
	 * Read in getView, so a change applies to each row the next time it is bound.
	 */
	private boolean isShowCheckBox;
	/**
	 * Holds the selected contacts. Checking uses contains, so a match depends on
	 * ContactSortModel's equals. While this is null, recycled checkboxes keep their earlier
	 * checked state.
	 */
	private List<ContactSortModel> jids;
	private String lastName = "";
	private int lastRanInt;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_contact, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.name);
			holder.tvNumber = (TextView) convertView.findViewById(R.id.number);
			holder.tvFirstName = (TextView) convertView.findViewById(R.id.first_name);
			holder.checkBox = (CheckBox) convertView.findViewById(com.branoro.core.R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ContactSortModel model = getItem(position);
		if (model != null) {
			String name = model.getSortModel().getName();
			// The name must be non-empty, or substring(0, 1) throws.
			String firstName = name.substring(0, 1);
			holder.tvName.setText(name);
			holder.tvFirstName.setText(firstName);
			holder.tvNumber.setText(model.getNumber());

			// The badge background in item_contact must be a GradientDrawable for this cast to
			// succeed.
			GradientDrawable mGrad = (GradientDrawable) holder.tvFirstName.getBackground();
			int num = model.getSortModel().getNum();
			// Example: num 400 gives cNum = 400 * 255 / 2000 = 51, which is argb(250, 255, 204,
			// 153). The multiply runs before the integer divide, so small nums are not rounded to
			// 0 first.
			int cNum = num * 255 / 2000;
			mGrad.setColor(Color.argb(250, cNum * 5, cNum * 4, cNum * 3));
			lastName = name;
			holder.checkBox.setVisibility(isShowCheckBox ? View.VISIBLE : View.GONE);
			if (jids != null)
				holder.checkBox.setChecked(jids.contains(model));
		}
		return convertView;
	}

	private void setMgradColor(GradientDrawable mGrad, int ranInt) {
		switch (ranInt) {
		case 0:
			mGrad.setColor(context.getResources().getColor(com.branoro.core.R.color.red));
			break;

		case 1:
			mGrad.setColor(context.getResources().getColor(com.branoro.core.R.color.green));
			break;

		case 2:
			mGrad.setColor(context.getResources().getColor(com.branoro.core.R.color.gray));
			break;

		case 3:
			mGrad.setColor(context.getResources().getColor(R.color.lm_yellow_ffbb));
			break;

		case 4:
			mGrad.setColor(context.getResources().getColor(com.branoro.style.R.color.blue));
			break;

		case 5:
			mGrad.setColor(context.getResources().getColor(com.branoro.core.R.color.black));
			break;

		case 6:
			mGrad.setColor(context.getResources().getColor(com.branoro.core.R.color.orange));
			break;

		case 7:
			mGrad.setColor(context.getResources().getColor(com.branoro.core.R.color.darkpurple));
			break;

		case 8:
			mGrad.setColor(context.getResources().getColor(com.branoro.core.R.color.darkred));
			break;

		case 9:
			mGrad.setColor(context.getResources().getColor(com.branoro.core.R.color.darkgreen));
			break;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the character code of the first sort letter, for example 66 for 'B';
		// getPositionForSection(int) accepts the same kind of value.
		return getDatas().get(position).getSortModel().getLetters().charAt(0);
	}

	@Override
	public int getPositionForSection(int selectLetter) {

		// '#' maps to position 0. Any other letter is searched from the top for the first row
		// whose first character matches, and the result is -1 if none does.
		if (selectLetter != '#') {
			for (int i = 0; i < getDatas().size(); i++) {
				SortModel sortModel = getDatas().get(i).getSortModel();
				if (sortModel.getLetters().charAt(0) == selectLetter) {
					return i;
				}
			}
		} else {
			return 0;
		}
		return -1;
	}

	/**
	 * Unlike the int overload, this compares the whole letters string rather than only its first
	 * character.
	 */
	public int getPositionForSection(String selectLetter) {

		if (!"#".equals(selectLetter)) {
			for (int i = 0; i < getDatas().size(); i++) {
				SortModel sortModel = getDatas().get(i).getSortModel();
				if (sortModel.getLetters().equals(selectLetter)) {
					return i;
				}
			}
		} else {
			return 0;
		}
		return -1;
	}

	private String[] getSectionLetters() {
		// Holds one entry per row, not per distinct letter, so the same letter can repeat and the
		// length equals the item count.
		String[] letters = (new String[getDatas().size()]);
		for (int i = 0; i < getDatas().size(); i++) {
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
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			// Passing parent with false gives the header layout params from the list without
			// attaching it.
			convertView = inflater.inflate(R.layout.view_group_member_list_item_header, parent, false);
			holder.index = (TextView) convertView.findViewById(R.id.index);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		ContactSortModel model = getItem(position);
		SortModel sortModel = model.getSortModel();
		holder.index.setText(sortModel.getLetters());
		return convertView;
	}

	static class HeaderViewHolder {
		TextView index;
	}

	/**
	 * For example, 'A' gives 65, the same value getSectionForPosition returns, so rows that share
	 * a first letter share one header.
	 */
	@Override
	public long getHeaderId(int position) {
		// the first character of the contact's sort letters identifies its header
		return getItem(position).getSortModel().getLetters().charAt(0);
	}

	public boolean isShowCheckBox() {
		return isShowCheckBox;
	}

	public void setShowCheckBox(boolean isShowCheckBox) {
		this.isShowCheckBox = isShowCheckBox;
	}

	public List<ContactSortModel> getJids() {
		return jids;
	}

	/**
	 * Stores the list by reference, so later changes the caller makes show up when rows are next
	 * bound.
	 */
	public void setJids(List<ContactSortModel> jids) {
		this.jids = jids;
	}
}
