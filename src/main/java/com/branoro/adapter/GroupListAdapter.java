/*
 * Shows the user's group chats in a swipeable list with sticky headers that split groups the user
 * owns from groups they joined. Each row shows the group nickname and either one head image or, in
 * multi-head mode, a grid of up to four member heads. It can also show a member count taken from
 * maps the caller supplies. Swiping to the delete area runs an ownership check in the background,
 * then shows a confirmation dialog on the UI thread. Confirming starts two separate background
 * tasks: one destroys or quits the chat group and clears local data, the other dissolves or leaves
 * the matching cloud-disk group.
 */
package com.branoro.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RichTextStringBuilder;
import com.branoro.bean.RyXMPPBean;
import com.branoro.cloud.android.CloudBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.core.R;
import com.branoro.rest.request.DeleteIMGroupRequest;
import com.branoro.rest.request.RemoveIMGroupUserRequest;
import com.branoro.rest.request.SearchGroupRequest;
import com.branoro.rest.result.BaseCloudResult;
import com.branoro.rest.result.SearchCloudResult;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RySessionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Both the swipe base class and the sticky-header interface are served by the same list of
 * RyGroupChat items, so row binding and header grouping read the same positions.
 */
@EBean
public class GroupListAdapter extends MdBaseSwipeAdapter<RyGroupChat> implements StickyListHeadersAdapter{
	@RootContext
	Context context;
	@RootContext
	Activity activity;
	@Bean
	ConnectApplicationBean applicationBean;
	@Bean
	CloudBean cloudBean;
	@SystemService
	LayoutInflater inflater;
	/**
	 * These XMPP handles stay null until afterInject runs; every binding and delete path below
	 * reads them.
	 */
	RyConnection connection;
	RyJidProperty property;
	RyGroupChatManager groupChatManager;
	RyMessageManager messageManager;
	RySessionManager sessionManager;
	@Bean
	RichTextStringBuilder stringBuilder;
	@Bean
	RyXMPPBean xmppBean;
	@StringRes
	String group_num;
	/**
	 * May be null, in which case row taps do nothing.
	 */
	private MyOnItemClickListenter onMyItemClickListenter;

	/**
	 * Must run before any row is bound, because fillValues calls property. It also creates empty
	 * multi-head and count maps, so binding finds non-null maps until the caller's setters replace
	 * them.
	 */
	@AfterInject
	void afterInject() {
		connection = xmppBean.provideConnection();
		groupChatManager = xmppBean.provideGroupChatManager();
		sessionManager = xmppBean.provideSessionManager();
		messageManager = xmppBean.provideMessageManager();
		property = xmppBean.provideJidProperty();
		multiHeadMap = new HashMap<String, List<String>>();
		multiCount = new HashMap<String, Integer>();
	}

