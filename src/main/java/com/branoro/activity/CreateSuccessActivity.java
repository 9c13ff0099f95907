/*
 * Confirms a new group's name and invitee count, then creates the group chat and brings the
 * invitees in. Complete disables itself and asks groupChatBean to create the chat in the
 * background; the add event looks the chat up, keeps its jid in createdGroupJid and logs in. Once
 * that chat is online, the state-change event posts CreateGroupChatEvent, registers a cloud group
 * and sends the member invitation. A successful invitation opens the chat and closes this screen,
 * and jids can be replaced through the contact chooser before Complete is pressed.
 */
package com.branoro.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.GroupChatBean;
import com.branoro.bean.RyXMPPBean;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.rest.request.AddIMGroupUserRequest;
import com.branoro.rest.request.AddMemberRequest;
import com.branoro.rest.request.CreateIMGroupRequest;
import com.branoro.rest.request.Member;
import com.branoro.rest.result.BaseCloudResult;
import com.branoro.rest.result.BaseResult;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_create_group_success)
@OptionsMenu(com.branoro.core.R.menu.setting)
public class CreateSuccessActivity extends MdBaseActivity {

    @App
    ConnectApplication application;
    @Bean
    GroupChatBean groupChatBean;
    @Bean
    RyXMPPBean xmppBean;
    @Bean
    ConnectApplicationBean applicationBean;
    @Extra
    ArrayList<String> jids;
    @Extra
    String groupName;

    /**
     * Read in afterViews and sent with the add-member request in invite.
     */
    String sessionKey;
    /**
     * Jid of the chat this screen created; set on the add event and cleared once it is online, so
     * the online handling runs once and state changes of other chats are ignored.
     */
    String createdGroupJid;
    @ViewById
    TextView tv_department_name;
    @ViewById
    TextView tv_create_success_tip;
    @ViewById
    Button complete;
    @StringRes(R.string.create_group_success)
    String create_group_success;
    @StringRes(R.string.start_to_create)
    String start_to_create;
    /**
     * Ties the chooser started in clickInvite to inviteColleagueResult.
     */
    public static final int REQUEST_CODE = 0x11;
    public static String INVITE_COLLEAGUE = "invite_colleague"; //邀请的同事

