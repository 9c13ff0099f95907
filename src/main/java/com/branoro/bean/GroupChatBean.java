/*
 * Wraps the XMPP layer's group-chat operations in one application-wide bean. After injection it
 * caches the group-chat manager, connection and feature manager taken from the XMPP bean. Its
 * methods then work through the cached manager, so afterInject must run before any of them is
 * called.
 */
package com.branoro.bean;

import android.content.Context;
import android.text.TextUtils;

import com.branoro.common.log.FxLog;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyFeatureManager;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * 群组处理
 */
@EBean(scope = EBean.Scope.Singleton)
public class GroupChatBean extends BaseBean {
	@Bean
	ConnectApplicationBean applicationBean;
	@Bean
	RyXMPPBean xmppBean;
	@RootContext
	Context context;
	RyGroupChatManager groupChatManager;
	RyConnection mRyConnection;
	RyFeatureManager featureManager;
	RyGroupChat.RyEventXMPPGroupChatStateChanged chatStateChanged;

	@Override
	@AfterInject
	protected void afterInject() {
		super.afterInject();
		groupChatManager = xmppBean.provideGroupChatManager();
		mRyConnection = xmppBean.provideConnection();
		featureManager = xmppBean.provideFeatureManager();
	}
	
	/**
	 * 创建群组
	 * @param roomName 群组名称
	 */
	public String createGroupChat(String roomName){
		if (!TextUtils.isEmpty(roomName)) {
			// The long millis and a random int from 10 to 99 are added as numbers before "@" makes
			// a string. For example, 1000 + 37 gives "1037@" followed by the feature manager's
			// group-chat service.
			String number = System.currentTimeMillis()
					+ (int) ((Math.random() * (99 - 10 + 1)) + 10) + "@"
					+ featureManager.getGroupChat();
			try {
				if (null != groupChatManager) {
					// The id is returned only after create succeeds.
					groupChatManager.create(number, roomName,RyGroupChat.GroupChatType.allowAnyone);
					return number;
				}

			} catch (RyXMPPException e) {
				e.printStackTrace();
			}
		}
		// Null means no room was made: the name was empty or null, there was no manager, or create
		// threw.
		return null;
	}
	
	/**
	 * 获取群组
	 * @param roomJid 群组id
	 */
	public RyGroupChat getGroupChat(String roomJid){
		return groupChatManager.getGroupChat(roomJid);
	}
	
	/**
	 * 加入群组
	 * @param roomjid 群组的jid
	 * @param jid 需要加入群组的jid
	 * @param roomName 群组名称
	 */
	public void joinGroupChat(String roomjid,String jid,String roomName) {
		if (roomjid == null || jid == null)
			return;
		RyGroupChat chat;
		try {
			chat = groupChatManager.getGroupChat(roomjid);
			String cur_jid = xmppBean.provideConnection().getJid();
			// The current user's own JID gets no invite. Any other JID is invited with an empty
			// reason, and any failure is only logged.
			if (!jid.equals(cur_jid)) {
				chat.invite(jid, "");
			}
		} catch (Exception e) {
			FxLog.e(e.getMessage());
		}

	}
	
	 /**
	  * 获取群组info
	  * @param roomjid 群组ID
	  */
	 public RyGroupChatManager.RyGroupChatInfo getGroupChatInfo(String roomjid){
		 // This stays null when the lookup throws, so a null result also covers failures.
		 RyGroupChatManager.RyGroupChatInfo info = null;
		 try {
			info = groupChatManager.getGroupChatInfo(roomjid);
		} catch (RyXMPPException e) {
			e.printStackTrace();
		}
		 return info;
	 }

}
