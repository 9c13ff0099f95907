/*
 * Hosts a groups fragment and a discussions fragment in two frames, with a tab bar that switches
 * which one is visible, plus a "more" menu for starting a discussion or creating a group. Starting
 * a discussion opens a contact chooser. Its result is checked, the user's own jid is dropped, and
 * the room is created on a background thread, after which a chat opens on the UI thread. The isLm,
 * type and quantity extras go unchanged to both fragments.
 */
package com.branoro.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.DiscussionBean;
import com.branoro.bean.JidBean;
import com.branoro.bean.RoleBean;
import com.branoro.common.util.FragmentUtil;
import com.branoro.connect.R;
import com.branoro.fragment.DiscussionFragment;
import com.branoro.fragment.DiscussionFragment_;
import com.branoro.fragment.GroupFragment;
import com.branoro.fragment.GroupFragment_;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.luckymoney.model.LMType;
import com.branoro.tool.ConnectUtil;
import com.branoro.widget.ActionSheet;
import com.branoro.widget.NestRadioGroup;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_group_discussion)
@OptionsMenu(R.menu.group_and_discussion)
public class GroupAndDiscussionActivity extends MdBaseActivity {

    @ViewById
    NestRadioGroup tabs;

    @ViewById
    FrameLayout my_group_frame, my_discussion_frame;

    @ViewById
    View group_line, discussion_line;

    @StringRes
    String group_title, groupchat, discussion_add, group_add;

    @StringArrayRes(com.branoro.core.R.array.groups)
    String[] groups;

    @Extra
    int quantity;

    @Extra
    boolean isLm;

    @Extra
    LMType type;

    /**
     * Controls whether the "more" menu item shows; true unless the caller says otherwise.
     */
    @Extra
    boolean isShowMore = true;

    @Bean
    JidBean jidBean;

    @Bean
    ConnectApplicationBean applicationBean;


    @Bean
    DiscussionBean discussionBean;

    @Bean
    RoleBean roleBean;

    GroupFragment groupFragment;
    DiscussionFragment discussionFragment;

    @AfterViews
    void afterViews() {
        getCustomActionBar().setTitle(groupchat);
        getCustomActionBar().showBottomLine(true);
        // Both fragments are built and attached once, and afterwards only their frames' visibility
        // changes, so each keeps its state across tab switches.
        groupFragment = GroupFragment_.builder().isLm(isLm).type(type).quantity(quantity).build();
        discussionFragment = DiscussionFragment_.builder().isLm(isLm).type(type).quantity(quantity).build();
        FragmentUtil.replaceFragment(getSupportFragmentManager(), groupFragment, R.id.my_group_frame);
        FragmentUtil.replaceFragment(getSupportFragmentManager(), discussionFragment, R.id.my_discussion_frame);
        tabs.setOnCheckedChangeListener(new NestRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(NestRadioGroup group, int checkedId) {
                // Checked ids other than the two tabs change nothing.
                switch (checkedId) {
                    case R.id.tab1:
                        my_group_frame.setVisibility(View.VISIBLE);
                        my_discussion_frame.setVisibility(View.GONE);
                        group_line.setVisibility(View.VISIBLE);
                        discussion_line.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.tab2:
                        my_group_frame.setVisibility(View.GONE);
                        my_discussion_frame.setVisibility(View.VISIBLE);
                        group_line.setVisibility(View.INVISIBLE);
                        discussion_line.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.branoro.core.R.id.action_more);
        item.setVisible(isShowMore);
        return super.onCreateOptionsMenu(menu);
    }


    @OptionsItem(com.branoro.core.R.id.action_more)
    void clickMore() {

        ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {
            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
            }

            @Override
            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                // Index 0, the first title, opens the contact chooser under request 0x02; index 1
                // opens group creation.
                switch (index) {
                    case 0:
                        startActivityForResult(ConnectIntentBuilder.buildContactChooser(null, true), 0x02);
                        break;
                    case 1:
                    CreateGroupActivity_.intent(GroupAndDiscussionActivity.this).start();
                    break;
                }
            }
        };
        ActionSheet actionSheet;
        // Users with the group role see every title in the groups array; others see only the
        // first, so only index 0 can be picked.
        if (roleBean.hasGroupRole()) {
            actionSheet = ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle(com.branoro.style.R.string.cancel)
                    .setOtherButtonTitles(groups)
                    .setCancelableOnTouchOutside(true)
                    .setListener(listener)
                    .build();
        } else {
            actionSheet = ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle(com.branoro.style.R.string.cancel)
                    .setOtherButtonTitles(groups[0])
                    .setCancelableOnTouchOutside(true)
                    .setListener(listener)
                    .build();
        }
        actionSheet.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; anything else is ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0x02) {
                if (data != null && data.hasExtra("jids")) {
                    String[] members = (String[]) data.getSerializableExtra("jids");
                    // Fewer than two chosen jids are refused with a toast, and this count is taken
                    // before the user's own jid is removed.
                    if (members.length < 2) {
                        applicationBean.showToast(getString(R.string.uncreate_discussion_groups));
                        return;
                    }

                    List<String> membersTmp = new ArrayList<String>();
                    String myjid = connection.getJid();

                    // A single supplier jid aborts the whole creation; the user's own jid is
                    // skipped, so [me, a, b] becomes [a, b].
                    for (String jid : members) {
                        if (jidBean.getType(jid) == JidBean.JidType.CONNECT_SUPPLIER_JID) {
                            applicationBean.showToast(R.string.mc_can_not_select_supplier);
                            return;
                        }
                        if (!jid.equals(myjid)) {
                            membersTmp.add(jid);
                        }
                    }
                    createDiscussionRoom(membersTmp.toArray(new String[membersTmp.size()]));

                }
            } else if (requestCode == 0x64) {
                // A result under request 0x64 is passed on as this screen's result, and the screen
                // closes.
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @OnActivityResult(0x0b)
    void onResultOrganizationDept(int result, Intent data) {
        if (result == RESULT_OK) {
            if (data != null && data.hasExtra("jids")) {
                String[] members = (String[]) data.getSerializableExtra("jids");
                String discussionName = data.getStringExtra("discussion_name");
                List<String> membersTmp = new ArrayList<String>();
                String myjid = connection.getJid();
                for (String jid : members) {
                    if (!jid.equals(myjid)) {
                        membersTmp.add(jid);
                    }
                }
                createDeptDiscussionRoom(membersTmp.toArray(new String[membersTmp.size()]), discussionName);
            }
        }
    }

    @Background
    void createDeptDiscussionRoom(String[] members, String discussionName) {
        // Runs off the UI thread; when the returned room jid is null or empty, no toast is shown
        // and no chat opens.
        String roomJid = discussionBean.createDiscussionChat(members, discussionName);
        if (!TextUtils.isEmpty(roomJid)) {
            applicationBean.showToast(String.format(getString(com.branoro.core.R.string.discuss_create_success), discussionName));
            startChat(roomJid);
        }
    }

    @Background
    void createDiscussionRoom(String[] members) {
        // The room name is built from the member list by ConnectUtil.
        String discussionName = ConnectUtil.getDiscussName(members, property, connection);
        String roomJid = discussionBean.createDiscussionChat(members, discussionName);
        if (!TextUtils.isEmpty(roomJid)) {
            applicationBean.showToast(String.format(getString(com.branoro.core.R.string.discuss_create_success), discussionName));
            startChat(roomJid);
        }
    }


    @UiThread
    void startChat(String roomJid) {
        startActivity(ConnectIntentBuilder.buildChat(roomJid));
    }
}
