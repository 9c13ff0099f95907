/*
 * Shows one group and offers to join it or, for groups the user already belongs to, to quit it.
 * afterView sets the button from local membership and disables joining until handleData has
 * fetched the group info on a background thread. refreshView then shows the room name and
 * re-enables the button, or closes the screen if loading failed. The room type from that info
 * decides how clickJoin joins: through a reason dialog, directly, or not at all.
 */
package com.branoro.activity;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.bean.ApplicationBean;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;

import java.util.Collection;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_group_join)
public class GroupJoinActivity extends MdBaseActivity {

    @Bean
    ApplicationBean applicationBean;

    @ViewById
    Button quit_or_apply;
    @ViewById
    TextView name_tv;

    @Extra
    String jid;
    @Extra
    String name;
    @StringRes
    String group_apply_join;//R.string.group_apply_join
    @StringRes
    String group_setting_quit;//R.string.group_setting_quit
    /**
     * Set once in afterView from the locally known groups; chooses between join and quit.
     */
    private boolean isMyGroup;

    /**
     * Null until handleData succeeds; while it is null, clickJoin does nothing for non-members.
     */
    private RyGroupChatManager.RyGroupChatInfo groupChatInfo;

    @AfterViews
    void afterView() {
        getCustomActionBar().setTitle("");
        isMyGroup = isMyGroup(jid);
        if (!isMyGroup) {
            quit_or_apply.setText(group_apply_join);
            quit_or_apply.setEnabled(false);
        } else {
            quit_or_apply.setText(group_setting_quit);
            quit_or_apply.setEnabled(true);
        }
        name_tv.setText(name);
        handleData();
    }

    /**
     * Load errors show a toast. refreshView still runs and, with no info, closes the screen.
     */
    @Background
    void handleData() {
        showLoading(false);
        try {
            groupChatInfo = groupChatManager.getGroupChatInfo(jid);
        } catch (Exception e) {
            FxLog.e(e.getMessage());
            applicationBean.showToast(com.branoro.core.R.string.group_join_load_fail);
        } finally {
            refreshView();
        }
        hideLoading();
    }

    @UiThread
    void refreshView() {
        if (groupChatInfo != null) {
            name_tv.setText(groupChatInfo.getRoomName());
            // This overrides the state set in afterView for join only. A room of type disableAnyone
            // disables the join button; quit stays enabled for members.
            quit_or_apply.setEnabled(isMyGroup || groupChatInfo.getRoomType() != RyGroupChatManager.RyGroupChatInfo.RyRoomType.disableAnyone);
        } else {
            //加载群信息失败, 结束Activity
            finish();
        }
    }

    /**
     * Compares the jid as an exact string against each joined group's jid. A null collection or no
     * match means the user is not a member.
     */
    private boolean isMyGroup(String jid) {
        Collection<RyGroupChat> myGroups = groupChatManager.getGroupChats();
        if (myGroups != null) {
            for (RyGroupChat group : myGroups) {
                if (jid.equals(group.getJid())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the member list of this group.
     */
    @Click({R.id.background})
    void clickMember() {
        startActivity(ConnectIntentBuilder.buildGroupMember(jid));
    }

    @Click({R.id.quit_or_apply})
    void clickJoin() {


        // Only joinByConfirm and allowAnyone are handled; any other room type leaves the tap
        // without effect.
        if (!isMyGroup) {

            if(groupChatInfo != null){

                switch (groupChatInfo.getRoomType()) {
                    case joinByConfirm: {

                        // The dialog's text field collects the reason sent along with the join
                        // request.
                        final EditText applyReason = new EditText(activity);

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                        builder.setTitle(com.branoro.core.R.string.group_setting);
                        builder.setMessage(com.branoro.core.R.string.group_setting_group_add);
                        builder.setView(applyReason);
                        builder.setNegativeButton(com.branoro.style.R.string.cancel, null);
                        builder.setPositiveButton(com.branoro.style.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    String reason = applyReason.getText().toString();
                                    groupChatManager.join(jid, reason);
                                    finish();
                                } catch (Exception e) {
                                    FxLog.e(e.getMessage());
                                }

                            }
                        });
                        builder.create().show();
                    }
                    break;
                    case allowAnyone: {
                        try {
                            // Joins with an empty reason, refreshes the group list and closes.
                            // Errors are only logged and the screen stays open.
                            groupChatManager.join(jid, "");
                            groupChatManager.refresh(featureManager.getGroupChat());
                            finish();
                        } catch (Exception e) {
                            FxLog.e(e.getMessage());
                        }
                    }
                    break;
                }
            }


        } else {

            // Members must confirm before quitting. The screen closes only if the group is found
            // and quit does not throw.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title(com.branoro.core.R.string.group_setting)
                    .content(com.branoro.core.R.string.group_setting_warning_quit)
                    .positiveText(com.branoro.style.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            try {
                                RyGroupChat groupChat = groupChatManager.getGroupChat(jid);
                                if (groupChat != null) {
                                    groupChat.quit();
                                    finish();
                                }
                            } catch (Exception e) {
                                FxLog.e(e.getMessage());
                            }
                        }
                    })
                    .negativeText(com.branoro.style.R.string.cancel)
                    .show();
        }
    }

}
