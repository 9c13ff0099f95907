/*
 * Shows one level of an organization tree as two kinds of rows. Group rows show a name and an
 * optional checkbox; user rows show a name, a position subtitle, a head image and an optional
 * checkbox. Selection state lives in lists the caller hands in, and the adapter keeps references
 * to them, not copies. jids is only read, to tick user checkboxes. gids is changed in place when a
 * group row's right area is tapped, then the list is redrawn and the listener from setOnRightClick
 * is told. setSingle makes that tap leave gids holding just the tapped group.
 */
package com.branoro.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganizationNode;
import com.lannonix.unicorn.xmpp.interfaces.RyVCardManager;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class OrganizationAdapter extends MdBaseAdapter<RyOrganizationNode> {

	private static final int TYPE_GROUP = 0;
	private static final int TYPE_USER = 1;
	/**
	 * Holds bare jid strings, because user rows compare against the bare address of each node's
	 * jid.
	 */
	private List<String> jids;
	private List<String> gids;
	/**
	 * isShowCheckBox applies to user rows and isShowGroupCheckBox to group rows; isSingle affects
	 * only group taps.
	 */
	private boolean isShowCheckBox, isSingle, isShowGroupCheckBox;

	@SystemService
	LayoutInflater inflater;
	@App
	ConnectApplication application;
	@Bean
	ConnectApplicationBean applicationBean;
	@Bean
	RyXMPPBean xmppBean;
	RyJidProperty property;
	RyVCardManager vCardManager;

	@AfterInject
	void afterInject() {
		property = xmppBean.provideJidProperty();
		vCardManager = xmppBean.provideVCardManager();
	}

	@Override
	public int getItemViewType(int position) {
		RyOrganizationNode.NodeType nodeType = getItem(position).getType();
		// Any node type other than user is treated as a group for view recycling.
		return nodeType == RyOrganizationNode.NodeType.user ? TYPE_USER : TYPE_GROUP;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two type constants so ListView only hands getView a recycled view of the
		// row's own layout.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int pType = getItemViewType(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();

			// Only the fields of the matching layout are filled: group holders have no subtitle or
			// icon, and user holders have no right_layout.
			switch (pType) {
			case TYPE_GROUP:
				convertView = inflater.inflate(R.layout.view_organization_group_list_item, null);
				holder.name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
				holder.checkbox = (CheckBox) convertView.findViewById(com.branoro.core.R.id.checkbox);
				holder.right_layout = convertView.findViewById(R.id.right_layout);
				break;
			case TYPE_USER:
				convertView = inflater.inflate(R.layout.view_contact_chooser_list_item, null);
				holder.name_tv = (TextView) convertView.findViewById(com.branoro.core.R.id.name_tv);
				holder.subtitle_tv = (TextView) convertView.findViewById(R.id.subtitle_tv);
				holder.icon_iv = (ImageView) convertView.findViewById(R.id.icon_iv);
				// Keeps the layout's own params so they can be restored after a row without a
				// position has replaced them.
				holder.name_params = holder.name_tv.getLayoutParams();
				holder.checkbox = (CheckBox) convertView.findViewById(com.branoro.core.R.id.checkbox);
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		RyOrganizationNode info = getItem(position);

		if (info != null) {
			if (info.getType() == RyOrganizationNode.NodeType.group) {
				final String groupId = info.getGroupId();
				holder.name_tv.setText(info.getName());
				holder.checkbox.setVisibility(isShowGroupCheckBox ? View.VISIBLE : View.GONE);
				// When gids is null the checked state is left as the recycled view had it, and the
				// click handler below does nothing.
				if (gids != null) {
					holder.checkbox.setChecked(gids.contains(groupId));
				}
				// A new listener is set on each bind and captures this row's groupId, so a
				// recycled view always acts on the group it now shows.
				holder.right_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (gids != null) {
							// Example: with gids [a, b] and a tap on b, the clear empties the
							// list, then b is added back, leaving [b]; with isSingle false the
							// same tap removes b, leaving [a].
							if (isSingle) {
								gids.clear();
							}
							if (!gids.contains(groupId)) {
								gids.add(groupId);
							} else {
								gids.remove(groupId);
							}
							// Redraws so every group checkbox reflects the new gids before the
							// outside listener runs.
							notifyDataSetChanged();
							if (clickListener != null) {
								clickListener.onClick(v);
							}
						}
					}
				});
			} else if (info.getType() == RyOrganizationNode.NodeType.user) {
				// Drops any resource part (user@host/res becomes user@host), so the same key is
				// used for the jids check and the head image.
				String jid = XMPPUtils.parseBareAddress(info.getJid());
				holder.name_tv.setText(info.getName());
				holder.subtitle_tv.setText(info.getPosition());
				// Without a position the subtitle is hidden and the name fills the row, centered
				// vertically; otherwise the saved params are restored, because a recycled view may
				// carry the centered ones.
				if (info.getPosition() == null || info.getPosition().length() == 0) {
					holder.subtitle_tv.setVisibility(View.GONE);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					holder.name_tv.setLayoutParams(layoutParams);
				} else {
					holder.subtitle_tv.setVisibility(View.VISIBLE);
					holder.name_tv.setLayoutParams(holder.name_params);
				}
				applicationBean.loadHeadImage(holder.icon_iv, jid, true);
				holder.checkbox.setVisibility(isShowCheckBox ? View.VISIBLE : View.GONE);
				if (jids != null) {
					holder.checkbox.setChecked(jids.contains(jid));
				}
			}
		}
		return convertView;
	}

	static class ViewHolder {
		TextView name_tv, subtitle_tv;
		ImageView icon_iv;
		ViewGroup.LayoutParams name_params;
		CheckBox checkbox;

		View right_layout;
	}

	public void setShowCheckBox(boolean isShowCheckBox) {
		this.isShowCheckBox = isShowCheckBox;
	}

	public void setShowGroupCheckBox(boolean isShowGroupCheckBox) {
		this.isShowGroupCheckBox = isShowGroupCheckBox;
	}

	public void setSingle(boolean isSingle) {
		this.isSingle = isSingle;
	}

	public List<String> getJids() {
		return jids;
	}

	public void setJids(List<String> jids) {
		this.jids = jids;
	}

	public List<String> getGids() {
		return gids;
	}

	public void setGids(List<String> gids) {
		this.gids = gids;
	}

	public void setOnRightClick(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * Called after a group tap has changed gids; it is not called when gids is null.
	 */
	private View.OnClickListener clickListener;
}
