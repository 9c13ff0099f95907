/*
 * Shows a group chat's description and lets owners and admins change it. When the options menu is
 * built, the user's own member entry decides the mode. Owners and admins get an editable field
 * prefilled with the description plus a save action; everyone else sees plain text and the save
 * item is hidden. Saving sends the new description as a background config change, and the screen
 * closes when the config-changed event arrives.
 */
package com.branoro.activity;

import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.GroupChatBean;
import com.branoro.connect.R;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyGroupChat;
import com.lannonix.unicorn.xmpp.interfaces.RyXMPPException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_group_description)
@OptionsMenu(R.menu.save)
public class GroupChatDesc extends MdBaseActivity {

    @Bean
    ConnectApplicationBean applicationBean;
    @ViewById
    EditText et_group_desc;
    @ViewById
    TextView tv_group_desc;
    @Extra
    String jid;


    MenuItem menuItem;

    @Bean
    GroupChatBean groupChatBean;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(group_chat_description);//R.string.group_chat_description
        getCustomActionBar().showBottomLine(true);
        handleData();
    }

    @StringRes(R.string.group_chat_description)
    String group_chat_description;

    /**
     * Looks up the group and scans its members for the user's own jid. If the group is missing or
     * the user is not listed, neither view is changed here. A lookup error is only printed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menuItem = menu.findItem(com.branoro.core.R.id.action_send);
        RyGroupChat groupChat = groupChatBean.getGroupChat(jid);
        if (groupChat != null) {
            try {
                for (RyGroupChat.Member member : groupChat.getMembers()) {
                    if (XMPPUtils.sameJid(member.getJid(), connection.getJid(), false)) {
                        if (member.getType() == RyGroupChat.MemberType.owner || member.getType() == RyGroupChat.MemberType.admin) {
                            getCustomActionBar().setRightText(getString(com.branoro.core.R.string.save));
                            et_group_desc.setVisibility(View.VISIBLE);
                            tv_group_desc.setVisibility(View.GONE);
                            et_group_desc.setText(groupChat.getDescription());
                            // Places the cursor after the existing description.
                            et_group_desc.setSelection(groupChat.getDescription().length());
                        } else {
                            tv_group_desc.setVisibility(View.VISIBLE);
                            et_group_desc.setVisibility(View.GONE);
                            tv_group_desc.setText(groupChat.getDescription());
                            menuItem.setVisible(false);
                        }
                    }
                }
            } catch (RyXMPPException e) {
                e.printStackTrace();
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    void handleData(){

    }

    /***********保存点击事件********************/
    @OptionsItem(R.id.action_send)
    void send() {
        if (!TextUtils.isEmpty(et_group_desc.getText().toString())) {
            modify();
        }
    }

    /*******************网络请求*************************/
    @Background
    void modify() {
        showLoading();
        RyGroupChat groupChat = groupChatBean.getGroupChat(jid);
        try {
            groupChat.modifyGroupConfig(groupChat.getName(), et_group_desc.getText().toString(), groupChat.getTags(), null);
        } catch (RyXMPPException e) {
            e.printStackTrace();
        } finally {
            hideLoading();
        }
    }

    /******************XMPP回调******************************/
    public void onEventMainThread(RyGroupChat.RyEventXMPPGroupChatConfigChanged event) {
        applicationBean.showToast("群介绍修改成功");
        finish();
    }

}
