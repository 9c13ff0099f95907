/*
 * Builds the settings screen for one conversation, named by the jid extra, which may be a
 * discussion, a group chat or a one-to-one contact, and adapts its rows, labels and buttons to
 * that type. After the views are bound, afterView normalises the jid and starts handleData, which
 * loads the member jids on a background thread into memberLists and hands them to refreshView on
 * the UI thread. For group chats, refreshView then starts dealGroupOwer to reveal owner or admin
 * controls. Click handlers open other screens or start background work such as quitting,
 * destroying or renaming a group, inviting members or opening the cloud disk, and results return
 * to the UI through @UiThread methods. Cloud disk steps search for the group and branch on whether
 * the first result entry equals "-1", while EventBus handlers keep the title, add-contact button
 * and room info current.
 */
package com.branoro.activity;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.branoro.ConnectApplication;
import com.branoro.adapter.MemberViewAdapter;
import com.branoro.bean.ApplicationBean;
import com.branoro.bean.DiscussionBean;
import com.branoro.bean.GroupChatBean;
import com.branoro.bean.JidBean;
import com.branoro.bean.RoleBean;
import com.branoro.bean.SessionManager;
import com.branoro.bean.SettingBean;
import com.branoro.cloud.android.CloudBean;
import com.branoro.cloud.android.activity.OpenPublicNetdiskActivity_;
import com.branoro.cloud.android.filebrowser.activity.FileBrowserActivity;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.ScreenUtil;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.rest.request.AddIMGroupUserRequest;
import com.branoro.rest.request.AddMemberRequest;
import com.branoro.rest.request.DeleteIMGroupRequest;
import com.branoro.rest.request.Member;
import com.branoro.rest.request.RemoveIMGroupUserRequest;
import com.branoro.rest.request.RenameGroupRequest;
import com.branoro.rest.request.SearchGroupRequest;
import com.branoro.rest.result.BaseCloudResult;
import com.branoro.rest.result.BaseResult;
import com.branoro.rest.result.SearchCloudResult;
import com.branoro.tool.ConnectUtil;
import com.branoro.widget.ActionSheet;
import com.branoro.widget.HorizontalListView;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyContactEntry;
import com.lannonix.unicorn.xmpp.interfaces.RyContactManager;
import com.lannonix.unicorn.xmpp.interfaces.RyDiscussion;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChatManager;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;
import com.lannonix.unicorn.xmpp.protocol.groupchat.GroupChatInfo;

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
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_chat_setting)
public class ChatSettingActivity extends MdBaseActivity {

    @App
    ConnectApplication application;

    @ViewById
    TextView text_chat_setting_name;

    @ViewById
    View view_chat_setting_picture;

    @ViewById
    Button contact_add;

    @ViewById
    View chat_setting_member;

    @ViewById
    View chat_add;

    @ViewById
    View view_chat_setting_name;

    @ViewById
    View view_chat_setting_group_announcement;

    /**
     * For group chats this is set INVISIBLE rather than GONE, so it keeps its space, until the
     * current user is found to be an admin or owner.
     */
    @ViewById
    View to_change_icon;

    // 网盘布局
    @ViewById
    View view_chat_setting_disk;

    @ViewById
    HorizontalListView listView;

    @ViewById
    TextView text_chat_setting_member;

    @ViewById
    TextView chat_setting_name;

    @ViewById
    TextView text_chat_setting_type;

    /**
     * Format string filled with an int member count through String.format; it shows 0 until the
     * background load completes.
     */
    @StringRes(com.branoro.core.R.string.chat_setting_person)
    String chat_setting_person;

    @StringRes(com.branoro.core.R.string.chat_setting_quit_discuss)
    String chat_setting_quit_discuss;

    @ViewById
    Button group_quit;

    @ViewById
    View view_chat_setting_no_disturb;

    @ViewById
    View view_group_chat_desc;

    @ViewById
    CheckBox switch_chat_setting_no_disturb;

    @StringRes(com.branoro.core.R.string.chat_setting_discuss_member)
    String chat_setting_discuss_member;

    @StringRes(com.branoro.core.R.string.chatsetting_group_member)
    String chatsetting_group_member;

    @StringRes(com.branoro.core.R.string.chat_setting_discussion_name)
    String chat_setting_discussion_name;

    @StringRes(com.branoro.core.R.string.chatsetting_groupname)
    String chatsetting_groupname;

    @StringRes(com.branoro.core.R.string.chatsetting_quit_group)
    String chatsetting_quit_group;

    @StringRes(com.branoro.core.R.string.warning_create_discussion_failure)
    String warning_create_discussion_failure;

    /**
     * Conversation id from the starting intent; afterView replaces it with its bare address, and
     * every lookup and comparison in this class uses that bare form.
     */
    @Extra
    String jid;

    @Bean
    ApplicationBean applicationBean;

    @Bean
    GroupChatBean groupChatBean;

    @Bean
    JidBean jidBean;

    @Bean
    CloudBean cloudBean;

    @Bean
    SettingBean settingBean;

    @ViewById
    View view_chat_setting_qr;

    @Bean
    MemberViewAdapter adapter;

    /**
     * Read from configuration in afterView and sent with the REST add-member call in invite.
     */
    String sessionKey;

