/*
 * Builds one shared set of XMPP client services over a single connection and a SQLite-backed
 * database helper, and hands them out through provide methods. afterInject creates the services in
 * dependency order, passing earlier managers into later constructors. The message manager gets
 * fiter as its per-message filter. fiter reads call signaling from message extras: it starts
 * incoming one-to-one or group calls through CallBean_, records conferences through ConferenceDao,
 * and broadcasts ACTION_IM_SEND intents for accept, reject, hang-up and leave events. Across calls
 * it keeps two pieces of state, filterCount and lastTime.
 */
package com.branoro.bean;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branoro.ConnectApplication;
import com.branoro.call.CallParams;
import com.branoro.call.GroupEntity;
import com.branoro.call.UserEntity;
import com.branoro.call.UserStatus;
import com.branoro.call.UserType;
import com.branoro.core.R;
import com.branoro.database.ConferenceDao;
import com.branoro.model.ConferenceInfo;
import com.lannonix.unicorn.xmpp.impl.RySQLiteDatabaseHelper;
import com.lannonix.unicorn.xmpp.impl.RyXMPPChat;
import com.lannonix.unicorn.xmpp.impl.RyXMPPConnection;
import com.lannonix.unicorn.xmpp.impl.RyXMPPContactManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPCoworkersManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPDictionary;
import com.lannonix.unicorn.xmpp.impl.RyXMPPDiscussionManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPFeatureManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPFileSessionManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPGroupChatManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPInviteHandleManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPInviteManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPJidProperty;
import com.lannonix.unicorn.xmpp.impl.RyXMPPMessageManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPMessageRoamingManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPNoticeManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPOrganization;
import com.lannonix.unicorn.xmpp.impl.RyXMPPOutbandAccounts;
import com.lannonix.unicorn.xmpp.impl.RyXMPPPresenceManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPRTPManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPSearch;
import com.lannonix.unicorn.xmpp.impl.RyXMPPSessionManager;
import com.lannonix.unicorn.xmpp.impl.RyXMPPVCardManager;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyContactManager;
import com.lannonix.unicorn.xmpp.interfaces.RyCoworkersManager;
import com.lannonix.unicorn.xmpp.interfaces.RyDatabaseHelper;
import com.lannonix.unicorn.xmpp.interfaces.RyDictionary;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyFeatureManager;
import com.lannonix.unicorn.xmpp.interfaces.RyFileSessionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyInviteHandleManager;
import com.lannonix.unicorn.xmpp.interfaces.RyInviteManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyMessage;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageManager;
import com.lannonix.unicorn.xmpp.interfaces.RyMessageRoamingManager;
import com.lannonix.unicorn.xmpp.interfaces.RyNoticeManager;
import com.lannonix.unicorn.xmpp.interfaces.RyOrganization;
import com.lannonix.unicorn.xmpp.interfaces.RyOutbandAccounts;
import com.lannonix.unicorn.xmpp.interfaces.RyPresenceManager;
import com.lannonix.unicorn.xmpp.interfaces.RyRTPManager;
import com.lannonix.unicorn.xmpp.interfaces.RySearch;
import com.lannonix.unicorn.xmpp.interfaces.RySessionManager;
import com.lannonix.unicorn.xmpp.interfaces.RyVCardManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * With singleton scope, the generated RyXMPPBean_ holds one instance in a static field, so every
 * caller shares the same connection and managers.
 */
@EBean(scope = EBean.Scope.Singleton)
public class RyXMPPBean extends BaseBean {

	@App
    ConnectApplication connectApplication;

	@Bean
	AppBean appBean;
	@Bean
	ConferenceDao conferenceDao ;
	
	@RootContext
	Context context;

	/**
	 * Shared local store; every manager built below except search, outband accounts and the
	 * feature manager receives it.
	 */
	private RyDatabaseHelper databaseHelper;

	/** 连接对象 */
	private RyConnection connection;

	/**
	 * Same object as connection. The managers below are built with this concrete-typed reference,
	 * while provideConnection hands out the interface view of it.
	 */
	private RyXMPPConnection xmppConnection;

	/* 应用服务保留引用 */
	private RyMessageManager messageManager;

