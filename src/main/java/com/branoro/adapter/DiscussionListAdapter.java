/*
 * Shows the user's discussions in a swipeable list. Each row has a name, a single or combined
 * avatar, a member count and a swipe-revealed delete action. generateView builds a row and its
 * holder, and fillValues binds a discussion into it using the flag from setMultiMode and the maps
 * from setMultiHeads and setMultiCount. Deleting asks for confirmation first. quitDiscussion then
 * leaves the discussion and clears its messages and session in the background. afterInject must
 * run first to fetch the managers and create the empty maps.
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
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.RichTextStringBuilder;
import com.branoro.bean.RyXMPPBean;
import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.branoro.tool.MultiHeadUitl;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RySessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class DiscussionListAdapter extends MdBaseSwipeAdapter<RyDiscussion> {
	
	@SystemService
	LayoutInflater inflater;

	@RootContext
	Context context;

	/**
	 * Needed for the delete confirmation dialog; it stays null when the root context is not an
	 * Activity.
	 */
	@RootContext
	Activity activity;

	@Bean
	ConnectApplicationBean applicationBean;
	
	@Bean
	RyXMPPBean xmppBean;

	RyDiscussionManager discussionManager;
	
	RySessionManager sessionManager;
	
	RyMessageManager messageManager;

	RyJidProperty property;
	
	@Bean
	RichTextStringBuilder stringBuilder;
	
	/**
	 * Keyed by bare discussion JID, the same key that fillValues derives from each item.
	 */
	Map<String, Integer> multiCount;
	
	Map<String, List<String>> multiHeadMap;
	
	boolean isMultiHead;

	@AfterInject
	void afterInject() {
		discussionManager = xmppBean.provideDiscussionManager();
		sessionManager = xmppBean.provideSessionManager();
		messageManager = xmppBean.provideMessageManager();
		property = xmppBean.provideJidProperty();
		multiHeadMap = new HashMap<String,List<String>>();
		multiCount = new HashMap<String,Integer>();
	}

	 @Override  
	 public int getSwipeLayoutResourceId(int i){
		 return R.id.swipe;  
	 }

	/**
	 * Called only for new rows. fillValues reads the holder back from the tag, so the tag must be
	 * set here.
	 */
	@Override
	public View generateView(int position, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		View v = inflater.inflate(com.branoro.connect.R.layout.view_group_list_item, null);
		holder.icon_iv = (ImageView) v.findViewById(com.branoro.connect.R.id.icon_iv);// 加载大头像
		holder.name_tv = (TextView) v.findViewById(R.id.name_tv);
		holder.message_tv = (EmojiconTextView) v.findViewById(com.branoro.connect.R.id.message_tv); // 群信息
		holder.del_layout = v.findViewById(com.branoro.connect.R.id.del_layout);
		holder.multi_layout = v.findViewById(com.branoro.connect.R.id.multi_layout);
		v.setTag(holder);
		return v;
	}

	@Override
	public void fillValues(final int position, View convertView) {
		ViewHolder holder = (ViewHolder) convertView.getTag();
		final RyDiscussion item = this.getItem(position);
		if (item != null) {
			String jid = XMPPUtils.parseBareAddress(item.getJid());// 归类并处理
			holder.name_tv.setText(property.getNickName(jid));// 加载群名称
			// In multi-head mode, a discussion missing from the map falls back to the default
			// discussion icon through createMultiHeadView.
			if(isMultiHead && multiHeadMap != null){
				createMultiHeadView(holder,multiHeadMap.get(jid));
			}else{
				holder.icon_iv.setVisibility(View.VISIBLE);
				holder.multi_layout.setVisibility(View.GONE);;
				applicationBean.loadHeadImage(holder.icon_iv, jid);// 加载头像
			}

			if(multiCount != null){
				Integer peoples = multiCount.get(jid);
				// A count of 3 shows "3人"; a zero, negative or absent count hides the line.
				if(peoples != null && peoples.intValue() >0){
					holder.message_tv.setText(peoples + "人"); //加载群信息
					holder.message_tv.setVisibility(View.VISIBLE); 
				}else{
					holder.message_tv.setVisibility(View.GONE);
				}
			}else{
				holder.message_tv.setVisibility(View.GONE);
			}
			

			holder.del_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The swiped row closes before the dialog opens. The item captured here is the
					// one quit on confirmation, even if the list changes in the meantime.
					closeItem(position);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setTitle(R.string.tips_dialog);
					builder.setMessage(R.string.tips_dicussion_del);
					builder.setCancelable(true);
					builder.setPositiveButton(com.branoro.style.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									quitDiscussion(item.getJid());
								}
							});
					builder.setNegativeButton(com.branoro.style.R.string.cancel, null);
					builder.create().show();
				}
			});
		}

	}

	@Background
	void quitDiscussion(String jid) {
		// Any failure, including a quit that throws, is logged and shown as a toast. Local
		// messages and the session are cleared only after a successful quit.
		try {
			RyDiscussion discussion = discussionManager.getDiscussion(jid);
			if(discussion != null){
				discussion.quit();
				clearMessagesAndSession(jid);
			}
		} catch (Exception e) {
			FxLog.e(e.getMessage());
			applicationBean.showToast(R.string.tips_dicussion_del_fail);
		}

	}

	void clearMessagesAndSession(String discussionJid) {
		messageManager.clear(discussionJid);
		sessionManager.remove(discussionJid);

	}
	
	public void setMultiMode(boolean isMultiHead){
		this.isMultiHead = isMultiHead;
	}
	
	/**
	 * Replaces the map made in afterInject. Null is allowed and makes multi-head rows use the
	 * single-avatar branch.
	 */
	public void setMultiHeads(Map<String, List<String>> multiHeadMap){
		this.multiHeadMap = multiHeadMap;
	}
	
	/**
	 * Null is allowed and hides the count line on every row.
	 */
	public void setMultiCount(Map<String, Integer> multiCount){
		this.multiCount = multiCount;
	}
	
	private void createMultiHeadView(ViewHolder holder,List<String> heads){
		// One head or none is not enough for a combined image, so the fixed icon is shown instead.
		if(heads == null || heads.size() <= 1){
			holder.icon_iv.setVisibility(View.VISIBLE);
			holder.multi_layout.setVisibility(View.GONE);
			holder.icon_iv.setImageResource(R.drawable.ic_discussion); //自定图头像
		}else{
			holder.icon_iv.setVisibility(View.GONE);
			holder.multi_layout.setVisibility(View.VISIBLE);
			MultiHeadUitl.loadHeadImage(context, holder.multi_layout, heads);
		}
	}

	class ViewHolder {
		ImageView icon_iv;
		TextView name_tv;
		EmojiconTextView message_tv;
		View del_layout;
		View multi_layout;
	}

}
