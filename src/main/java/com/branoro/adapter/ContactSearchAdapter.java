/*
 * Renders dictionary search records as contact rows. Each record's keyword is treated as a JID and
 * reduced to its bare address, which then drives the nickname, the optional department, and the
 * avatar. Discussion records can show a composite avatar when a head map has been set through
 * setMultiHeadMap. The chat button starts a chat intent and the call button goes through
 * systemBean, using the activity passed to setActivity. afterInject sets connection and property,
 * which getView needs on every bind.
 */
package com.branoro.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.MailBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.bean.SystemBean;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.tool.ConnectUtil;
import com.branoro.tool.MultiHeadUitl;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyDictionary;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;

@EBean
public class ContactSearchAdapter extends MdBaseAdapter<RyDictionary.Record> {
	@SystemService
	LayoutInflater inflater;
	@Bean
	MailBean mailBean;
	@Bean
	RyXMPPBean xmppBean;
	@Bean
	SystemBean systemBean;
	@Bean
	ConnectApplicationBean applicationBean;
	RyConnection connection;
	@RootContext
	Context context;
	String myEmail;
	FragmentActivity activity;
	RyJidProperty property;
	/**
	 * Maps a discussion JID to its members' avatar keys. While it is null, discussion rows fall
	 * back to the single-avatar path.
	 */
	Map<String, List<String>> multiHeadMap;

	@AfterInject
	void afterInject() {
		connection = xmppBean.provideConnection();
		property = xmppBean.provideJidProperty();
		myEmail = property.getEmail(connection.getJid());
	}

	public void setActivity(FragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Recycled rows reuse their holder from the tag, so the child views are looked up only for
		// new rows.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.view_contact_list_item,
					null);
			holder.contact_title = (TextView) convertView
					.findViewById(R.id.contact_title);
			holder.contact_subtitle = (TextView) convertView
					.findViewById(R.id.contact_subtitle);
			holder.head_image = (ImageView) convertView
					.findViewById(R.id.head_image);
			holder.contact_chat = convertView.findViewById(R.id.contact_chat);
			holder.contact_tel = convertView.findViewById(R.id.contact_tel);
			holder.contact_action = convertView
					.findViewById(R.id.contact_action);
			holder.multi_layout = convertView.findViewById(R.id.multi_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RyDictionary.Record item = getItem(position);
		if (item != null) {
			final String jid = XMPPUtils
					.parseBareAddress(item.getKeyword());
			holder.contact_title.setText(property.getNickName(jid));
			String departStr = ConnectUtil.getDepartment(property.getGroup(jid));
			
			// With no department, the subtitle is hidden instead of left blank, so the title
			// stands alone.
			if(!TextUtils.isEmpty(departStr)){
				holder.contact_subtitle.setText(departStr);
				holder.contact_subtitle.setVisibility(View.VISIBLE);
			}else{
				holder.contact_subtitle.setVisibility(View.GONE);
			}
			// Hidden first because recycled rows may have shown it. createMultiHeadView shows it
			// again when it is needed.
			holder.multi_layout.setVisibility(View.GONE);
			RyJidProperty.Type type = property.getType(jid);
			// The action area is shown only for plain contacts, not for discussions or other
			// types.
			holder.contact_action.setVisibility(type == RyJidProperty.Type.contact ? View.VISIBLE
					: View.GONE);
			if (type == RyJidProperty.Type.discuss && multiHeadMap != null) {
				createMultiHeadView(holder, multiHeadMap.get(jid));
			} else {
				holder.head_image.setVisibility(View.VISIBLE);
				holder.multi_layout.setVisibility(View.GONE);
				// Both visibilities are reset because a recycled row may last have shown a
				// discussion.
				applicationBean.loadHeadImage(holder.head_image, jid, true);
			}

			// Listeners are set again on every bind, so a recycled row never keeps the previous
			// record's JID.
			holder.contact_chat.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					context.startActivity(ConnectIntentBuilder.buildChat(jid));
				}
			});
			holder.contact_tel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					systemBean.goToCall(activity, jid);
				}
			});
		}
		return convertView;
	}
	
	/**
	 * A composite needs at least two heads. A null list or one with a single entry shows the fixed
	 * discussion icon.
	 */
	private void createMultiHeadView(ViewHolder holder,List<String> heads){
		if (heads != null && heads.size() > 1) {
			holder.head_image.setVisibility(View.GONE);
			holder.multi_layout.setVisibility(View.VISIBLE);
			MultiHeadUitl.loadHeadImage(context,holder.multi_layout, heads);
		} else {
			holder.head_image.setVisibility(View.VISIBLE);
			holder.multi_layout.setVisibility(View.GONE);
			holder.head_image.setImageResource(com.branoro.core.R.drawable.ic_discussion);
		}
	}

	public void setMultiHeadMap(Map<String, List<String>> multiHeadMap) {
		this.multiHeadMap = multiHeadMap;
	}
	static class ViewHolder {
		TextView contact_title;
		TextView contact_subtitle;
		ImageView head_image;
		View contact_chat;
		View contact_tel;
		View contact_action;
		View multi_layout;
	}

}
