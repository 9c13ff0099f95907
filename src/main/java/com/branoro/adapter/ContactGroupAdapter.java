/*
 * Turns a list of ContactGroupInfo items into a swipeable contact list with sticky group headers
 * and fast-scroll sections. setData rebuilds two parallel arrays from the data: the distinct group
 * names, and the position where each group starts. getHeaderId, getSections, getPositionForSection
 * and getSectionForPosition all read those arrays. Each row shows a contact's nickname, department
 * and avatar, and wires up chat, call, delete and open-profile actions. Headers show an
 * online/total count taken from the map passed to setOnlie. afterInject must run before any row is
 * filled, because it sets the property, connection and contactManager objects that the rows use.
 */
package com.branoro.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.activity.SupplierUserActivity_;
import com.branoro.activity.VCardActivity_;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.JidBean;
import com.branoro.bean.MailBean;
import com.branoro.bean.RoleBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.SystemBean;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.ContactGroupInfo;
import com.branoro.tool.ConnectUtil;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyContactEntry;
import com.lannonix.unicorn.xmpp.interfaces.RyContactManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.res.StringRes;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

@EBean
public class ContactGroupAdapter extends MdBaseSwipeAdapter<ContactGroupInfo>
		implements StickyListHeadersAdapter, SectionIndexer {
	@SystemService
	LayoutInflater inflater;
	@App
	ConnectApplication application;
	@Bean
	ConnectApplicationBean applicationBean;
	@RootContext
	Context context;
	@Bean
	SystemBean systemBean;
	@Bean
	MailBean mailBean;
	@Bean
	RoleBean roleBean;
	@Bean
	RyXMPPBean xmppBean;
	@Bean
	JidBean jidBean;
	String myEmail;
	FragmentActivity activity;
	String[] sectionsGroup;
	/**
	 * Starts empty so that getPositionForSection returns 0 until setData has built real indices.
	 */
	Integer[] sectionIndices = new Integer[] {};
	RyJidProperty property;
	RyConnection connection;
	RyContactManager contactManager;

	/**
	 * Maps a group name to its online count. It stays null until setOnlie is called, and while it
	 * is null every header shows 0 online.
	 */
	HashMap<String, Integer> onlineMap;

	public void setActivity(FragmentActivity activity) {
		this.activity = activity;
	}

	@StringRes
	String contact_dept_out;

	/**
	 * Only the reference is stored. Headers read the map the next time they are bound, so the list
	 * must be redrawn before new counts show.
	 */
	public void setOnlie(HashMap<String, Integer> onlineMap) {
		this.onlineMap = onlineMap;
	}

	@AfterInject
	void afterInject() {
		property = xmppBean.provideJidProperty();
		connection = xmppBean.provideConnection();
		contactManager = xmppBean.provideContactManager();
		myEmail = property.getEmail(connection.getJid());
		// Set to an empty array so that getSections and getHeaderId can run before any data
		// arrives.
		sectionsGroup = new String[] {};
	}

	@Override
	public Object[] getSections() {
		return sectionsGroup;
	}

	@Override
	public int getPositionForSection(int section) {
		// Without data there is no section to jump to, so the top of the list is used.
		if (sectionIndices.length == 0) {
			return 0;
		}
		// Out-of-range sections are clamped. With indices {0,3,7}, section 5 becomes 2 and returns
		// 7, and section -1 becomes 0 and returns 0.
		if (section >= sectionIndices.length) {
			section = sectionIndices.length - 1;
		} else if (section < 0) {
			section = 0;
		}
		return sectionIndices[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Finds the first group start past the position and returns the group before it. With
		// {0,3,7}, position 4 stops at i=2 and returns 1. Position 9 passes every start and
		// returns the last section, 2.
		for (int i = 0; i < sectionIndices.length; i++) {
			if (position < sectionIndices[i]) {
				return i - 1;
			}
		}
		return sectionIndices.length - 1;
	}

	@Override
	public long getHeaderId(int position) {
		// The header id is the index of the item's group name in sectionsGroup. A name that is not
		// found gets 0, the same id as the first group.
		for (int i = 0; i < sectionsGroup.length; i++) {
			if (sectionsGroup[i].equals(getDatas().get(position)
					.getGroupName())) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void setData(Collection<ContactGroupInfo> data) {
		super.setData(data);
		// Empty data leaves both arrays as they were. This also keeps getSectionIndices from
		// reading element 0 of an empty list.
		if (getDatas().size() > 0) {
			sectionsGroup = getSectionsGroup();
			sectionIndices = getSectionIndices();
		}
	}

	/**
	 * Collects distinct group names in the order they first appear. contains is a linear scan, so
	 * the cost grows with items times groups.
	 */
	private String[] getSectionsGroup() {
		ArrayList<String> groupNames = new ArrayList<String>();
		for (ContactGroupInfo item : getDatas()) {
			if (!groupNames.contains(item.getGroupName())) {
				groupNames.add(item.getGroupName());
			}
		}
		String[] temp = new String[groupNames.size()];
		return groupNames.toArray(temp);
	}

	// Position of the first item of each group
	private Integer[] getSectionIndices() {
		ArrayList<Integer> groupIndex = new ArrayList<Integer>();
		int i = 0;
		// Position 0 always starts a section, and any later item whose group differs from the one
		// before it adds its own position. Groups A,A,B,B,B,C give {0,2,5}. Each change counts as
		// a new start, so these indices match sectionsGroup only when all items of a group sit
		// next to each other.
		String lastFirst = getDatas().get(0).getGroupName();
		groupIndex.add(i);
		for (ContactGroupInfo item : getDatas()) {
			if (!item.getGroupName().equals(lastFirst)) {
				lastFirst = item.getGroupName();
				groupIndex.add(i);
			}
			i++;
		}
		Integer[] temp = new Integer[groupIndex.size()];
		return groupIndex.toArray(temp);
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		// Every row uses the same swipe layout id, whatever its position.
		return R.id.swipe;
	}

	@Override
	public View generateView(final int position, ViewGroup parent) {
		// Builds a new row and stores its holder as the view tag. fillValues reads the holder back
		// from that tag, so the tag has to be set here.
		View v = inflater.inflate(com.branoro.connect.R.layout.view_contact_list_item, null);
		ViewHolder holder = new ViewHolder();
		holder.title = (TextView) v.findViewById(com.branoro.connect.R.id.contact_title);
		holder.subtitle = (TextView) v.findViewById(com.branoro.connect.R.id.contact_subtitle);
		holder.head = (ImageView) v.findViewById(com.branoro.connect.R.id.head_image);
		holder.chat = v.findViewById(com.branoro.connect.R.id.contact_chat);
		holder.tel = v.findViewById(com.branoro.connect.R.id.contact_tel);
		holder.del = (TextView) v.findViewById(com.branoro.connect.R.id.del_tv);
		// The delete action is made visible on every row when it is created.
		holder.del.setVisibility(View.VISIBLE);
		holder.container = v.findViewById(R.id.container);
		v.setTag(holder);
		return v;
	}

	@Override
	public void fillValues(final int position, View view) {
		ViewHolder holder = (ViewHolder) view.getTag();
		final ContactGroupInfo item = getItem(position);
		if (item != null) {
			// Strips the resource from the JID. Nickname, department group, avatar and every
			// action below are keyed by this bare address.
			final String jid = XMPPUtils.parseBareAddress(item.getContactEntry()
					.getJid());
			holder.title.setText(property.getNickName(jid));
			String dept = ConnectUtil.getDepartment(property.getGroup(jid));
			// Contacts without a department show the contact_dept_out string instead of an empty
			// subtitle.
			if (TextUtils.isEmpty(dept)) {
				dept = contact_dept_out;
			}
			holder.subtitle.setText(dept);
			applicationBean.loadHeadImage(holder.head, jid);
			holder.chat.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					context.startActivity(ConnectIntentBuilder.buildChat(jid));
				}
			});
			holder.tel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					systemBean.goToCall(activity, jid);
				}
			});
			holder.del.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The swipe is closed before the roster change is attempted.
					closeItem(position);

					try {
						// This entry shadows the row's item. The roster removal only happens when
						// the manager knows the JID and reports a subscription. Any exception
						// shows the add_friend_failed toast and logs the message.
						RyContactEntry item = contactManager.getEntry(jid);
						if (item != null && item.isSubscription()) {
							contactManager.removeRoster(jid, true);
							applicationBean
									.showToast(R.string.finsh_delete);
						}
					} catch (Exception e) {
						applicationBean.showToast(R.string.add_friend_failed);
						FxLog.e(e.getMessage());
					}
				}
			});
			holder.container.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (item != null && item.getContactEntry() != null) {
						// Routes by JID type. The CONNECT_JID and default cases build the same
						// vCard intent, and supplier JIDs open the supplier user screen. These
						// three add NEW_TASK because they start from the adapter's context.
						switch (jidBean.getType(jid)) {
						case CONNECT_JID:
							context.startActivity(ConnectIntentBuilder
									.buildVCard(item.getContactEntry().getJid())
									.addFlags(
											Intent.FLAG_ACTIVITY_NEW_TASK));
							break;
						case CONNECT_SUPPLIER_JID:
							SupplierUserActivity_
									.intent(context)
									.jid(item.getContactEntry().getJid())
									.flags(Intent.FLAG_ACTIVITY_NEW_TASK)
									.start();
							break;
						case OUT_JID:
							// Users with the chain role get the main vCard screen; others get the
							// one in com.veldevia.activity. Neither of these adds NEW_TASK.
							if (roleBean.hasChainRole()) {
								VCardActivity_
										.intent(context)
										.jid(item.getContactEntry().getJid())
										.start();
							} else {
								com.veldevia.activity.VCardActivity_
										.intent(context)
										.jid(item.getContactEntry().getJid())
										.start();
							}
							break;
						default:
							context.startActivity(ConnectIntentBuilder
									.buildVCard(item.getContactEntry().getJid())
									.addFlags(
											Intent.FLAG_ACTIVITY_NEW_TASK));
							break;
						}
					}
				}
			});
		}
	}

	@Override
	public View getHeaderView(final int position, View convertView,
			ViewGroup parent) {
		HeaderViewHolder holder;
		// A recycled header keeps its holder in the tag, so the views are looked up only once.
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(
					com.branoro.connect.R.layout.view_contact_group_header, null);
			holder.group_icon = (ImageView) convertView
					.findViewById(com.branoro.connect.R.id.group_icon);
			holder.group_name = (TextView) convertView
					.findViewById(com.branoro.connect.R.id.group_name);
			holder.group_online = (TextView) convertView
					.findViewById(com.branoro.connect.R.id.group_online);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		ContactGroupInfo item = getItem(position);
		if (item != null) {
			holder.group_name.setText(item.getGroupName());
			// Shows online/total, for example "3/10" when the map holds 3 for this group and
			// getGroupCount returns 10.
			if (onlineMap != null) {
				holder.group_online.setText(String.valueOf(onlineMap.get(item
						.getGroupName()))
						+ "/" + item.getGroupCount());
			} else {
				holder.group_online.setText("0/" + item.getGroupCount());
			}
		}
		return convertView;
	}

	/**
	 * Caches the row's child views. It is created in generateView and read in fillValues.
	 */
	class ViewHolder {
		TextView title;
		TextView subtitle;
		ImageView head;
		View chat;
		View tel;
		TextView del;
		View container;
	}

	/**
	 * Caches a header's child views across recycling in getHeaderView.
	 */
	class HeaderViewHolder {
		ImageView group_icon;
		TextView group_name;
		TextView group_online;
	}

}
