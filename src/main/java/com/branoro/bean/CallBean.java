/*
 * Launches the call screen for five kinds of call: a plain phone number, an outgoing one-to-one
 * call by JID, an incoming one-to-one call, and outgoing and incoming group calls. Each entry
 * point runs on a background thread and first checks the network. It refuses to proceed while the
 * call process is alive and the phone is not idle. Otherwise it builds a CallParams for the local
 * user and the peer or group, serializes it to JSON with Gson, and collects a list of labelled
 * phone numbers. It then starts ModuleNativeActivity_ with these values. The XMPP connection, JID
 * property, vCard and chat handles are cached once in afterInject and shared by every method, and
 * sendIm and sendGroupIm post call notices as chat messages.
 */
package com.branoro.bean;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.branoro.ConnectApplication;
import com.branoro.activity.ModuleNativeActivity_;
import com.branoro.call.CallParams;
import com.branoro.call.GroupEntity;
import com.branoro.call.UserEntity;
import com.branoro.call.UserStatus;
import com.branoro.call.UserType;
import com.branoro.common.config.PackageType;
import com.branoro.connect.R;
import com.branoro.rest.MdRestErrorHandler;
import com.branoro.tool.NetWorkUtil;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyOrgVCard;
import com.lannonix.unicorn.xmpp.interfaces.RyVCardManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.res.StringRes;

/**
 * Singleton scope means one instance serves the whole app, so the handles cached in afterInject
 * are shared by every caller.
 */
@EBean(scope = EBean.Scope.Singleton)
public class CallBean extends BaseBean {
	@RootContext
	Activity activity;
	/**
	 * Filled in afterInject and used by every method to read the local JID, nicknames, phone
	 * numbers and org vCard, and to send chat messages.
	 */
	RyConnection connection;
	RyJidProperty property;
	RyVCardManager vCardManager;
	RyChat chat;
	/**
	 * Looked up from the application with the call package name; it is the identifier extra for
	 * the call screen and the package name that isCallIng matches.
	 */
	private String gnettangId;

	@App
	ConnectApplication application;
	
	@StringRes(R.string.quanshi_url)
	String quanshi_url;

	@Bean
	RyConfigBean configBean;
	@Bean
	MdRestErrorHandler restErrorHandler;
	@Bean
	RyXMPPBean xmppBean;
	@Bean
	ConnectApplicationBean applicationBean;

	@Override
	@AfterInject
	protected void afterInject() {
		// Base setup runs first, then the four XMPP handles are taken from xmppBean so all later
		// background calls use the same instances.
		super.afterInject();
		connection = xmppBean.provideConnection();
		property = xmppBean.provideJidProperty();
		vCardManager = xmppBean.provideVCardManager();
		chat = xmppBean.provideChat();
		gnettangId = application.getApp("com.branoro.gnettang");
	}

	/** 判断通话activity是否运行 */
	public boolean isCallIng() {
		// Scans at most 100 running tasks and returns true only when one task's top and base
		// activities both belong to the gnettangId package; with a null gnettangId nothing matches
		// and the result is false.
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		boolean isAppRunning = false;
		String MY_PKG_NAME = gnettangId;
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
		for (ActivityManager.RunningTaskInfo info : list) {
			if (info.topActivity.getPackageName().equals(MY_PKG_NAME)
					&& info.baseActivity.getPackageName().equals(MY_PKG_NAME)) {
				isAppRunning = true;
				// find it, break
				break;
			}
		}
		return isAppRunning;
	}

