/*
 * Android screen that lets the owner or an admin of a chat group open a shared network drive for
 * that group. After layout, it sizes the drive icon to a square. A background check of the current
 * user's role in the group then shows either the open button or a tips panel. Tapping the button
 * runs a background sequence: create the cloud group, add the chat members, then look up its
 * folder id. On success it posts a chat notice and opens the file browser; later-step failures
 * delete the cloud group and close the screen.
 */
package com.branoro.cloud.android.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.ConnectApplication;
import com.branoro.activity.MdBaseActivity;
import com.branoro.bean.ApplicationBean;
import com.branoro.cloud.android.CloudBean;
import com.branoro.cloud.android.filebrowser.activity.FileBrowserActivity;
import com.branoro.common.log.FxLog;
import com.branoro.connect.R;
import com.branoro.rest.CloudImGroupClient;
import com.branoro.rest.request.AddIMGroupUserRequest;
import com.branoro.rest.request.CreateIMGroupRequest;
import com.branoro.rest.request.DeleteIMGroupRequest;
import com.branoro.rest.request.SearchGroupRequest;
import com.branoro.rest.result.BaseCloudResult;
import com.branoro.rest.result.SearchCloudResult;
import com.lannonix.unicorn.tools.JavaUtils;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyChat;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_open_public_netdisk)
public class OpenPublicNetdiskActivity extends MdBaseActivity {
    /**
     * Group or contact address from the launching Intent. It is the key for the group chat lookup
     * and the nickname, and XMPPUtils.parseName(jid) gives the cloud group name used by every
     * request.
     */
    @Extra
    String jid;
    @ViewById
    ImageView img_netdisk_icon;
    @ViewById
    View layout_netdisk_img_container, layout_administrator_tips;
    @ViewById
    TextView open_netdisk_tv;
    @Bean
    CloudBean cloudBean;
    @Bean
    ApplicationBean applicationBean;
    /**
     * Taken from the application in afterViews, so it is null until the views are ready.
     */
    private CloudImGroupClient client;
    @App
    ConnectApplication connectApplication;
    @StringRes(R.string.cloud_title_netdisk)
    String cloud_title_netdisk;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(cloud_title_netdisk);
        getCustomActionBar().showBottomLine(true);
        client = connectApplication.getCloudImGroupClient();
        // The container's size is known only after a layout pass, so the icon is sized from this
        // listener instead of directly.
        layout_netdisk_img_container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so that the setLayoutParams call below, which causes another
                // layout pass, does not run this listener again.
                layout_netdisk_img_container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int width = layout_netdisk_img_container.getWidth();
                int height = layout_netdisk_img_container.getHeight();
                // The smaller of the two sides limits the square; a 1080×800 container gives side
                // 800 and an icon of 720×720.
                int side = width >= height ? height : width;


