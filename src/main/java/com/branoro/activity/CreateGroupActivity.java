/*
 * Offers two ways to start a new group chat: picking people from the contact list or from the
 * department directory, each chooser being told where it was opened from. When a
 * CreateGroupChatEvent arrives, which CreateSuccessActivity posts once the new group is online,
 * this screen closes itself.
 */
package com.branoro.activity;

import android.view.View;

import com.branoro.bean.CommonTitleBean;
import com.branoro.connect.R;
import com.branoro.event.ConnectEvent;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * Description: 创建群聊Activity<br>
 */
@EActivity(R.layout.activity_organization_group_chooser)
@OptionsMenu(com.branoro.core.R.menu.setting)
public class CreateGroupActivity extends MdBaseActivity {
    /**
     * Passed as the chooser's from value so it can tell which entry screen opened it.
     */
    public static String GROUP_BY_CONTACT = "contact";  // 根据群组来源，联系人页面
    public static String GROUP_BY_DEPARTMENT = "department"; //根据群组来源，企业通讯录页面
    @ViewById
    View group_by_contact;
    @ViewById
    View group_by_department;
    @StringRes
    String create_group;
    @Bean
    CommonTitleBean mTitleBean;

    /**
     * 控件本地化
     */
    @AfterViews
    void afterView() {
        getCustomActionBar().setTitle(create_group);
        getCustomActionBar().showBottomLine(true);
    }


    /**
     * 进入联系人页面
     */
    @Click(R.id.group_by_contact)
    void clickGroupByContact() {
        ContactChooserActivity_.intent(this).from(GROUP_BY_CONTACT).isChoonse(true).start();
    }

    /**
     *进入企业通讯录页面
     */
    @Click(R.id.group_by_department)
    void clickGroupByDepartment() {
        OrganizationDeptChooserActivity_.intent(this).from(GROUP_BY_DEPARTMENT).start();
    }

    /**
     * Closing here keeps Back from returning to this menu after the group has been created.
     */
    public void onEventMainThread(ConnectEvent.CreateGroupChatEvent event) {
        finish();
    }

}
