/*
 * Shows one stored group-chat invite, found by the id passed in the "inviteId" extra, and lets the
 * user accept, reject or ignore it. afterViews fills the avatar, names and time, and picks a
 * notice text from the invite's type and state. stateHandle then switches between the pending
 * action row and a result label, and refreshes the menu. Each action runs on a background thread:
 * it changes the invite, redraws through stateHandle on the UI thread and closes the screen
 * through finishThisActivity. Accepting a groupChat or groupChat_register invite also asks the
 * cloud group client to add a member.
 */
package com.branoro.activity;

import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.TimeUtil;
import com.branoro.connect.R;
import com.branoro.rest.request.AddIMGroupUserRequest;
import com.branoro.rest.result.BaseCloudResult;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyInvite;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_invite_detail)
@OptionsMenu(R.menu.invite_detail)
public class InviteDetailActivity extends MdBaseActivity {
    @App
    ConnectApplication application;
    @ViewById(com.branoro.core.R.id.icon)
    ImageView icon;
    @Bean
    ConnectApplicationBean applicationBean;
    @ViewById(R.id.inviter)
    TextView inviter;
    @ViewById(com.branoro.core.R.id.time)
    TextView time;
    @ViewById(R.id.name)
    TextView name;
    @ViewById(R.id.state)
    TextView state;
    @ViewById(R.id.unhandle)
    LinearLayout unhandle;
    @ViewById(R.id.inviter_type_notice)
    TextView inviterTypeNotice;
    /**
     * Holds the invite's id, whatever the field name says; afterViews passes it to
     * inviteManager.getInvite as the lookup key.
     */
    @Extra("inviteId")
    long jid;
    /**
     * The invite on show, set once in afterViews and then read by the menu, stateHandle and every
     * action handler.
     */
    RyInvite item;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(getString(com.branoro.core.R.string.invite_detail));
        // If no invite has this id, the else branch closes the screen at once rather than showing
        // empty views.
        item = inviteManager.getInvite(jid);
        if (item != null) {
            applicationBean.loadHeadImage(icon, item.getJid());
            // name gets the nickname for the invite's own JID, and inviter gets the nickname for
            // its extra JID.
            name.setText(property.getNickName(item.getJid()));
            inviter.setText(property.getNickName(item.getExtraJid()));
            time.setText(TimeUtil.timeTransform(context, item.getStamp()));
            // For groupChat_invite and groupChat_req a message is chosen only once the invite is
            // accepted or rejected, so an unhandled or ignored one leaves the notice text as the
            // layout set it.
            switch (item.getType()) {
                case groupChat_register:
                    inviterTypeNotice.setText(context.getString(com.branoro.core.R.string.invite_apply_msg));
                    break;
                case groupChat:
                    inviterTypeNotice.setText(context.getString(com.branoro.core.R.string.invite_you_msg));
                    break;
                case groupChat_invite:
                    if (item.getState() == RyInvite.State.accept)
                        inviterTypeNotice.setText(context.getString(com.branoro.core.R.string.invite_agree_msg));
                    else if (item.getState() == RyInvite.State.reject)
                        inviterTypeNotice.setText(context.getString(com.branoro.core.R.string.invite_reject_msg));
                    break;
                case groupChat_req:
                    if (item.getState() == RyInvite.State.accept)
                        inviterTypeNotice.setText(context.getString(com.branoro.core.R.string.invite_agree_you_msg));
                    else if (item.getState() == RyInvite.State.reject)
                        inviterTypeNotice.setText(context.getString(com.branoro.core.R.string.invite_reject_youe_msg));
                    break;
                default:
                    inviterTypeNotice.setText(com.branoro.core.R.string.empty);
                    break;
            }
            // REUSE propagation runs stateHandle in place here, because afterViews is already on
            // the UI thread.
            stateHandle();
        } else {
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The ignore entry shows only while the invite is unhandled. stateHandle invalidates the
        // menu, so this runs again after every state change.
        switch (item.getState()) {
            case unhandled:
                menu.findItem(R.id.ignore).setVisible(true);
                break;
            case accept:
            case reject:
            case ignore:
                menu.findItem(R.id.ignore).setVisible(false);
                break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Calls from the background action methods are posted to the UI thread, and calls already on
     * it run at once. In a settled state the action row is made INVISIBLE, so it keeps its space
     * while the state label shows the matching text.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void stateHandle() {
        switch (item.getState()) {
            case unhandled:
                unhandle.setVisibility(View.VISIBLE);
                state.setVisibility(View.GONE);
                break;
            case accept:
                state.setText(getString(com.branoro.core.R.string.request_accept));
                unhandle.setVisibility(View.INVISIBLE);
                state.setVisibility(View.VISIBLE);
                break;
            case reject:
                state.setText(getString(com.branoro.core.R.string.request_reject));
                unhandle.setVisibility(View.INVISIBLE);
                state.setVisibility(View.VISIBLE);
                break;
            case ignore:
                state.setText(getString(com.branoro.core.R.string.request_ignore));
                unhandle.setVisibility(View.INVISIBLE);
                state.setVisibility(View.VISIBLE);
                break;
        }
        // Rebuilds the menu so onCreateOptionsMenu can hide ignore once the invite is settled.
        getCustomActionBar().invalidateOptionsMenu();
    }

    @Click(R.id.reject)
    void rejectClick() {
        reject(item);
    }

    @Click(R.id.accept)
    void agreeClick() {
        accept(item);
    }

    @OptionsItem(R.id.ignore)
    void ignoreClick() {
        ignore(item);
    }

    /**
     * Steps run in this order: change the invite, redraw, add the cloud group member, close. If
     * item.accept throws, the error is logged, the later steps are skipped and the screen stays
     * open.
     */
    @Background
    void accept(RyInvite item) {
        try {
            item.accept(true);
            stateHandle();
            addIMGroupUser(item);
            finishThisActivity();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * Only groupChat_register and groupChat invites go on; other types return without a request.
     * The group is named by parseName of the invite's JID, and the stored "user_ssotoken" goes
     * with the request. For a register invite the extra JID's user name is added, and otherwise
     * the current connection's user name is added. A non-OK result or any exception shows a toast,
     * while a null result shows nothing.
     */
    private void addIMGroupUser(RyInvite item) {
        boolean isRegister = item.getType()==RyInvite.Type.groupChat_register;            // whether apply to join the room
        boolean isGroupChat = (item.getType()==RyInvite.Type.groupChat);
        if (isRegister || isGroupChat) {
            try {
                String token = configuration.getString("user_ssotoken");
                AddIMGroupUserRequest addRequest = new AddIMGroupUserRequest(XMPPUtils.parseName(item.getJid()), token);
                if (item.getType()==RyInvite.Type.groupChat_register)
                    addRequest.addUser(XMPPUtils.parseName(item.getExtraJid()));
                else
                    addRequest.addUser(XMPPUtils.parseName(connection.getJid()));
                BaseCloudResult result = application.getCloudImGroupClient().addIMGroupUser(addRequest);
                if (result != null && !result.isOKey()) {
                    applicationBean.showToast("加入云盘失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
                applicationBean.showToast("加入云盘失败");
            }
        }
    }

    /**
     * Same sequence as accept but with no cloud step; if item.reject throws, the error is logged
     * and the screen stays open.
     */
    @Background
    void reject(RyInvite item) {
        try {
            item.reject();
            stateHandle();
            finishThisActivity();
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * Reached from the menu's ignore item: marks the invite ignored, redraws and closes.
     */
    @Background
    void ignore(RyInvite item) {
        item.ignore();
        stateHandle();
        finishThisActivity();
    }

    /**
     * Posted to the UI thread because the background action methods call it.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void finishThisActivity() {
        finish();
    }
}