	// 判断callService是否正在运行
	private boolean isServiceRunning() {
		// Asks for every running service (the limit is Integer.MAX_VALUE), logs each class name,
		// and returns true at the first exact match of the call service class.
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
			Log.i("callBean", serviceInfo.service.getClassName());
			if ("com.branoro.gnettang.service.CallService".equals(serviceInfo.service
					.getClassName())) {
				isRunning = true;
				return isRunning;
			}
		}
		return isRunning;
	}

	// 判断通话进程是否正在运行
	private boolean isProcessRunning() {
		// Matches with contains, not equals, so a suffixed process such as
		// "com.branoro.gnettang:call" also counts as running.
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = activityManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo procInfo : procList) {
			Log.i("callBean", procInfo.processName);
			if (procInfo.processName.contains("com.branoro.gnettang")) {
				isRunning = true;
				return isRunning;
			}
		}
		return isRunning;
	}

	@Background
	public void TelCall(String phone, String name) {
		// TelCall dials a bare phone number; it returns early with a toast when there is no
		// network.
		if (!NetWorkUtil.isNetworkAvailable(context)) {
			applicationBean.showToast(com.branoro.core.R.string.tips_network_fail);
			return;
		}
		// Both conditions must hold to refuse: the call process is alive and the application
		// reports a call state other than idle; if the process is not running, the call goes ahead
		// even during a phone call.
		if (isProcessRunning() && application.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			applicationBean.showToast("正在通话状态无法拨打");
			return;
		}
		// The bare address drops the resource part of the full JID, e.g. "user@host/Android"
		// becomes "user@host".
		String mysetJid = XMPPUtils.parseBareAddress(connection.getJid());
		String nickName = property.getNickName(mysetJid);
		RyOrgVCard orgVcard = vCardManager.getOrgVCard(mysetJid);
		// Slashes in the org full path become underscores, e.g. "a/b/c" gives "a_b_c".
		String orgPath = orgVcard.getFullpath().getValue().replace("/", "_");

		CallParams callParams = new CallParams();
		callParams.mySelf = new UserEntity(mysetJid, UserType.Originator,
				nickName, null, UserStatus.UserStatus_NotJoined, orgPath);
		// The peer id is the number prefixed with "(86)", e.g. "13800000000" becomes
		// "(86)13800000000"; this overload also takes the raw number.
		callParams.peer = new UserEntity("(86)" + phone, phone,
				UserType.Recipient, name, null, UserStatus.UserStatus_NotJoined);
		Gson gson = new Gson();
		String param = gson.toJson(callParams);
		// Switch options for the local user; each entry is added only when that number is
		// non-empty, so the list may be empty.
		ArrayList<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(property.getMobile(mysetJid))) {
			list.add("切换到自己的手机:" + property.getMobile(mysetJid));
		}
		if (!TextUtils.isEmpty(property.getPhone(mysetJid))) {
			list.add("切换到自己的座机:" + property.getPhone(mysetJid));
		}

		// FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context; outgoing calls
		// pass nSimulateMesageType(1), and this phone path also passes the dialled number.
		ModuleNativeActivity_.intent(context)
				.flags(Intent.FLAG_ACTIVITY_NEW_TASK).identifier(gnettangId)
				.extra(param).nSimulateMesageType(1).tels(list).tel(phone)
				.start();
	}

	@Background
	public void Call(String sendjid) {
		if (!NetWorkUtil.isNetworkAvailable(context)) {
			applicationBean.showToast(com.branoro.core.R.string.tips_network_fail);
			return;
		}
		if (isProcessRunning() && application.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			applicationBean.showToast("正在通话状态无法拨打");
			return;
		}
		String mysetJid = XMPPUtils.parseBareAddress(connection.getJid());
		String nickName = property.getNickName(mysetJid);
		RyOrgVCard orgVcard = vCardManager.getOrgVCard(mysetJid);
		String orgPath = orgVcard.getFullpath().getValue().replace("/", "_");

		String nickNamesend = property.getNickName(sendjid);
		CallParams callParams = new CallParams();
		callParams.mySelf = new UserEntity(mysetJid, UserType.Originator,
				nickName, null, UserStatus.UserStatus_NotJoined, orgPath);
		callParams.peer = new UserEntity(sendjid, UserType.Recipient,
				nickNamesend, null, UserStatus.UserStatus_NotJoined);
		Gson gson = new Gson();
		String param = gson.toJson(callParams);

		// Option order is peer mobile, peer landline, own mobile, own landline.
		ArrayList<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(property.getMobile(sendjid))) {
			list.add("呼叫对方的手机:" + property.getMobile(sendjid));
		}
		// The peer landline is offered only when the package type's value differs from
		// CONNECT_OUT.
		if (getApplication().getPackType().getValue()!=PackageType.CONNECT_OUT.getValue() && !TextUtils.isEmpty(property.getPhone(sendjid))) {
			list.add("呼叫对方的座机:" + property.getPhone(sendjid));
		}
		if (!TextUtils.isEmpty(property.getMobile(mysetJid))) {
			list.add("切换到自己的手机:" + property.getMobile(mysetJid));
		}
		if (!TextUtils.isEmpty(property.getPhone(mysetJid))) {
			list.add("切换到自己的座机:" + property.getPhone(mysetJid));
		}

		ModuleNativeActivity_.intent(context)
				.flags(Intent.FLAG_ACTIVITY_NEW_TASK).identifier(gnettangId)
				.extra(param).nSimulateMesageType(1).tels(list).start();
	}

	@Background
	public void beCall(String sendjid, String conferenceId) {
		if (!NetWorkUtil.isNetworkAvailable(context)) {
			applicationBean.showToast(com.branoro.core.R.string.tips_network_fail);
			return;
		}
		if (isProcessRunning() && application.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			applicationBean.showToast("正在通话状态无法拨打");
			// When busy, the caller is also told by a chat message with type "5".
			sendIm("通话中，稍后拨打", "5", sendjid);
			return;
		}
		String mysetJid = XMPPUtils.parseBareAddress(connection.getJid());
		String nickName = property.getNickName(mysetJid);
		RyOrgVCard orgVcard = vCardManager.getOrgVCard(mysetJid);
		String orgPath = orgVcard.getFullpath().getValue().replace("/", "_");
		String nickNamerece = property.getNickName(sendjid);

		// Neither JID may be null; the method then returns without opening the call screen.
		if (mysetJid == null || sendjid == null) {
			return;
		}

		CallParams callParams = new CallParams();
		callParams.mySelf = new UserEntity(mysetJid, UserType.Recipient,
				nickName, null, UserStatus.UserStatus_NotJoined, orgPath);
		callParams.peer = new UserEntity(sendjid, UserType.Originator,
				nickNamerece, null, UserStatus.UserStatus_NotJoined);

		Gson gson = new Gson();
		String param = gson.toJson(callParams);

		ArrayList<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(property.getMobile(mysetJid))) {
			list.add("切换到自己的手机:" + property.getMobile(mysetJid));
		}
		if (!TextUtils.isEmpty(property.getPhone(mysetJid))) {
			list.add("切换到自己的座机:" + property.getPhone(mysetJid));
		}
		// Incoming paths pass conferenceId, not nSimulateMesageType, so the screen joins the
		// existing conference.
		ModuleNativeActivity_.intent(context)
				.flags(Intent.FLAG_ACTIVITY_NEW_TASK).identifier(gnettangId)
				.extra(param).conferenceId(conferenceId).tels(list).start();
	}

	/**
	 * 发起群组电话
	 * 
	 * @param jids
	 * @param groupJidr
	 */
	@Background
	public void groupCall(ArrayList<String> jids, String groupJidr) {
		// groupCall opens an outgoing group call and then announces it to the group; it uses the
		// same network and busy guards as the other entry points.
		if (!NetWorkUtil.isNetworkAvailable(context)) {
			applicationBean.showToast(com.branoro.core.R.string.tips_network_fail);
			return;
		}
		if (isProcessRunning() && application.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			applicationBean.showToast("正在通话状态无法拨打");
			return;
		}
		String mysetJid = XMPPUtils.parseBareAddress(connection.getJid());
		String nickName = property.getNickName(mysetJid);
		RyOrgVCard orgVcard = vCardManager.getOrgVCard(mysetJid);
		String orgPath = orgVcard.getFullpath().getValue().replace("/", "_");
		property.getNickName(groupJidr);

		CallParams callParams = new CallParams();
		callParams.mySelf = new UserEntity(mysetJid, UserType.Originator,
				nickName, null, UserStatus.UserStatus_NotJoined, orgPath);
		callParams.peer = null;
		callParams.group = new GroupEntity();
		callParams.group.setGroupId(groupJidr);
		// The group name is set to the caller's own nickname.
		callParams.group.setGroupName(nickName);

		ArrayList<UserEntity> userlist = new ArrayList<UserEntity>();

		// Joins the JIDs with commas and no trailing comma by comparing a running count with the
		// size, e.g. [a,b,c] gives "a,b,c"; each JID also becomes a Recipient participant.
		int jsize = 0;
		StringBuilder callJids = new StringBuilder();

		for (String obj : jids) {
			jsize = jsize + 1;
			if (jsize == jids.size()) {
				callJids.append(obj);
			} else {
				callJids.append(obj + ",");
			}
			UserEntity peer = new UserEntity(obj, UserType.Recipient,
					property.getNickName(obj), null,
					UserStatus.UserStatus_NotJoined);
			userlist.add(peer);
		}
		callParams.group.setParticipants(userlist);

		Gson gson = new Gson();
		String param = gson.toJson(callParams);

		ArrayList<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(property.getMobile(mysetJid))) {
			list.add("切换到自己的手机:" + property.getMobile(mysetJid));
		}
		if (!TextUtils.isEmpty(property.getPhone(mysetJid))) {
			list.add("切换到自己的座机:" + property.getPhone(mysetJid));
		}

		// After the screen starts, a type "1" notice carrying the joined JID list goes to the
		// group; the receiver passes that list to beGroupCall as callJidArray.
		ModuleNativeActivity_.intent(context)
				.flags(Intent.FLAG_ACTIVITY_NEW_TASK).identifier(gnettangId)
				.extra(param).nSimulateMesageType(1).tels(list).start();
		// 发出群组im信息
		sendGroupIm("1", groupJidr, "发起群组电话", callJids.toString());

	}

	/**
	 * 接受群组的电话
	 * 
	 * @param conferenceId
	 * @param memberJid
	 * @param callJidArray
	 * @param sendJid
	 */
	@Background
	public void beGroupCall(String conferenceId, String memberJid,
			String callJidArray, String sendJid) {
		// Incoming group call: the local user is Recipient, the group id is memberJid and the
		// group name is the sender's nickname.
		if (!NetWorkUtil.isNetworkAvailable(context)) {
			applicationBean.showToast(com.branoro.core.R.string.tips_network_fail);
			return;
		}
		if (isProcessRunning() && application.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			// When busy, this path sends no toast and only replies to the sender with a type "5"
			// notice plus the JID list.
			sendGroupIm("5", sendJid, "通话中，稍后拨打", callJidArray);
			return;
		}
		property.getNickName(memberJid);
		String sentNickName = property.getNickName(sendJid);

		String mysetJid = XMPPUtils.parseBareAddress(connection.getJid());
		String nickName = property.getNickName(mysetJid);
		RyOrgVCard orgVcard = vCardManager.getOrgVCard(mysetJid);
		String orgPath = orgVcard.getFullpath().getValue().replace("/", "_");

		CallParams callParams = new CallParams();
		callParams.mySelf = new UserEntity(mysetJid, UserType.Recipient,
				nickName, null, UserStatus.UserStatus_NotJoined, orgPath);
		callParams.peer = null;
		callParams.group = new GroupEntity();
		callParams.group.setGroupId(memberJid);
		callParams.group.setGroupName(sentNickName);

		// Splitting undoes the join from groupCall, e.g. "a,b,c" yields three participants; an
		// empty string yields one participant with an empty JID.
		String[] array = callJidArray.split(",");
		ArrayList<UserEntity> userlist = new ArrayList<UserEntity>();
		for (String obj : array) {

			UserEntity peer = new UserEntity(obj, UserType.Recipient,
					property.getNickName(obj), null,
					UserStatus.UserStatus_NotJoined);
			userlist.add(peer);
		}
		callParams.group.setParticipants(userlist);

		Gson gson = new Gson();
		String param = gson.toJson(callParams);

		ArrayList<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(property.getMobile(mysetJid))) {
			list.add("切换到自己的手机:" + property.getMobile(mysetJid));
		}
		if (!TextUtils.isEmpty(property.getPhone(mysetJid))) {
			list.add("切换到自己的座机:" + property.getPhone(mysetJid));
		}
		ModuleNativeActivity_.intent(context)
				.flags(Intent.FLAG_ACTIVITY_NEW_TASK).identifier(gnettangId)
				.extra(param).conferenceId(conferenceId).tels(list).start();
	}

	/**
	 * 发送拨打电话消息
	 * 
	 * @param type
	 * @param memberJid
	 * @param info
	 * @param callJidArray
	 */
	@Background
	void sendGroupIm(String type, String memberJid, String info,
			String callJidArray) {
		// Every call notice carries actionType "7"; groupCall "1" marks a group notice, and
		// sendJid is the full JID, not the bare one.
		HashMap<String, String> extras = new HashMap<>();
		extras.put("actionType", "7");
		extras.put("messageType", type);
		extras.put("message", info);
		extras.put("groupCall", "1");
		extras.put("callJidArray", callJidArray);
		extras.put("sendJid", connection.getJid());
		try {
			List<RyChat.RichObject> guide_richObjects = new ArrayList<RyChat.RichObject>();
			guide_richObjects.add(new RyChat.RichText("[" + info + "]"));
			// Contact JIDs get a one-to-one chat; any other type goes through groupChat.
			if (property.getType(memberJid) == RyJidProperty.Type.contact) {
				chat.chat(memberJid, guide_richObjects, false, extras);
			} else {
				chat.groupChat(memberJid, guide_richObjects, extras);
			}
		} catch (RyXMPPException e) {
			e.printStackTrace();
			// A send failure only logs and shows a toast; the call screen is not affected.
			applicationBean.showToast("发送群组通话消息失败");
		}
	}

	@Background
	void sendIm(String info, String type, String jid) {

		HashMap<String, String> extras = new HashMap<>();
		extras.put("actionType", "7");
		extras.put("message", info);
		extras.put("messageType", type);
		extras.put("sendJid", connection.getJid());
		// sendTime is in whole seconds, e.g. 12345678 ms gives "12345".
		long nTime = System.currentTimeMillis() / 1000;
		extras.put("sendTime", "" + nTime);
		try {
			List<RyChat.RichObject> guide_richObjects = new ArrayList<RyChat.RichObject>();
			guide_richObjects.add(new RyChat.RichText("[" + info + "]"));
			if (property.getType(jid) == RyJidProperty.Type.contact) {
				chat.chat(jid, guide_richObjects, false, extras);
			} else {
				chat.groupChat(jid, guide_richObjects, extras);
			}
		} catch (RyXMPPException e) {
			// Unlike sendGroupIm, a failure here is only printed and no toast is shown.
			e.printStackTrace();
		}
	}

}