	private RyNoticeManager noticeManager;

	private RyInviteManager inviteManager;

	private RySessionManager sessionManager;

	private RyPresenceManager presenceManager;

	private RyContactManager contactManager;

	private RyGroupChatManager groupChatManager;

	private RyDiscussionManager discussionManager;

	private RyOrganization organization;

	private RyFileSessionManager fileSessionManager;

	private RyInviteHandleManager inviteHandleManager;

	private RyVCardManager vCardManager;

	private RyFeatureManager featureManager;

	private RyJidProperty jidProperty;

	private RyChat chat;

	private RyDictionary dictionary;

	private RyOutbandAccounts outbandAccounts;

	private RyRTPManager rtpManager;

	private RySearch search;

	private RyMessageRoamingManager messageRoamingManager;

	private RyCoworkersManager coworkersManager;

	private SimpleDateFormat mFormatter = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	/**
	 * Action of every broadcast fiter sends for call events; receivers tell events apart by extras
	 * such as sendJid, groupCall, changeGroup and groupJson.
	 */
	public static final String ACTION_IM_SEND = "action_im_send";

	/**
	 * Order matters: each manager is built only after the ones passed into its constructor. For
	 * example, presenceManager comes before messageManager, organization and contactManager;
	 * contactManager and groupChatManager come before inviteManager; messageManager, inviteManager
	 * and inviteHandleManager come before sessionManager. Moving a line above its dependencies
	 * would pass null.
	 */
	@AfterInject
	protected void afterInject() {
		super.afterInject();

		databaseHelper = new RySQLiteDatabaseHelper(context);

		xmppConnection = new RyXMPPConnection(context, databaseHelper);

		connection = xmppConnection;

		search = new RyXMPPSearch(xmppConnection);

		outbandAccounts = new RyXMPPOutbandAccounts(xmppConnection);

		featureManager = new RyXMPPFeatureManager(xmppConnection);

		dictionary = new RyXMPPDictionary(xmppConnection, databaseHelper);

		presenceManager = new RyXMPPPresenceManager(xmppConnection, databaseHelper, new RyPresenceManager.PresenceConfiguration() {
			@Override
			public boolean filterDiscussOwner() {
				return false;
			}
		});

		rtpManager = new RyXMPPRTPManager(xmppConnection, databaseHelper);

		vCardManager = new RyXMPPVCardManager(xmppConnection, databaseHelper);

		noticeManager = new RyXMPPNoticeManager(xmppConnection, databaseHelper);

		inviteHandleManager = new RyXMPPInviteHandleManager(xmppConnection,
				databaseHelper);

		messageRoamingManager = new RyXMPPMessageRoamingManager(xmppConnection,
				databaseHelper);

		// Advance-message filtering is off. Instead, every message is run through fiter, and a
		// true result filters it.
		messageManager = new RyXMPPMessageManager(new RyMessageManager.MessageConfiguration() {
			@Override
			public boolean filterAdvanceMessage() {
				return false;
			}

			@Override
			public boolean filterMessage(RyMessage ryMessage) {
				return fiter(ryMessage);
			}
		}, xmppConnection, presenceManager, databaseHelper);

		fileSessionManager = new RyXMPPFileSessionManager(xmppConnection,
				databaseHelper);

		discussionManager = new RyXMPPDiscussionManager(xmppConnection,
				databaseHelper);

		groupChatManager = new RyXMPPGroupChatManager(xmppConnection,
				databaseHelper);

		organization = new RyXMPPOrganization(xmppConnection, presenceManager,
				databaseHelper, false);

		// Labels for non-text chat content come from string resources, so they follow the app's
		// locale; the URL label is null.
		chat = new RyXMPPChat(new RyChat.Configuration() {

			@Override
			public String getImageText() {
				return context.getString(R.string.image);
			}

			@Override
			public String getAudioText() {
				return context.getString(R.string.voice);
			}

			@Override
			public String getGPSText() {
				return context.getString(R.string.position);
			}

			@Override
			public String getFileText() {
				return context.getString(R.string.file);
			}

			@Override
			public String getVideoText() {
				return context.getString(R.string.chat_activity_video);
			}

			@Override
			public String getUrlText() {
				return null;
			}

		}, xmppConnection, databaseHelper, featureManager, fileSessionManager);

		contactManager = new RyXMPPContactManager(xmppConnection,
				databaseHelper, presenceManager, new RyContactManager.Configuration() {
			
			@Override
			public boolean isShowInRosterBeforeAgree() {
				return true;
			}
		});

		inviteManager = new RyXMPPInviteManager(xmppConnection, databaseHelper,
				contactManager, groupChatManager);

		// Session configuration: a limit of 500 sessions, roster invites not ignored, and not
		// marked as the default session manager.
		sessionManager = new RyXMPPSessionManager(
				new RySessionManager.Configuration() {

					@Override
					public int getMaxSessions() {
						return 500;
					}

					@Override
					public boolean ignoreRosterInvite() {
						return false;
					}

					@Override
					public boolean isDefaultSessionManager() {
						return false;
					}
				}, xmppConnection, databaseHelper, messageManager,
				inviteManager, inviteHandleManager);
		
		

		// Built after the vCard, contact, discussion, group chat, organization and feature
		// managers it takes. fiter uses it to look up nicknames for call participants.
		jidProperty = new RyXMPPJidProperty(new RyJidProperty.Configuration() {

			@Override
			public String getDefaultDiscussName() {
				return context.getString(R.string.discussion_default_name);
			}
			
			@Override
			public boolean isPreferenceShowOrgName() {
				return true;
			}

		}, xmppConnection, databaseHelper, vCardManager, contactManager,
				discussionManager, groupChatManager, organization,
				featureManager);

		coworkersManager = new RyXMPPCoworkersManager(xmppConnection, databaseHelper, featureManager);

	}

