/*
 * Creates discussion rooms, invites members and removes them through the discussion and feature
 * managers that afterInject takes from xmppBean. Create and invite failures show a toast through
 * applicationBean and are logged; removal failures are only logged. Two string resources supply
 * the default room name and the failure message.
 */
package com.branoro.bean;

import android.text.TextUtils;

import com.branoro.common.log.FxLog;
import com.branoro.core.R;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyFeatureManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;
import org.apache.commons.lang3.ArrayUtils;

@EBean(scope = EBean.Scope.Singleton)
public class DiscussionBean extends BaseBean{

	@Bean
	RyXMPPBean xmppBean;
	
	@Bean
	ConnectApplicationBean applicationBean;
	
	@StringRes(R.string.discussion)
	String discussion;
	
	@StringRes(R.string.warning_create_discussion_failure)
	String warning_create_discussion_failure;
	
	RyFeatureManager featureManager;
	
	RyDiscussionManager discussionManager;
	
	@AfterInject
	@Override
	protected void afterInject() {
		super.afterInject();
		featureManager = xmppBean.provideFeatureManager();
		discussionManager = xmppBean.provideDiscussionManager();
	}
	
	/**
	 * Returns the room name from create, or null when jids is null or empty or creation throws.
	 * The current user's jid is removed first: {a, me, b} becomes {a, b}. removeElement drops only
	 * the first match, and a blank name falls back to the discussion string.
	 */
	public String createDiscussionChat(String[] jids, String name) {
		String roomName = null;
		if (jids != null && jids.length > 0) {
			// 添加讨论组
			String cur_jid = xmppBean.provideConnection().getJid();
			jids = ArrayUtils.removeElement(jids, cur_jid);
			String serviceJid = featureManager.getDiscussion();
			try {
				String displayName = TextUtils.isEmpty(name) ? discussion : name;
				roomName = discussionManager.create(serviceJid, displayName, jids);
			} catch (Exception e) {
				applicationBean.showToast(warning_create_discussion_failure);
				FxLog.e(e.getMessage());
			}
		}
		return roomName;
	}

	public boolean joinDiscussionChat(String roomName, String[] jids) {
		if (jids != null && jids.length > 0) {
			try {
				// Returns true even when roomName is empty or no discussion is found, although no
				// invite is sent then. It returns false only for empty jids or an exception.
				if (!TextUtils.isEmpty(roomName)) {
					RyDiscussion discussion = discussionManager.getDiscussion(roomName);
					if (discussion != null) {
						discussion.invite(jids);
					}
				}
				return true;
			} catch (Exception e) {
				applicationBean.showToast(warning_create_discussion_failure);
				FxLog.e(e.getMessage());
			} 
		}
		return false;
	}
	
	public void removeMember(String roomName, String[] jids) {
		if (jids != null && jids.length > 0) {
			if (!TextUtils.isEmpty(roomName)) {
				// Removes each jid separately, so one RyXMPPException is logged and the loop goes
				// on to the next. Other exception types are not caught here.
				for (String jid : jids) {
					try {
						discussionManager.removeMember(roomName, jid);
					} catch (RyXMPPException e) {
						FxLog.e(e.getMessage());
					}
				}
			}
		}
	}
	
}