    /**
     * 初始化View
     */
    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(start_to_create);
        getCustomActionBar().showBottomLine(true);
        sessionKey = configuration.getString("user_sessionkey");
        tv_department_name.setText(groupName);
        tv_create_success_tip.setText(String.format(getString(R.string.create_group_success_tip), jids.size()));
    }

    /**
     * 邀请同事
     */
    @Click(R.id.invite_colleague)
    void clickInvite() {
        // Hands the current jids to the chooser; its result replaces them in
        // inviteColleagueResult.
        ContactChooserActivity_.intent(this).from(INVITE_COLLEAGUE).jids(jids).isChoonse(true).startForResult(REQUEST_CODE);
    }

    /**
     * 完成
     */
    @Click(R.id.complete)
    void clickComplete() {
        // Disabled to stop a second creation; only a failed chat lookup in the add event enables
        // it again.
        complete.setEnabled(false);
        inviteColleague();
    }


    @OnActivityResult(REQUEST_CODE)
    void inviteColleagueResult(int resultCode, Intent intent) {
        if (resultCode == RESULT_OK && intent != null) {
            // Only a result carrying a jids list replaces the invitees and refreshes the count;
            // cancelling keeps the old list.
            if (intent.hasExtra("jids")) {
                jids = intent.getStringArrayListExtra("jids");
                tv_create_success_tip.setText(String.format(getString(R.string.create_group_success_tip), jids.size()));
            }
        }
    }


    @Background
    void inviteColleague() {
        // The loading view stays up until the add event hides it.
        showLoading();
        groupChatBean.createGroupChat(groupName);
    }

    /**
     * Runs on the UI thread: shows the success toast, opens the new chat and closes this screen.
     */
    @UiThread
    void startChat(String groupJid) {
        applicationBean.showToast(create_group_success);
        startActivity(ConnectIntentBuilder.buildChat(groupJid));
        finish();
    }

    /**
     * 创建群聊成功，登录该群
     *
     * @param event
     */
    public void onEventMainThread(RyGroupChatManager.RyEventXMPPGroupChatAdd event) {
        try {
            hideLoading();
            RyGroupChat groupChat = groupChatBean.getGroupChat(event.getJid());
            if (groupChat != null) {
                // Remembered so the state-change handler can pick out this chat; logging in brings
                // it online, which fires that handler.
                createdGroupJid = groupChat.getJid();
                groupChat.login(true);
            } else {
                complete.setEnabled(true);
            }
        } catch (RyXMPPException e) {
            complete.setEnabled(true);
            e.printStackTrace();
        }
    }

    /***
     *群聊上线后邀请联系人
     * @param event
     */
    public void onEventMainThread(RyGroupChat.RyEventXMPPGroupChatStateChanged event) {
        // Both checks must pass, so another chat going online, or a second online event after
        // createdGroupJid is cleared, does nothing.
        if (event.getGroupChat().isOnline() && event.getGroupChat().getJid().equals(createdGroupJid)) {
            createdGroupJid = null;
            EventBus.getDefault().post(new ConnectEvent.CreateGroupChatEvent());
            // The cloud group is set up in the background alongside the invitation, and a failure
            // there does not stop invite.
            createCloudPan(event);
            invite(event.getGroupChat());
        }
    }

    @Background
    public void createCloudPan(RyGroupChat.RyEventXMPPGroupChatStateChanged event) {
        try {
            // Skipped when no user jid is configured; the cloud group is named after the chat and
            // keyed by the node part of its jid.
            if (!TextUtils.isEmpty(configuration.getUserJid()) && event != null) {
                event.getGroupChat().getName();
                String token = configuration.getString("user_ssotoken");
                CreateIMGroupRequest request = new CreateIMGroupRequest(token, event.getGroupChat().getName(), XMPPUtils.parseName(event.getGroupChat().getJid()));
                BaseCloudResult result = application.getCloudImGroupClient().createIMGroup(request);
                if (null != result && result.isOKey()) {
                    // Members are added only after the group itself was created OK, each by the
                    // node part of their jid; errors are printed and otherwise ignored.
                    AddIMGroupUserRequest request1 = new AddIMGroupUserRequest(XMPPUtils.parseName(event.getGroupChat().getJid()), token);
                    for (String jid : jids) {
                        request1.addUser(XMPPUtils.parseName(jid));
                    }
                    application.getCloudImGroupClient().addIMGroupUser(request1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 邀请同事加入群聊
     *
     * @param groupChat 被邀请的群
     */
    @Background
    void invite(RyGroupChat groupChat) {
        boolean result = false;
        BaseResult baseResult = null;
        ArrayList<Member> list = new ArrayList<>();
        showLoading();
        // With no invitees the chat is opened right away without calling the server.
        if (jids == null || jids.size() <= 0) {
            hideLoading();
            startChat(groupChat.getJid());
            return;
        }
        String cur_jid = xmppBean.provideConnection().getJid();
        // Removes the caller's own jid from a copy of jids, so it is not sent as a member.
        ArrayList<String> memberJids = new ArrayList<>(jids);
        memberJids.remove(cur_jid);
        for (String jid : memberJids) {
            Member member = new Member();
            member.setJid(jid);
            member.setAffiliation("member");
            list.add(member);
        }
        AddMemberRequest request = new AddMemberRequest();
        // The group jid is split at its first '@': "abc@host" gives group "abc" and server "host",
        // so the jid must contain '@'.
        request.setGroup(groupChat.getJid().substring(0, groupChat.getJid().indexOf("@")));
        request.setServer(groupChat.getJid().substring(groupChat.getJid().indexOf("@") + 1, groupChat.getJid().length()));
        request.setMembers(list);
        try {
            baseResult = application.getGroupRestClient().addMember(sessionKey, request);
            // Set only when addMember returns without throwing.
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            hideLoading();
            // Success needs a returned result whose isResult is true; otherwise a toast reports
            // the failure and the screen stays open.
            if (!result || baseResult == null || !baseResult.isResult()) {
                applicationBean.showToast("邀请好友加入群失败");
            } else {
                startChat(groupChat.getJid());
            }
        }
    }

}