                //铺满，正方形 side*side
                int img_side_length = side * 9 / 10;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) img_netdisk_icon.getLayoutParams();
                lp.width = img_side_length;
                lp.height = img_side_length;
                img_netdisk_icon.setLayoutParams(lp);

            }
        });
        dealGroupOwer();
    }

    /**
     * 处理用户是否群主或其他角色
     */
    @Background
    void dealGroupOwer() {
        try {
            // Walks the group's members looking for the one whose jid matches this connection's
            // jid. If the group is null or no member matches, neither show method runs and the
            // layout's default visibility stays.
            RyGroupChat groupChat = groupChatManager.getGroupChat(jid);
            if (groupChat != null) {
                Collection<RyGroupChat.Member> members = groupChat.getMembers();
                for (RyGroupChat.Member member : members) {
                    if (XMPPUtils.sameJid(member.getJid(), connection.getJid(),false)) {
                        // Owners and admins get the open button; any other role sees the
                        // administrator tips instead.
                        if (member.getType() == RyGroupChat.MemberType.owner || member.getType() == RyGroupChat.MemberType.admin) {
                            showOwer();
                        } else {
                            showMember();

                        }
                    }
                }
            }
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }
    }

    @UiThread
    void showMember() {
        layout_administrator_tips.setVisibility(View.VISIBLE);
        open_netdisk_tv.setVisibility(View.GONE);
    }

    @UiThread
    void showOwer() {
        layout_administrator_tips.setVisibility(View.GONE);
        open_netdisk_tv.setVisibility(View.VISIBLE);
    }

    @Click(R.id.open_netdisk_tv)
    void clickOpenNetdisk() {
        createIMGroup();
    }

    /**
     * 创建网盘群组
     */
    @Background
    void createIMGroup() {
        showLoading();
        // Without a logged-in user nothing is sent; loading is hidden here because this return is
        // outside the try whose finally hides it.
        if (TextUtils.isEmpty(configuration.getUserJid())) {
            hideLoading();
            return;
        }
        try {
            String token = configuration.getString("user_ssotoken");
            //1 创建组
            CreateIMGroupRequest request = new CreateIMGroupRequest(token, property.getNickName(jid), XMPPUtils.parseName(jid));
            BaseCloudResult result = client.createIMGroup(request);
            // If creation returns null or a non-OK result, the method just ends through the
            // finally block, with no toast and no deletion.
            if (result != null && result.isOKey()) {
                //2 添加组成员
                AddIMGroupUserRequest r = new AddIMGroupUserRequest(XMPPUtils.parseName(jid), token);
                RyGroupChat groupChat = groupChatManager.getGroupChat(jid);
                if (groupChat != null) {
                    // Every current chat member is added by the name part of their jid, including
                    // the current user.
                    List<RyGroupChat.Member> members = JavaUtils.collectionToList(groupChat.getMembers());
                    for(RyGroupChat.Member member:members){
                        r.addUser(XMPPUtils.parseName(member.getJid()));
                    }
                }
                BaseCloudResult result1 = client.addIMGroupUser(r);
                if (result1 != null && result1.isOKey()) {
                    //3 查询云盘组
                    if (connectApplication.getCloudMainGid() != 0) {
                        long gid = connectApplication.getCloudMainGid();
                        SearchCloudResult searchCloudResult = cloudBean.searchGroup(new SearchGroupRequest(true, XMPPUtils.parseName(jid)));
                        // The first result entry is the folder id, and "-1" counts as not found.
                        // An empty list makes get(0) throw, which the catch below turns into
                        // createFailed.
                        if (!searchCloudResult.isOKey() || "-1".equals(searchCloudResult.getResultList().get(0))) {
                            createFailed();
                        } else {
                            // The fid must be numeric text, because startCloudMainActivity passes
                            // it through Long.valueOf.
                            String fid = searchCloudResult.getResultList().get(0);
                            createSuccess(property.getNickName(jid),gid,fid);
                        }
                    } else {
                        createFailed();
                    }
                } else {
                    createFailed();
                }

            }
        } catch (Exception e) {
            // Any exception from the requests lands here and triggers createFailed, which deletes
            // the cloud group.
            e.printStackTrace();
            createFailed();
        } finally {
            hideLoading();
        }
    }

    /**
     * Runs on createIMGroup's background thread. It posts a chat message whose extras carry
     * actionType, the sender's bare jid and the gid, so receivers can recognise the drive notice.
     */
    private void createSuccess(String groupName,long gid,String fid) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("actionType", "5");
        map.put("sendJid", XMPPUtils.parseBareAddress(connection.getJid()));
        map.put("gid", String.valueOf(gid));

        try {
            List<RyChat.RichObject> richMessage = new ArrayList<RyChat.RichObject>();
            richMessage.add(new RyChat.RichText("[网盘消息]"));
            // A plain contact gets a one-to-one message; any other jid type is sent as a group
            // chat message.
            if (property.getType(jid) == RyJidProperty.Type.contact) {
                chat.chat(jid, richMessage, false, map);
            } else {
                chat.groupChat(jid, richMessage, map);
            }
        } catch (RyXMPPException e) {
            // A failed send is only logged, and the file browser still opens.
            e.printStackTrace();
        }
        startCloudMainActivity(groupName,gid,jid,fid);
        applicationBean.showToast("创建成功");
        finish();
    }

    @UiThread
    void startCloudMainActivity(String groupName,long gid,String jid,String fid){
        // Opens the file browser at the new folder, passing the gid, the chat jid and the group's
        // display name as extras.
        Intent mIntentOrgShare = new Intent(this, FileBrowserActivity.class);
        mIntentOrgShare.putExtra("select_part", 2);
        mIntentOrgShare.putExtra("current_fid",Long.valueOf(fid));
        mIntentOrgShare.putExtra("current_gid",gid);
        mIntentOrgShare.putExtra("current_jid", jid);
        mIntentOrgShare.putExtra("current_name",groupName);
        mIntentOrgShare.putExtra("is_from_group", true);
        startActivity(mIntentOrgShare);
    }

    /**
     * Undoes the cloud group before telling the user and closing, so a half-built group is not
     * left behind.
     */
    private void createFailed() {
        deleteGroup();
        applicationBean.showToast("创建失败");
        finish();
    }

    /*
    解散网盘群组
     */
    private void deleteGroup() {
        // Deletion needs a logged-in user and silently does nothing otherwise.
        if (TextUtils.isEmpty(configuration.getUserJid())) {
            return;
        }
        try {
            BaseCloudResult result = cloudBean.deleteIMGroup(new DeleteIMGroupRequest(XMPPUtils.parseName(jid)));
            // Success is silent; a null or non-OK result shows a toast, and exceptions are only
            // printed.
            if (result != null && result.isOKey()) {
                return;
            } else {
                applicationBean.showToast("解散云盘群组失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