	/**
	 * Each provide method returns the shared instance built in afterInject, so all callers see the
	 * same objects over the same connection.
	 */
	public RyConnection provideConnection() {
		return connection;
	}

	public RyPresenceManager providePresenceManager() {
		return presenceManager;
	}

	public RyContactManager provideContactManager() {
		return contactManager;
	}

	public RyVCardManager provideVCardManager() {
		return vCardManager;
	}

	public RyJidProperty provideJidProperty() {
		return jidProperty;
	}

	public RyChat provideChat() {
		return chat;
	}

	public RyMessageManager provideMessageManager() {
		return messageManager;
	}

	public RyNoticeManager provideNoticeManager() {
		return noticeManager;
	}

	public RyInviteManager provideInviteManager() {
		return inviteManager;
	}

	public RyInviteHandleManager provideInviteHandleManager() {
		return inviteHandleManager;
	}

	public RySessionManager provideSessionManager() {
		return sessionManager;
	}

	public RyOrganization provideOrganization() {
		return organization;
	}

	public RyGroupChatManager provideGroupChatManager() {
		return groupChatManager;
	}

	public RyDiscussionManager provideDiscussionManager() {
		return discussionManager;
	}

	public RyFeatureManager provideFeatureManager() {
		return featureManager;
	}

	public RyFileSessionManager provideFileSessionManager() {
		return fileSessionManager;
	}

	public RyDictionary provideDictionary() {
		return dictionary;
	}

	public RyOutbandAccounts provideOutbandAccounts() {
		return outbandAccounts;
	}

	public RyRTPManager provideRTPManager() {
		return rtpManager;
	}

	public RySearch provideSearch() {
		return search;
	}

	public RyMessageRoamingManager provideMessageRoamingManager() {
		return messageRoamingManager;
	}
	
	/**
	 * Epoch seconds of the last call invite (actionType 7, messageType 0) seen by fiter. It starts
	 * at 0, so the first invite is never debounced.
	 */
	long lastTime;