    /**
     * Member jids of the conversation, rebuilt by handleData on a background thread and read by
     * the adapter, by the contact chooser and by invite to skip people already present; for a
     * contact it holds only that contact's jid.
     */
    private ArrayList<String> memberLists;

    @Bean
    RoleBean roleBean;

    @ViewById
    View chat_setting_permissions;

    @ViewById
    TextView text_chat_setting_permissions;

    @Bean
    DiscussionBean discussionBean;

    /**
     * Made visible only for the group owner by showDestroy, which hides group_quit at the same
     * moment, so an owner sees destroy in place of quit.
     */
    @ViewById
    Button group_destroy;

    @ViewById
    TextView discussion_timeout_tv;

    @Bean
    SessionManager mySession;

    @AfterViews
    void afterView() {
        // Normalising first matters because property, settingBean and the managers are all queried
        // with this value below and in every later callback.
        jid = XMPPUtils.parseBareAddress(jid);
        memberLists = new ArrayList<String>();
        sessionKey = configuration.getString("user_sessionkey");
        // The nickname is a first title; for admins and owners getGetGroupChatInfo later replaces
        // it with the room name.
        getCustomActionBar().setTitle(property.getNickName(jid));

        getCustomActionBar().showBottomLine(true);

        text_chat_setting_name.setText(property.getNickName(jid));
        listView.setAdapter(adapter);

        // Opens a profile screen chosen by the tapped member's jid type; the local jid here
        // shadows the field and is the tapped member, not the conversation.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String jid = (String) parent.getAdapter().getItem(position);
                if (!TextUtils.isEmpty(jid)) {
                    // A jid type without a case falls through the switch and nothing opens.
                    switch (jidBean.getType(jid)) {
                        case CONNECT_JID:
                            VCardActivity_.intent(activity).jid(jid).start();
                            break;
                        case CONNECT_SUPPLIER_JID:
                            SupplierUserActivity_.intent(activity).jid(jid).start();
                            break;
                        case OUT_JID:
                            // An outside user opens with this package's VCardActivity_ only when
                            // the current user has the chain role and the tapped jid is not the
                            // current user; otherwise the VCardActivity_ from the other package is
                            // used.
                            if (roleBean.hasChainRole() && !TextUtils.equals(application.getJid(), jid)) {
                                VCardActivity_.intent(activity).jid(jid).start();
                            } else {
                                com.veldevia.activity.VCardActivity_.intent(context).jid(jid).start();
                            }
                            break;

                    }
                }
            }
        });

        // The shared image loader is paused while the strip moves and resumed once it reports
        // idle.
        listView.setOnScrollStateChangedListener(new HorizontalListView.OnScrollStateChangedListener() {
            @Override
            public void onScrollStateChanged(ScrollState scrollState) {
                if (scrollState == ScrollState.SCROLL_STATE_IDLE) {
                    applicationBean.getImageLoader().resume();
                } else {
                    applicationBean.getImageLoader().pause();
                }
            }
        });

        // The stored state is applied before the listener is attached, so restoring it does not
        // call addDistuibSet or removeDistuibSet.
        switch_chat_setting_no_disturb.setChecked(settingBean.isDisturb(jid));

        switch_chat_setting_no_disturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Each toggle writes straight to settingBean; there is no separate save step.
                    settingBean.addDistuibSet(jid);
                } else {
                    settingBean.removeDistuibSet(jid);
                }
            }
        });

        // Shows a count of 0 until refreshView writes the real size.
        text_chat_setting_member.setText(String.format(chat_setting_person, 0));

        // Runs on a background thread, so afterView returns without waiting for the member lookup.
        handleData();
    }

    /**
     * Fills memberLists by conversation type: discussion members as returned, group chat members
     * by their jid, and for a contact only the contact's own jid. Lookup failures are only logged,
     * leaving the list partly or fully empty, and refreshView still runs. invite calls it again
     * after a successful add to reload the list.
     */
    @Background
    void handleData() {
        showLoading();
        // Clearing first lets a reload replace the old entries instead of appending duplicates.
        memberLists.clear();
        if (property.getType(jid) == RyJidProperty.Type.discuss) {
            try {
                RyDiscussion temp = discussionManager.getDiscussion(jid);
                if (temp != null) {
                    memberLists.addAll(temp.getMembers());
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }

        } else if (property.getType(jid) == RyJidProperty.Type.groupchat) {
            try {
                RyGroupChat groupChat = groupChatManager.getGroupChat(jid);
                if (groupChat != null) {
                    for (RyGroupChat.Member urMember : groupChat.getMembers()) {
                        memberLists.add(urMember.getJid());
                    }
                }
            } catch (Exception e) {
                FxLog.e(e.getMessage());
            }
        } else if (property.getType(jid) == RyJidProperty.Type.contact) {
            memberLists.add(jid);
        }

        // Posted to the UI thread, since this method runs in the background.
        refreshView();
        hideLoading();
    }

    /**
     * REUSE runs the body inline when already on the UI thread and posts it otherwise; here it is
     * reached from handleData's background thread.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView() {
        adapter.setData(memberLists);

        adapter.notifyDataSetChanged();
        // Each member cell is taken as 50dp wide; the strip is sized to fit all cells but capped
        // at the display width minus one cell. For example, if 50dp converts to 150px on a 1080px
        // display, 5 members give 750px, under the 930px cap, while 8 members give 1200px and the
        // strip is clamped to 930px.
        float itemWidth = ScreenUtil.dip2px(context, 50);
        if (memberLists.size() * itemWidth < ScreenUtil.getDisplayWidth(context) - itemWidth) {

            // The cast to int drops any fractional pixel.
            listView.getLayoutParams().width = (int) (memberLists.size() * itemWidth);
        } else {
            listView.getLayoutParams().width = (int) (ScreenUtil.getDisplayWidth(context) - itemWidth);
        }
        // Each conversation type gets its own row set and labels; property.getType is queried
        // again in each branch rather than cached.
        if (property.getType(jid) == RyJidProperty.Type.discuss) {
            // 讨论组
            view_chat_setting_group_announcement.setVisibility(View.GONE);
            view_chat_setting_disk.setVisibility(View.GONE);
            chat_setting_name.setText(chat_setting_discussion_name);
            text_chat_setting_type.setText(chat_setting_discuss_member);
            text_chat_setting_member.setText(String.format(chat_setting_person, memberLists.size()));
            group_quit.setText(chat_setting_quit_discuss);
            discussion_timeout_tv.setVisibility(View.VISIBLE);
            view_chat_setting_qr.setVisibility(View.GONE);
            group_quit.setVisibility(View.VISIBLE);
        } else if (property.getType(jid) == RyJidProperty.Type.groupchat) {
            // 群聊
            view_chat_setting_disk.setVisibility(View.VISIBLE);
            chat_setting_name.setText(chatsetting_groupname);
            text_chat_setting_type.setText(chatsetting_group_member);
            text_chat_setting_member.setText(String.format(chat_setting_person, memberLists.size()));
            group_quit.setText(chatsetting_quit_group);
            // 等到处理角色的时候再显示
            chat_add.setVisibility(View.GONE);
            to_change_icon.setVisibility(View.INVISIBLE);
            view_chat_setting_qr.setVisibility(View.VISIBLE);
            group_quit.setVisibility(View.VISIBLE);
            view_group_chat_desc.setVisibility(View.VISIBLE);

            // Starts a background role check that may reveal the destroy button, add entry, icon
            // change and permissions row.
            dealGroupOwer();
        } else if (property.getType(jid) == RyJidProperty.Type.contact) {
            // 联系人
            // 连信类型需要看
            // 外网用户需要看
            switch (jidBean.getType(jid)) {
                // For contacts, the add entry is hidden for supplier users and, for outside users,
                // when the current user has the chain role.
                case CONNECT_JID:
                    chat_add.setVisibility(View.VISIBLE);
                    break;
                case CONNECT_SUPPLIER_JID:
                    chat_add.setVisibility(View.GONE);
                    break;
                case OUT_JID:
                    if (roleBean.hasChainRole()) {
                        chat_add.setVisibility(View.GONE);
                    } else {
                        chat_add.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            view_chat_setting_disk.setVisibility(View.GONE);
            view_chat_setting_picture.setVisibility(View.VISIBLE);
            chat_setting_member.setVisibility(View.GONE);
            view_chat_setting_no_disturb.setVisibility(View.GONE);
            view_chat_setting_name.setVisibility(View.GONE);
            group_quit.setVisibility(View.GONE);

            // The add-contact button shows only when there is no roster entry or the entry has no
            // subscription.
            RyContactEntry entry = contactManager.getEntry(jid);
            if (entry != null && entry.isSubscription()) {
                refreshAddContactButtonVisible(false);
            } else {
                refreshAddContactButtonVisible(true);
            }
            text_chat_setting_member.setVisibility(View.GONE);
            view_chat_setting_qr.setVisibility(View.VISIBLE);
        }

        // Runs after the type branches, so the CONNECT_OUT package hides the QR row even where a
        // branch above made it visible.
        switch (application.getPackType()) {
            case CONNECT_OUT:
                view_chat_setting_qr.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the group chat and finds the current user among its members by comparing with the
     * connection's jid. An owner gets the destroy button, and an owner or admin also gets the add,
     * icon and permission controls plus the room name and permission text. Plain members change
     * nothing, and any exception is only logged.
     */
    @Background
    void dealGroupOwer() {
        try {
            RyGroupChat groupChat = groupChatManager.getGroupChat(jid);
            if (groupChat != null) {
                for (RyGroupChat.Member urMember : groupChat.getMembers()) {
                    if (XMPPUtils.sameJid(urMember.getJid(), connection.getJid(), false)) {
                        if (urMember.getType() == RyGroupChat.MemberType.owner) {
                            showDestroy();
                        }
                        if (urMember.getType() == RyGroupChat.MemberType.admin || urMember.getType() == RyGroupChat.MemberType.owner) {
                            showAddView();
                            getGetGroupChatInfo();
                        }
                    }
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    /**
     * Swaps quit for destroy and also hides the add-contact button; REUSE would run it inline if
     * called from the UI thread.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showDestroy() {
        group_destroy.setVisibility(View.VISIBLE);
        group_quit.setVisibility(View.GONE);
        contact_add.setVisibility(View.GONE);
    }

    /**
     * Posted from dealGroupOwer; reveals controls that refreshView hid or left hidden for group
     * chats.
     */
    @UiThread
    void showAddView() {
        chat_add.setVisibility(View.VISIBLE);
        to_change_icon.setVisibility(View.VISIBLE);
        chat_setting_permissions.setVisibility(View.VISIBLE);
    }

    /**
     * Reads room info from groupChatBean and writes the room name to the header and title, and the
     * permission label from the room type. It runs for owners and admins, after a successful
     * setRoomType, and on any group config change event. A room type without a case leaves the
     * label unchanged.
     */
    @UiThread
    void getGetGroupChatInfo() {
        RyGroupChatManager.RyGroupChatInfo groupChatInfo = groupChatBean.getGroupChatInfo(jid);

        text_chat_setting_name.setText(groupChatInfo.getRoomName());
        getCustomActionBar().setTitle(groupChatInfo.getRoomName());
        switch (groupChatInfo.getRoomType()) {

            case allowAnyone:
                text_chat_setting_permissions.setText(getString(R.string.group_permissions_allow_anyone));
                break;
            case disableAnyone:
                text_chat_setting_permissions.setText(getString(R.string.group_permissions_disable_anyone));
                break;
            case joinByConfirm:
                text_chat_setting_permissions.setText(getString(R.string.group_permissions_join_confirm));
                break;
        }
    }

    @Click(R.id.chat_setting_permissions)
    void clickGroupPermission() {
        // Sheet button indexes 0, 1 and 2 map to allowAnyone, disableAnyone and joinByConfirm, so
        // the order of the group_chat_permission_select array must stay aligned with this switch.
        // Dismissing or cancelling does nothing.
        ActionSheet.ActionSheetListener actionSheetListener = new ActionSheet.ActionSheetListener() {
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancle) {
            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                switch (index) {
                    case 0:
                        setRoomType(GroupChatInfo.RoomType.allowAnyone);
                        break;
                    case 1:
                        setRoomType(GroupChatInfo.RoomType.disableAnyone);
                        break;
                    case 2:
                        setRoomType(GroupChatInfo.RoomType.joinByConfirm);
                        break;

                }
            }
        };

        ActionSheet sheet = ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle(com.branoro.style.R.string.cancel).setOtherButtonTitles(getResources().getStringArray(R.array.group_chat_permission_select)).setCancelableOnTouchOutside(true).setListener(actionSheetListener).build();

        sheet.show();
    }

    @Click(R.id.view_group_chat_desc)
    void clickDesc() {
        GroupChatDesc_.intent(this).jid(jid).start();
    }

    /**
     * Passes only the room type, with null for the other three arguments; modifyGroupName uses the
     * first of them for the name. On success the displayed info is refreshed, and an XMPP failure
     * shows a toast.
     */
    @Background
    void setRoomType(GroupChatInfo.RoomType roomType) {
        RyGroupChat groupChat = groupChatManager.getGroupChat(jid);
        try {
            groupChat.modifyGroupConfig(null, null, null, roomType);
            getGetGroupChatInfo();
        } catch (RyXMPPException e) {
            applicationBean.showToast("设置失败");
            e.printStackTrace();
        }
    }

    @Click(R.id.view_chat_setting_chat_history)
    void viewHistory() {
        startActivity(ConnectIntentBuilder.buildChatHistory(jid));
    }

    @Click(R.id.view_chat_setting_picture)
    void viewPicture() {
        // With no image messages in this conversation a toast is shown instead of opening the
        // photo viewer.
        if (messageManager.getImageMessagesCount(jid) < 1) {
            applicationBean.showToast(getString(com.branoro.core.R.string.chat_setting_no_photo));
        } else {
            startActivity(ConnectIntentBuilder.buildPhotoViewer(jid, (String) null));
        }
    }

    @Click(R.id.view_chat_setting_clear_chat)
    void clickClearClick() {
        // Clearing happens only after the user confirms; the posted event carries the jid so
        // subscribers know which conversation was cleared.
        new MaterialDialog.Builder(this).title(com.branoro.core.R.string.chatsetting_name).content(com.branoro.core.R.string.warning_delete_chat_history).positiveText(com.branoro.style.R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                clearMessagesAndSession();
                applicationBean.showToast(getString(com.branoro.core.R.string.chat_setting_finish_delete));
                EventBus.getDefault().post(new MdEvent.MessageClearEvent(jid));
            }
        }).negativeText(com.branoro.style.R.string.cancel).show();
    }

    /**
     * Removes the conversation's messages and its entries from both session stores; shared by
     * clear history, destroy group, quit group and quit discussion.
     */
    void clearMessagesAndSession() {
        messageManager.clear(jid);
        sessionManager.remove(jid);
        mySession.remove(jid, true);
    }

    @Click(R.id.view_chat_setting_disk)
    void clickDisk() {
        clickDiskEvent();
    }

    /**
     * Runs only when a user jid is configured; otherwise the tap does nothing. It searches the
     * cloud for a group keyed by the local part of the chat jid and takes one of three paths from
     * the first result entry: any value other than "-1" adds the current user and opens that
     * group's folder, "-1" opens OpenPublicNetdiskActivity_, and a null, non-OK or empty result
     * opens the personal disk. Any exception shows a toast, and loading is hidden either way.
     */
    @Background
    void clickDiskEvent() {
        if (!TextUtils.isEmpty(configuration.getUserJid())) {
            try {
                showLoading();
                // 判断群是否已经同步网盘群
                SearchGroupRequest request = new SearchGroupRequest(true, XMPPUtils.parseName(jid));
                SearchCloudResult searchCloudResult = cloudBean.searchGroup(request);
                if (searchCloudResult != null && searchCloudResult.isOKey() && searchCloudResult.getResultList() != null && !searchCloudResult.getResultList().isEmpty() && !"-1".equals(searchCloudResult.getResultList().get(0))) {
                    // 添加成员到网盘群组
                    AddIMGroupUserRequest requestAdd = new AddIMGroupUserRequest(XMPPUtils.parseName(jid));
                    // The current user is added before the folder opens; if that call is not OK,
                    // the main gid is 0, or the name or first entry is null, nothing opens.
                    requestAdd.addUser(XMPPUtils.parseName(application.getJid()));
                    BaseCloudResult baseCloudResult = cloudBean.addIMGroupUser(requestAdd);
                    if (baseCloudResult.isOKey() && application.getCloudMainGid() != 0 && property.getNickName(jid) != null && searchCloudResult.getResultList().get(0) != null) {
                        long gid = application.getCloudMainGid();
                        String groupName = property.getNickName(jid);
                        // The first result entry is passed on as the folder id and parsed as a
                        // long in startCloudMainActivity.
                        String fid = searchCloudResult.getResultList().get(0);
                        startCloudMainActivity(groupName, gid, jid, fid);
                    }
                } else if (searchCloudResult != null && searchCloudResult.isOKey() && searchCloudResult.getResultList() != null && !searchCloudResult.getResultList().isEmpty() && "-1".equals(searchCloudResult.getResultList().get(0))) {
                    startOpenCloudActivity();
                } else {
                    // Reached for a null result, a non-OK result or an empty result list.
                    startPersonCloud();
                }
            } catch (Exception e) {
                applicationBean.showToast("打开网盘失败");
                e.printStackTrace();
            }
            hideLoading();
        }
    }

    /**
     * Opens the file browser at section 1, with gid, fid and parent all 0, under the net files
     * label.
     */
    @UiThread
    public void startPersonCloud() {
        Intent mIntentPerson = new Intent(this, FileBrowserActivity.class);
        mIntentPerson.putExtra("select_part", 1);
        mIntentPerson.putExtra("current_name", getString(R.string.ui_main_menu_show_net_files));
        mIntentPerson.putExtra("current_gid", 0L);
        mIntentPerson.putExtra("current_fid", 0L);
        mIntentPerson.putExtra("current_parent", 0L);
        startActivity(mIntentPerson);
    }

    /**
     * Opens section 2 at the cloud group's folder with the main gid and the chat jid, flagged as
     * coming from a group; the jid parameter shadows the field, and the caller passes the same
     * value.
     */
    @UiThread
    void startCloudMainActivity(String groupName, long gid, String jid, String fid) {
        Intent mIntentOrgShare = new Intent(this, FileBrowserActivity.class);
        mIntentOrgShare.putExtra("select_part", 2);
        mIntentOrgShare.putExtra("current_fid", Long.valueOf(fid));
        mIntentOrgShare.putExtra("current_gid", gid);
        mIntentOrgShare.putExtra("current_jid", jid);
        mIntentOrgShare.putExtra("current_name", groupName);
        mIntentOrgShare.putExtra("is_from_group", true);
        startActivity(mIntentOrgShare);
    }

    @UiThread
    void startOpenCloudActivity() {
        OpenPublicNetdiskActivity_.intent(this).jid(jid).start();
    }

    @Click(R.id.chat_add)
    void clickAddChat() {
        // Request code 2 pairs with onResultContactChooser; the current memberLists are handed to
        // the chooser.
        startActivityForResult(ConnectIntentBuilder.buildContactChooser(memberLists, true), 2);
    }

    @Click(R.id.chat_setting_member)
    void viewMember() {
        // Contacts do nothing here, and refreshView hides their member row.
        if (property.getType(jid) == RyJidProperty.Type.discuss) {
            startActivity(ConnectIntentBuilder.buildDiscussionMember(jid));
        } else if (property.getType(jid) == RyJidProperty.Type.groupchat) {
            startActivity(ConnectIntentBuilder.buildGroupMember(jid));
        }
    }

    @Click(R.id.group_destroy)
    void clickDestroyGroup() {
        // Destruction starts only after the user confirms.
        new MaterialDialog.Builder(this).title(com.branoro.core.R.string.chatsetting_name).content(com.branoro.core.R.string.warning_destroy_group).positiveText(com.branoro.style.R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                destroy();
            }
        }).negativeText(com.branoro.style.R.string.cancel).show();
    }

    @Click(R.id.contact_add)
    void clickAddContact() {
        requestAdd();
    }

    /**
     * Checks the roster again before adding, so a tap after the contact is already subscribed just
     * hides the button instead of sending a second request. On success it toasts and hides the
     * button; an exception shows a failure toast and leaves the button as it was.
     */
    @Background
    void requestAdd() {
        try {
            RyContactEntry entry = contactManager.getEntry(jid);
            if (entry != null && entry.isSubscription()) {
                refreshAddContactButtonVisible(false);
            } else {
                contactManager.addRoster(jid);
                applicationBean.showToast(com.branoro.core.R.string.add_friend_success);
                refreshAddContactButtonVisible(false);
            }
        } catch (Exception e) {
            applicationBean.showToast(com.branoro.core.R.string.add_friend_failed);
            FxLog.e(e.getMessage());
        }
    }

    /**
     * ENQUEUE always posts to the UI thread, even when called from it, so calls from refreshView,
     * background tasks and event handlers run in the order they were posted.
     */
    @UiThread(propagation = UiThread.Propagation.ENQUEUE)
    void refreshAddContactButtonVisible(boolean b) {
        if (b) {
            contact_add.setVisibility(View.VISIBLE);
        } else {
            contact_add.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the cloud group first, then destroys the XMPP group, toasts, posts the quit event,
     * clears local data and closes the screen. destroyCloudGroup catches its own exceptions and
     * only toasts on a non-OK delete, so cloud problems do not stop the group destroy. A null
     * group does nothing, and an exception from the group destroy shows a failure toast and keeps
     * the screen open.
     */
    @Background
    void destroy() {
        try {
            RyGroupChat groupChat = groupChatManager.getGroupChat(jid);
            if (groupChat != null) {
                //解散群时判断群是否已同步网盘群，如已同步则解散云盘群
                destroyCloudGroup();
                groupChat.destroy();
                applicationBean.showToast(com.branoro.core.R.string.chat_setting_has_destroy);
                EventBus.getDefault().post(new MdEvent.QuitGroupEvent(jid));
                clearMessagesAndSession();
                finishMyself();
            }
        } catch (Exception e) {
            applicationBean.showToast(com.branoro.core.R.string.chat_setting_fail_destroy);
            e.printStackTrace();
        }
    }

    /**
     * Deletes the cloud group only when the search is OK with a non-empty list whose first entry
     * is not "-1"; every exception here is caught and printed.
     */
    private void destroyCloudGroup() {
        try {
            SearchGroupRequest requestExist = new SearchGroupRequest(true, XMPPUtils.parseName(jid));
            SearchCloudResult searchCloudResultExist = cloudBean.searchGroup(requestExist);
            boolean isSxistGroupIM = "-1".equals(searchCloudResultExist.getResultList().get(0));
            if (searchCloudResultExist != null && searchCloudResultExist.isOKey() && searchCloudResultExist.getResultList() != null && !searchCloudResultExist.getResultList().isEmpty() && !isSxistGroupIM) {
                //解散云盘群
                DeleteIMGroupRequest imGroupRequest = new DeleteIMGroupRequest(XMPPUtils.parseName(jid));
                BaseCloudResult baseCloudResult = cloudBean.deleteIMGroup(imGroupRequest);
                if (baseCloudResult == null || !baseCloudResult.isOKey()) {
                    applicationBean.showToast("解散云盘群组失败");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Click(R.id.group_quit)
    void quitGroupOrDiscussion() {
        // Quitting is offered only for discussions and group chats, each with its own confirmation
        // text; other types do nothing.
        if (property.getType(jid) == RyJidProperty.Type.discuss) {
            new MaterialDialog.Builder(this).title(com.branoro.core.R.string.chatsetting_name).content(com.branoro.core.R.string.warning_quit_discuss).positiveText(com.branoro.style.R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    quitDiscussion();
                }
            }).negativeText(com.branoro.style.R.string.cancel).show();
        } else if (property.getType(jid) == RyJidProperty.Type.groupchat) {
            new MaterialDialog.Builder(this).title(com.branoro.core.R.string.chatsetting_name).content(com.branoro.core.R.string.warning_quit_group).positiveText(com.branoro.style.R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    quitGroup();
                }
            }).negativeText(com.branoro.style.R.string.cancel).show();
        }
    }

    @Click(R.id.view_chat_setting_qr)
    void clickQrcode() {
        // Group chats open the group QR screen and contacts open the personal QR screen with the
        // contact's jid; discussions have this row hidden.
        if (property.getType(jid) == RyJidProperty.Type.groupchat) {
            GroupQrCodeActivity_.intent(this).jid(jid).start();
        } else if (property.getType(jid) == RyJidProperty.Type.contact) {
            MyQrCodeActivity_.intent(this).jid(jid).start();
        }
    }

    /**
     * Leaves the cloud group before quitting the XMPP group. quitCloudGroup lets exceptions
     * through, so a failed search or removal call jumps to the catch, shows the quit-failure toast
     * and skips the XMPP quit; a non-OK removal result only toasts and the quit continues.
     */
    @Background
    void quitGroup() {
        try {
            RyGroupChat groupChat = groupChatManager.getGroupChat(jid);
            if (groupChat != null) {
                //退群时退出云盘群
                quitCloudGroup();
                groupChat.quit();
                clearMessagesAndSession();
                EventBus.getDefault().post(new MdEvent.QuitGroupEvent(jid));
                finishMyself();
            }
        } catch (Exception e) {
            applicationBean.showToast(com.branoro.core.R.string.chat_setting_fail_quit);
            e.printStackTrace();
        }
    }

    /**
     * Removes the current user from the cloud group only when the search is OK and its first entry
     * is not "-1"; for a null or empty result isSxistGroupIM is false, but the outer condition
     * already skips the removal.
     */
    private void quitCloudGroup() throws RyXMPPException {
        //退群时判断群是否已同步网盘群，如已同步则当前人员退出云盘群
        SearchGroupRequest requestExist = new SearchGroupRequest(true, XMPPUtils.parseName(jid));
        SearchCloudResult searchCloudResultExist = cloudBean.searchGroup(requestExist);
        boolean isSxistGroupIM = searchCloudResultExist != null && searchCloudResultExist.getResultList() != null && !searchCloudResultExist.getResultList().isEmpty() && "-1".equals(searchCloudResultExist.getResultList().get(0));
        if (searchCloudResultExist != null && searchCloudResultExist.isOKey() && searchCloudResultExist.getResultList() != null && !searchCloudResultExist.getResultList().isEmpty() && !isSxistGroupIM) {
            RemoveIMGroupUserRequest imRequest = new RemoveIMGroupUserRequest(XMPPUtils.parseName(jid));
            imRequest.addUser(XMPPUtils.parseName(application.getJid()));
            BaseCloudResult baseCloudResult = cloudBean.removeIMGroupUser(imRequest);
            if (baseCloudResult == null || !baseCloudResult.isOKey()) {
                applicationBean.showToast("网盘退出失败");
            }
        }
    }

    /**
     * Discussions have no cloud step; a null discussion does nothing and an exception shows the
     * quit-failure toast.
     */
    @Background
    void quitDiscussion() {
        try {
            RyDiscussion temp = discussionManager.getDiscussion(jid);
            if (temp != null) {
                temp.quit();
                clearMessagesAndSession();
                EventBus.getDefault().post(new MdEvent.QuitGroupEvent(jid));
                finishMyself();
            }
        } catch (Exception e) {
            applicationBean.showToast(com.branoro.core.R.string.chat_setting_fail_quit);
            FxLog.e(e.getMessage());
        }
    }

    /**
     * REUSE finishes at once when already on the UI thread; background callers post it.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void finishMyself() {
        finish();
    }

    @Click(R.id.view_chat_setting_name)
    void changeGroupName() {
        // Discussions are renamed on a separate screen. For group chats only admins and owners get
        // an input dialog, prefilled with the current room name, limited to 2 to 10 characters and
        // refusing empty input; other members see nothing.
        if (property.getType(jid) == RyJidProperty.Type.discuss) {
            startActivity(ConnectIntentBuilder.buildGroupNameChange(jid));
        } else if (property.getType(jid) == RyJidProperty.Type.groupchat) {
            final RyGroupChat chat = groupChatManager.getGroupChat(jid);
            RyGroupChatManager.RyGroupChatInfo groupChatInfo = groupChatBean.getGroupChatInfo(jid);
            final String roomName = groupChatInfo.getRoomName();
            if (chat != null) {
                if (chat.getMemberType() == RyGroupChat.MemberType.admin || chat.getMemberType() == RyGroupChat.MemberType.owner) {
                    new MaterialDialog.Builder(this).title("修改群名称").inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS).inputRange(2, 10).positiveText(com.branoro.core.R.string.submit).input(roomName, "", false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            if (!TextUtils.isEmpty(input)) {
                                // The XMPP rename and the cloud rename start as separate
                                // background tasks, so a failure in one does not stop the other.
                                modifyGroupName(chat, input.toString());
                                modifyCloudName(input.toString());
                            }
                        }
                    }).show();
                }
            }
        }
    }

    /**
     * Renames the matching cloud group, using the first search entry as its id, only when that
     * entry is not "-1"; the renameGroup result is not checked. A non-numeric id is caught as
     * NumberFormatException, and loading is hidden in finally in every case.
     */
    @Background
    void modifyCloudName(String input) {
        try {
            showLoading();
            //修改云盘群组
            SearchGroupRequest request = new SearchGroupRequest(true, XMPPUtils.parseName(jid));
            SearchCloudResult result = cloudBean.searchGroup(request);
            if (result != null && result.isOKey() && result.getResultList() != null && !result.getResultList().isEmpty() && !"-1".equals(result.getResultList().get(0))) {
                String fid = result.getResultList().get(0);
                RenameGroupRequest renameGroupRequest = new RenameGroupRequest(Long.valueOf(fid), input);
                cloudBean.renameGroup(renameGroupRequest);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            hideLoading();
        }

    }

    @Background
    void modifyGroupName(RyGroupChat chat, String roomName) {
        try {
            // Sets only the room name, with null for the other three arguments; an XMPP failure
            // shows a toast.
            chat.modifyGroupConfig(roomName, null, null, null);
        } catch (RyXMPPException e) {
            applicationBean.showToast("修改群名称失败");
            e.printStackTrace();
        }
    }

    /*
     * 选择联系人的响应
	 */
    @OnActivityResult(2)
    void onResultContactChooser(int resultCode, Intent data) {
        // Only an OK result carrying a jids array is handled. If any chosen jid is a supplier, a
        // toast is shown and the whole selection is dropped. Otherwise the array goes to the
        // discussion invite, the group invite or, for a contact, a new discussion; this.jid is
        // used because the loop variable shadows the field.
        if (resultCode == RESULT_OK && data != null) {
            if (data.hasExtra("jids")) {
                String[] jids = (String[]) data.getSerializableExtra("jids");
                for (String jid : jids) {
                    if (jidBean.getType(jid) == JidBean.JidType.CONNECT_SUPPLIER_JID) {
                        applicationBean.showToast(R.string.mc_can_not_select_supplier);
                        return;
                    }
                }

                if (property.getType(this.jid) == RyJidProperty.Type.discuss) {
                    inviteDiscussion(this.jid, jids);

                } else if (property.getType(this.jid) == RyJidProperty.Type.groupchat) {
                    invite(this.jid, jids);
                } else if (property.getType(this.jid) == RyJidProperty.Type.contact) {
                    createDiscussionRoom(jids);
                }
            }
        }
    }

    /**
     * Sends one REST add-member request for the chosen jids not already in memberLists, each with
     * affiliation "member". Group and server come from splitting the chat jid at the first '@', so
     * "abc@xyz" gives group "abc" and server "xyz". If every chosen jid is already a member the
     * request still goes out with an empty list. A true result reloads members via handleData; a
     * null or false result, including after an exception, shows a toast. Nothing runs when the
     * chat is null or the array is empty.
     */
    @Background
    void invite(String jid, String[] jids) {
        RyGroupChat chat = groupChatManager.getGroupChat(jid);
        BaseResult baseResult = null;
        ArrayList<Member> members = new ArrayList<>();
        if (chat != null && jids != null && jids.length > 0) {
            showLoading();
            for (String member : jids) {
                if (!memberLists.contains(member)) {
                    Member member_ = new Member();
                    member_.setJid(member);
                    member_.setAffiliation("member");
                    members.add(member_);
                }
            }
            AddMemberRequest addMemberRequest = new AddMemberRequest();
            addMemberRequest.setGroup(chat.getJid().substring(0, chat.getJid().indexOf("@")));
            addMemberRequest.setServer(chat.getJid().substring(chat.getJid().indexOf("@") + 1, chat.getJid().length()));
            addMemberRequest.setMembers(members);
            try {
                baseResult = application.getGroupRestClient().addMember(sessionKey, addMemberRequest);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                hideLoading();
                if (baseResult != null && baseResult.isResult()) {
                    handleData();
                } else {
                    applicationBean.showToast("邀请好友加入群失败");
                }
            }
        }

    }

    String[] addJidToArray(String def[]) {
        String tempJids[] = new String[def.length + 1];
        int index = 0;
        for (String s : def) {
            tempJids[index++] = s;
        }
        tempJids[index] = jid;
        return tempJids;
    }

    /**
     * Derives a discussion name from the chosen jids and creates the discussion with them; the
     * returned jid goes to refreshCreateDiscussionRoom.
     */
    @Background
    void createDiscussionRoom(String[] def) {
        String discName = ConnectUtil.getDiscussName(def, property, connection);
        String jid;

        jid = discussionBean.createDiscussionChat(def, discName);
        refreshCreateDiscussionRoom(jid, discName);
    }

    /**
     * An empty jid leaves the screen unchanged with no toast; otherwise the new chat opens and
     * this screen closes.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshCreateDiscussionRoom(String jid, String discName) {
        if (!TextUtils.isEmpty(jid)) {
            applicationBean.showToast(String.format(getString(com.branoro.core.R.string.discuss_create_success), discName));
            startActivity(ConnectIntentBuilder.buildChat(jid));
            finish();
        }
    }

    /**
     * The screen closes after the join call, since its outcome is not checked.
     */
    @Background
    void inviteDiscussion(String jid, String[] jids) {
        discussionBean.joinDiscussionChat(jid, jids);
        finishMyself();
    }

    @Background
    void inviteGroup(String jid, String[] jids) {
        if (jids != null && jids.length > 0) {
            try {
                if (!TextUtils.isEmpty(jid)) {
                    RyGroupChat chat = groupChatManager.getGroupChat(jid);

                    if (chat != null) {
                        for (String invitee : jids) {
                            if (!memberLists.contains(invitee)) {
                                chat.invite(invitee, "");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                applicationBean.showToast("邀请好友加入群失败");
                FxLog.e(e.getMessage());
            }

            finishMyself();
        }
    }

    /**
     * EventBus delivers onEventMainThread handlers on the main thread. Only a subject change for
     * this conversation updates the header and title; other jids are ignored.
     */
    public void onEventMainThread(RyDiscussion.RyEventXMPPDiscussionSubjectChanged event) {
        if (XMPPUtils.sameJid(jid, event.getJid(), false)) {
            String title = event.getSubject();
            text_chat_setting_name.setText(title);
            getCustomActionBar().setTitle(title);
        }
    }

    /**
     * A new roster entry for this contact hides the add button, and a removed entry, handled
     * below, shows it again.
     */
    public void onEventMainThread(RyContactManager.RyEventXMPPContactEntryNew event) {
        if (XMPPUtils.sameJid(event.getEntry().getJid(), jid, false)) {
            refreshAddContactButtonVisible(false);
        }
    }

    public void onEventMainThread(RyContactManager.RyEventXMPPContactEntryRemove event) {
        if (XMPPUtils.sameJid(event.getEntry().getJid(), jid, false)) {
            refreshAddContactButtonVisible(true);
        }
    }

    /**
     * Not filtered by jid, so a config change in any group refreshes this screen's room info from
     * groupChatBean.
     */
    public void onEventMainThread(RyGroupChat.RyEventXMPPGroupChatConfigChanged event) {
        getGetGroupChatInfo();
    }
}