	/**
	 * Every row uses the same swipe layout id, so swiping behaves the same for all positions.
	 */
	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe;
	}

	/**
	 * Inflates a new row each time it is called and caches its child views in a ViewHolder stored
	 * as the tag. fillValues depends on that tag being present.
	 */
	@Override
	public View generateView(final int position, ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();
		View v = inflater.inflate(com.branoro.connect.R.layout.view_group_list_item, null);
		holder.icon_iv = (ImageView) v.findViewById(com.branoro.connect.R.id.icon_iv);
		holder.name_tv = (TextView) v.findViewById(R.id.name_tv);
		holder.message_tv = (EmojiconTextView) v.findViewById(com.branoro.connect.R.id.message_tv);
		holder.del_layout = v.findViewById(com.branoro.connect.R.id.del_layout);
		holder.rl_group_item = v.findViewById(com.branoro.connect.R.id.rl_group_item);
		holder.multi_layout = v.findViewById(com.branoro.connect.R.id.multi_layout);
		v.setTag(holder);
		return v;
	}
	/**
	 * Rows are recycled, so every visibility and both click listeners are set again on each bind;
	 * otherwise a recycled row would keep the previous group's state.
	 */
	@Override
	public void fillValues(final int position, View convertView) {
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		final RyGroupChat roster = getItem(position);
		if(roster != null) {
			// The group jid is reduced to its bare address before lookup, so callers must key
			// multiHeadMap and multiCount by bare address.
			String jid = XMPPUtils.parseBareAddress(roster.getJid());
			holder.name_tv.setText(property.getNickName(jid));
			// When multi-head mode is on, the single icon is handled inside createMultiHeadView.
			// When it is off, the grid is hidden and one image is loaded for the group jid.
			if(isMultiHead && multiHeadMap != null) {
				createMultiHeadView(holder, multiHeadMap.get(jid));
			}else {
				applicationBean.loadHeadImage(holder.icon_iv, jid, true);
				holder.icon_iv.setVisibility(View.VISIBLE);
				holder.multi_layout.setVisibility(View.GONE);
			}
			// The count line appears only for a positive count: with 5 it is formatted into
			// group_num, while 0, a missing key or a null map hides it.
			if(multiCount != null) {
				Integer peoples = multiCount.get(jid);
				if(peoples != null && peoples.intValue() > 0) {
					holder.message_tv.setText(String.format(group_num,peoples));
					holder.message_tv.setVisibility(View.VISIBLE);
				}else {
					holder.message_tv.setVisibility(View.GONE);
				}
			}else {
				holder.message_tv.setVisibility(View.GONE);
			}
			holder.rl_group_item.setClickable(true);
			// The listener captures the position, so it reports the index this row was bound with.
			holder.rl_group_item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(onMyItemClickListenter != null){
						onMyItemClickListenter.onItemClick(v,position);
					}
				}
			});
			holder.del_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The swiped row is closed first, then the delete flow starts with the
					// unreduced roster jid.
					closeItem(position);
					handleDel(roster.getJid());
				}
			});
		}
	}
	/**
	 * Runs on a background task because reading the member list can throw RyXMPPException. It
	 * hands the result to the UI-thread dialog.
	 */
	@Background
	void handleDel(String jid) {
		boolean isOwner = checkGroupMember(jid);
		refreshDel(jid,isOwner);
	}
	/**
	 * Runs on the main thread. The dialog is built on the Activity root context, and its message
	 * depends on whether the current user owns the group.
	 */
	@UiThread
	void refreshDel(final String jid,final boolean isOwner) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.tips_dialog);
		builder.setMessage(isOwner ? R.string.tips_group_owner_del : R.string.tips_group_del);
		builder.setCancelable(true);
		builder.setPositiveButton(com.branoro.style.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each of these two calls starts its own background task, so the chat-group and
				// cloud-group steps are not ordered against each other.
				quitGroup(jid,isOwner);
				//删除服务器群组
				quitCloudGroup(jid,isOwner);
			}
		});
		builder.setNegativeButton(com.branoro.style.R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * Returns true only when a member matching the connection's own jid has type owner. A group
	 * missing from the cache, or an exception while listing members, yields false, so the flow
	 * then quits instead of destroying.
	 */
	private boolean checkGroupMember(String jid) {
		boolean isOwner = false;
		RyGroupChat groupCache = groupChatManager.getGroupChat(jid);
		if(groupCache != null) {
			try {
				for(RyGroupChat.Member member : groupCache.getMembers()) {
					if(XMPPUtils.sameJid(member.getJid(), connection.getJid(), false)
							&& member.getType() == RyGroupChat.MemberType.owner) {
						isOwner = true;
						break;
					}
				}
			} catch (RyXMPPException e) {
				e.printStackTrace();
			}
		}
		return isOwner;
	}

	/**
	 * If the group is not in the manager, nothing happens and no toast appears. Local messages and
	 * the session are cleared only after destroy or quit returns without throwing. Any exception
	 * is logged and reported with a failure toast.
	 */
	@Background
	void quitGroup(final String jid,final boolean isOwner) {
		try {
			RyGroupChat groupChat = groupChatManager.getGroupChat(jid);
			if(groupChat != null) {
				if(isOwner) {
					groupChat.destroy();
					clearMessagesAndSession(jid);
				}else {
					groupChat.quit();
					clearMessagesAndSession(jid);
				}
			}
		} catch (Exception e) {
			FxLog.e(e.getMessage());
			applicationBean.showToast(R.string.tips_group_del_fail);
		}
	}
	void clearMessagesAndSession(String jid) {
		messageManager.clear(jid);
		sessionManager.remove(jid);
	}

	//拼接分组的头部，展示分组的类型（我加入的,我创建的）
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Reuses convertView with its cached holder. The label comes from the item's member type
		// and matches the 0/1 split made in getHeaderId.
		HeaderViewHolder holder;
		View returnConvertView;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			returnConvertView = inflater.inflate(com.branoro.connect.R.layout.view_group_member_list_item_header, parent, false);
			holder.index = (TextView) returnConvertView.findViewById(com.branoro.connect.R.id.index);
			returnConvertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
			returnConvertView = convertView;
		}
		RyGroupChat member = getItem(position);
		if(member.getMemberType () == RyGroupChat.MemberType.owner) {
			holder.index.setText("我创建的群");
		}else {
			holder.index.setText("我加入的群");
		}
		return returnConvertView;
	}
	@Override
	public long getHeaderId(int position) {
		//自己创建的群为一组，加入的群为另一组
		RyGroupChat model = getItem (position);
		// Owned groups get id 0 and all other member types get 1. Rows with the same id share a
		// header only when they are adjacent, so the data must keep owned groups together.
		RyGroupChat.MemberType type = model.getMemberType();
		return type == RyGroupChat.MemberType.owner? 0 : 1;
	}
	static class ViewHolder {
		ImageView icon_iv;
		TextView name_tv;
		EmojiconTextView message_tv;
		View del_layout;
		View rl_group_item;
		View multi_layout;
	}
	static class HeaderViewHolder {
		TextView index;
	}
	/**
	 * Receives the row view and its bound position when the row body is tapped.
	 */
	public interface MyOnItemClickListenter{
		public void onItemClick(View view , int postion);
	}
	public void setOnMyItemClickListenter(MyOnItemClickListenter onMyItemClickListenter) {
		this.onMyItemClickListenter = onMyItemClickListenter;
	}
	/**
	 * Caller-supplied display state read on every bind: the mode flag, a head list per bare group
	 * jid, and a member count per bare group jid.
	 */
	boolean isMultiHead;
	Map<String, List<String>> multiHeadMap;
	Map<String, Integer> multiCount;
	public void setMultiMode(boolean b) {
		isMultiHead = b;
	}
	public boolean isMultiMode() {
		return isMultiHead;
	}
	/**
	 * Replaces the map outright. A null map makes fillValues skip the grid and leaves the row's
	 * icon and grid visibility as they were.
	 */
	public void setMultiHeads(Map<String, List<String>> multiHeadMap) {
		this.multiHeadMap = multiHeadMap;
	}
	public void setMultiCount(Map<String, Integer> multiCount) {
		this.multiCount = multiCount;
	}
	/**
	 * Fewer than two heads, or null, shows the default group icon. Two heads fill the top row
	 * only, padded down 10dp converted with dip2px. Three heads put head1 on top and head3 and
	 * head4 below. Four or more fill all four slots, and heads after the fourth are not drawn.
	 */
	private void createMultiHeadView(final ViewHolder holder,final List<String> heads) {
		if(heads != null) {
			int length = heads.size();
			if(length > 1) {
				holder.icon_iv.setVisibility(View.GONE);
				holder.multi_layout.setVisibility(View.VISIBLE);
				List<ImageView> showViews = new ArrayList<ImageView>(length);
				LinearLayout top = (LinearLayout) holder.multi_layout.findViewById(com.branoro.connect.R.id.multi_top);
				LinearLayout bottom = (LinearLayout) holder.multi_layout.findViewById(com.branoro.connect.R.id.multi_buttom);
				ImageView head1 = (ImageView) holder.multi_layout.findViewById(com.branoro.connect.R.id.multi_head1);
				ImageView head2 = (ImageView) holder.multi_layout.findViewById(com.branoro.connect.R.id.multi_head2);
				ImageView head3 = (ImageView) holder.multi_layout.findViewById(com.branoro.connect.R.id.multi_head3);
				ImageView head4 = (ImageView) holder.multi_layout.findViewById(com.branoro.connect.R.id.multi_head4);

				int[] topAndBottom = null;
				int[] heads_add = null;
				if(length == 2) {
					top.setPadding(0, ScreenUtil.dip2px(context, 10), 0,0);
					showViews.add(head1);
					showViews.add(head2);
					topAndBottom = new int[]{View.VISIBLE,View.GONE};
					heads_add = new int[] {View.VISIBLE,View.VISIBLE,View.GONE,View.GONE};
				}else if(length == 3) {
					top.setPadding(0, 0, 0,0);
					showViews.add(head1);
					showViews.add(head3);
					showViews.add(head4);
					topAndBottom = new int[] {View.VISIBLE,View.VISIBLE};
					heads_add = new int[] {View.VISIBLE,View.GONE,View.VISIBLE,View.VISIBLE};
				}else if(length >= 4) {
					top.setVisibility(View.VISIBLE);
					bottom.setVisibility(View.VISIBLE);
					top.setPadding(0, 0, 0,0);
					showViews.add(head1);
					showViews.add(head2);
					showViews.add(head3);
					showViews.add(head4);
					topAndBottom = new int[] {View.VISIBLE,View.VISIBLE};
					heads_add = new int[] {View.VISIBLE,View.VISIBLE,View.VISIBLE,View.VISIBLE};
				}
				// Both arrays are non-null here, because length is at least 2 and one of the three
				// branches above always assigns them.
				top.setVisibility(topAndBottom[0]);
				bottom.setVisibility(topAndBottom[1]);
				head1.setVisibility(heads_add[0]);
				head2.setVisibility(heads_add[1]);
				head3.setVisibility(heads_add[2]);
				head4.setVisibility(heads_add[3]);
				// Views and heads pair up by order. With three heads, head1 gets heads[0], head3
				// gets heads[1] and head4 gets heads[2].
				for(int i=0; i<showViews.size();i++) {
					ImageView iv = showViews.get(i);
					if(iv != null) {
						applicationBean.loadHeadImage(iv, heads.get(i), true);
					}
				}
			}else {
				holder.icon_iv.setVisibility(View.VISIBLE);
				holder.multi_layout.setVisibility(View.GONE);
				holder.icon_iv.setImageResource(com.branoro.connect.R.drawable.ic_group);
			}
		}else {
			holder.icon_iv.setVisibility(View.VISIBLE);
			holder.multi_layout.setVisibility(View.GONE);
			holder.icon_iv.setImageResource(com.branoro.connect.R.drawable.ic_group);
		}
	}

	/**
	 * 如果是群主，则解散服务器上的云盘群组。
	 * 如果是群成员，则从服务器上的云盘群组中退出。
	 */
	@Background
	public void quitCloudGroup(String jid,boolean isOwner) {
		// The cloud group is looked up by the node part of the group jid, not by the full jid.
		SearchGroupRequest searchGroupRequest = new SearchGroupRequest(true, XMPPUtils.parseName(jid));
		SearchCloudResult result = cloudBean.searchGroup(searchGroupRequest);
		// True when the first result entry is the string "-1". In that case neither branch below
		// makes a cloud call.
		boolean isSxistGroupIM = result != null && result.getResultList() != null
				&& !result.getResultList().isEmpty() && "-1".equals(result.getResultList().get(0));
		if(isOwner) {
			try {
				// Deletion is attempted only when the search succeeded, returned a non-empty list
				// and was not marked by "-1". A failed or empty search skips it silently.
				if(result != null && result.isOKey() && result.getResultList() != null && !result.getResultList().isEmpty() && !isSxistGroupIM){
					DeleteIMGroupRequest request = new DeleteIMGroupRequest(XMPPUtils.parseName(jid));
					BaseCloudResult cloudResult = cloudBean.deleteIMGroup(request);
					if(cloudResult == null || !cloudResult.isOKey()){
						applicationBean.showToast("解散云盘群组失败");
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}else{
			try {
				if(result != null && result.isOKey() && result.getResultList() != null && !result.getResultList().isEmpty() && !isSxistGroupIM){
					RemoveIMGroupUserRequest request = new RemoveIMGroupUserRequest(XMPPUtils.parseName(jid));
					// Only the current user is removed, identified by the node part of the
					// connection's jid.
					request.addUser(XMPPUtils.parseName(connection.getJid()));
					BaseCloudResult cloudResult = cloudBean.removeIMGroupUser(request);
					if(cloudResult == null || !cloudResult.isOKey()){
						applicationBean.showToast("网盘退出失败");
					}
				}
			}catch (Exception e){
				e.printStackTrace();
				applicationBean.showToast("网盘退出失败");
			}
		}
	}
}