	/**
	 * Returns true to filter a message and false to pass it on, and performs call side effects
	 * along the way. Only messages with an extra map are inspected; a null map returns false.
	 * actionType 4 is kept only when this account is the sender or the receiver, and actionType 7
	 * carries call signaling keyed by messageType. Several branches return early and so skip the
	 * final group-send check.
	 */
	private boolean fiter(RyMessage ryMessage) {
		Map<String, String> extra = ryMessage.getExtra();
		boolean fiter = false;
		boolean isSent = ryMessage.isSent();
		if (extra != null) {
			String actionType = ryMessage.getExtra().get("actionType");
			if ("4".equals(actionType)) {
				String sender = extra.get("sendJid");
				String received = extra.get("receivedJid");
				// Messages between two other accounts are filtered and counted; this is the only
				// place filterCount grows.
				if (connection.getJid().equals(sender) || connection.getJid().equals(received)) {
					fiter = false;
				} else {
					filterCount++;
					fiter = true;
				}
			}else if("7".equals(actionType)) {
				
				String messageType = extra.get("messageType");
				// Whole seconds, the same unit as sendTime and lastTime.
				long nTime = (System.currentTimeMillis()/1000);
				if (messageType.equals("0")) {
					// Debounce: an invite within 3 s of the previous one is filtered and still
					// moves lastTime. With invites at 100, 102 and 104, only the one at 100 is
					// handled; 102 and 104 are both dropped.
					if(nTime - lastTime < 3){
						lastTime = nTime;
						return true;
					}
					lastTime = nTime;
				}
				// Any exception inside is printed and leaves fiter unchanged, for example an
				// unparsable sendTime or a null callJidArray in the group branch. The message then
				// reaches the group-send check unfiltered.
				try {
					if (messageType.equals("0")) {
						String conferenceId = extra.get("conferenceId");
						String sendJid = extra.get("sendJid");
						String peerJid = extra.get("peerJid");
						String sendTime = extra.get("sendTime");
						String groupCall = extra.get("groupCall");
						String groupJid = extra.get("groupJid");
						String groupName = extra.get("groupName");

						String callJidArray = extra.get("callJidArray");
						String myJid = connection.getJid();

						String myNickname = jidProperty.getNickName(myJid);
						// sendTime is read as seconds. Both windows below accept it only when it
						// is less than 65 s before or after nTime.
						long sTime = Long.valueOf(sendTime);
						if(groupJid != null) {
							// 只接受65s内发起的邀请
							if(!isSent && -65 < (nTime -sTime) && (nTime - sTime) < 65){
								// Only invites received from others inside the window get here.
								// When peerJid is this account, listeners get an ACTION_IM_SEND
								// broadcast marked changeGroup that carries the whole group as
								// JSON. Otherwise CallBean_.beGroupCall handles the invite.
								if (TextUtils.equals(peerJid, myJid)) {
									Intent intent = new Intent(ACTION_IM_SEND);

									intent.putExtra("groupCall", groupCall);
									intent.putExtra("sendJid", sendJid);
									intent.putExtra("changeGroup","changeGroup");

									// CallParams is serialized with Gson so receivers can rebuild
									// the group. This account and each JID in callJidArray become
									// recipients in the not-joined state, with nicknames from
									// jidProperty. For example, callJidArray "a,b" gives two
									// participants, a then b.
									CallParams params = new CallParams();
									// user
									params.mySelf = new UserEntity(myJid, UserType.Recipient, myNickname, null, UserStatus.UserStatus_NotJoined);
									// peer
									params.peer = null;
									// group
									params.group = new GroupEntity();
									params.group.setGroupId(groupJid);
									params.group.setGroupName(groupName);

									String[] arrGroupCall = callJidArray.split(",");
									ArrayList<UserEntity>  userlist = new ArrayList<UserEntity>();

									for (String tmp : arrGroupCall) {
										UserEntity user = new UserEntity(tmp, UserType.Recipient, jidProperty.getNickName(tmp), null, UserStatus.UserStatus_NotJoined);
										userlist.add(user);
									}
									params.group.setParticipants(userlist);
									String json = new Gson().toJson(params);
									intent.putExtra("groupJson",json);

									context.sendBroadcast(intent);
								} else {
									CallBean_.getInstance_(context).beGroupCall(conferenceId, groupJid, callJidArray,sendJid);
								}
							}
						}else{

							// 该会议尚未保存时才处理
							if (conferenceDao.queryForConid(conferenceId) == 0) {
								// 只接受65s内发起的邀请
								if(-65 < (nTime -sTime) && (nTime - sTime) < 65){
									// The conference id is saved before ringing, so a repeat
									// invite for the same conference fails the queryForConid check
									// and rings at most once. Unlike the group branch, isSent is
									// not checked here: the record is saved even for invites this
									// account sent, and those skip beCall by the JID comparison.
									ConferenceInfo cInfo = new ConferenceInfo();
									cInfo.setConferenceId(conferenceId);
									cInfo.setDao(conferenceDao.getDao());
									cInfo.create();

									// 不接受本人发起的邀请
									if (connection.getJid() != null && sendJid != null) {
										if (!connection.getJid().equals(sendJid)) {
											CallBean_.getInstance_(context).beCall(sendJid , conferenceId);
										}
									}
								}
							}

						}

						// Invites that reach this point are filtered from normal message handling.
						fiter = true;
					} else if (messageType.equals("3")) {
						// 挂断 , 结束取消
						String sendJid = extra.get("sendJid");
						// Hang-up or cancel: listeners get the sender JID, and the message is
						// passed on.
						Intent intent = new Intent(ACTION_IM_SEND);
						intent.putExtra("sendJid", sendJid);

						context.sendBroadcast(intent);
						return false;
					} else if (messageType.equals("2")) {
						// 接收通话
						String sendJid = extra.get("sendJid");

						String groupCall = extra.get("groupCall");
						Intent intent = new Intent(ACTION_IM_SEND);
						intent.putExtra("sendJid", sendJid);
						// Group acceptances are broadcast with groupCall and filtered; one-to-one
						// acceptances are broadcast and passed on.
						if(!TextUtils.isEmpty(groupCall)) {
							intent.putExtra("groupCall", groupCall);

							context.sendBroadcast(intent);
							fiter = true;
						}else {

							context.sendBroadcast(intent);

							// 一对一的通话
							return false;
						}

					} else if (messageType.equals("1")) {
						// 拒绝通话

						String groupCall = extra.get("groupCall");

						String sendJid = extra.get("sendJid");


						// A one-to-one rejection is broadcast, resets the application's call state
						// to idle, and is passed on.
						if(TextUtils.isEmpty(groupCall)) {
							Intent intent = new Intent(ACTION_IM_SEND);
							intent.putExtra("sendJid", sendJid);

							context.sendBroadcast(intent);

							connectApplication.setCallState(TelephonyManager.CALL_STATE_IDLE);
							// 一对一的通话
							return false;

						}else{

							// 本人不在呼叫列表中时过滤
							String callJidArray = extra.get("callJidArray");


							// Group rejection: the message is filtered when this account is not in
							// callJidArray and passed on when it is. Example: callJidArray "a,b"
							// with own JID c gives true. With no callJidArray, it goes on
							// unfiltered to the group-send check.
							if(callJidArray != null) {
								ArrayList<String> list = new ArrayList<String>();
								for(String tmp : callJidArray.split(",")){
									list.add(tmp);
								}
								return !list.contains(connection.getJid());
							}

						}
					} else if (messageType.equals("5")) {
						// 离开群呼
						if (!isSent){
							// Leaving a call is handled only for received messages; sent ones go
							// on unfiltered to the group-send check. A group leave is filtered,
							// while a one-to-one leave is passed on.
							String sendJid = extra.get("sendJid");
							String groupCall = extra.get("groupCall");
							Intent intent = new Intent(ACTION_IM_SEND);
							intent.putExtra("sendJid", sendJid);
							if (!TextUtils.isEmpty(groupCall)) {
								intent.putExtra("groupCall", groupCall);

								context.sendBroadcast(intent);
								fiter = true;
							} else {
								context.sendBroadcast(intent);
								// 一对一的通话
								fiter = false;
							}
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}

			}

			// Reached only when no branch returned early. A sent message with a groupSend key is
			// filtered whatever was decided above.
			boolean isGroupSend = ryMessage.getExtra().containsKey("groupSend");
			// 过滤群发出的消息
			if (isSent && isGroupSend) {
				fiter = true;
			}
		}
		return fiter;
	}

	public RyCoworkersManager providerCoworkersManager() {
		return coworkersManager;
	}

	/**
	 * Counts actionType 4 messages filtered because neither party is this account; only
	 * clearFiterCount resets it.
	 */
	private int filterCount;
	public int getFilterCount() {
		return filterCount;
	}

	public void clearFiterCount(){
		filterCount = 0;
	}
}
