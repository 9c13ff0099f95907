/*
 * Hosts the four main tabs (messages, contacts, apps, found) as child fragments and keeps the tab
 * badges up to date. AfterViews builds each child once and places it in its own container. After
 * that, switching tabs only changes which container is visible, so each child keeps its state.
 * Checking a radio button drives the switch through the group's listener, which also records
 * curFragment. Event-bus handlers refresh the message list and unread badge, and the app task
 * badge. The unread count is computed on a background thread and applied on the UI thread.
 */
package com.branoro.fragment;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.SessionBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.log.FxLog;
import com.branoro.common.util.FragmentUtil;
import com.branoro.connect.R;
import com.branoro.model.SessionInfo;
import com.branoro.rest.result.TaskCountResult;
import com.branoro.widget.NestRadioGroup;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_home)
public class HomeFragment extends MdBaseFragment {
    @ViewById(R.id.home_rg)
    NestRadioGroup home_rg;
    @ViewById(R.id.app_rbtn)
    RadioButton app_rbtn;
    @ViewById(R.id.contact_rbtn)
    RadioButton contact_rbtn;
    @ViewById(R.id.message_rbtn)
    RadioButton message_rbtn;
    @ViewById(R.id.container_message)
    View container_message;
    @ViewById(R.id.container_contact)
    View container_contact;
    @ViewById(R.id.container_app)
    View container_app;
    @ViewById(R.id.container_found)
    View container_found;
    @Bean
    SessionBean mSessionBean;
    @ViewById(R.id.app_count_tv)
    TextView app_count_tv;
    @ViewById(R.id.message_count_tv)
    TextView message_count_tv;
    @Bean
    ConnectApplicationBean applicationBean;
    //当前选中的fragment
    private MdBaseFragment curFragment;
    private MessageFragment messageFragment;
    private ContactGroupFragment contactFragment;
    private AppFragment appFragment;
    private FoundFragment foundFragment;

    public MdBaseFragment getCurFragment() {
        return curFragment;
    }

    @AfterViews
    void AfterViews() {
        // Children are built here and attached below; the listener and the event handlers use
        // these fields, so they depend on AfterViews having run.
        messageFragment = MessageFragment_.builder().build();
        contactFragment = ContactGroupFragment_.builder().build();
        appFragment = AppFragment_.builder().build();
        foundFragment = FoundFragment_.builder().build();
        home_rg.setOnCheckedChangeListener(new NestRadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(NestRadioGroup group, int checkedId) {
                if (checkedId == R.id.message_rbtn) {
                    curFragment = messageFragment;
                    showMessageFragment();
                } else if (checkedId == R.id.contact_rbtn) {
                    curFragment = contactFragment;
                    showContactFragment();
                } else if (checkedId == R.id.app_rbtn) {
                    curFragment = appFragment;
                    showAppFragment();
                } else if (checkedId == R.id.found_rbtn) {
                    curFragment = foundFragment;
                    showFoundFragment();
                }
                messageFragment.showFunctionLayout(false);
                contactFragment.showFunctionLayout(false);
            }
        });
        curFragment = messageFragment;
        // All four children are attached up front into separate containers. The show methods then
        // only change visibility and never replace fragments.
        FragmentUtil.replaceFragment(getChildFragmentManager(), messageFragment, R.id.container_message);
        FragmentUtil.replaceFragment(getChildFragmentManager(), contactFragment, R.id.container_contact);
        FragmentUtil.replaceFragment(getChildFragmentManager(), appFragment, R.id.container_app);
        FragmentUtil.replaceFragment(getChildFragmentManager(), foundFragment, R.id.container_found);
        // 初始化显示Message Fragment
        showMessageFragment();
    }

    @Click(R.id.message_rbtn)
    void clickMessage() {
        // Setting the button checked fires the group's listener, which does the actual switch. The
        // other click handlers work the same way.
        message_rbtn.setChecked(true);
    }

    @Click(R.id.contact_rbtn)
    void clickContact() {
        contact_rbtn.setChecked(true);
    }

    @Click(R.id.app_rbtn)
    void clickApp() {
        app_rbtn.setChecked(true);
    }

    /**
     * 显示会话界面
     */
    void showMessageFragment() {
        // Exactly one of the four containers is VISIBLE, and the others are GONE so they take no
        // layout space. The other show methods keep the same rule.
        container_message.setVisibility(View.VISIBLE);
        container_contact.setVisibility(View.GONE);
        container_app.setVisibility(View.GONE);
        container_found.setVisibility(View.GONE);
    }

    /**
     * 显示联系人界面
     */
    void showContactFragment() {
        container_message.setVisibility(View.GONE);
        container_contact.setVisibility(View.VISIBLE);
        container_app.setVisibility(View.GONE);
        container_found.setVisibility(View.GONE);
    }

    /**
     * 显示应用界面
     */
    void showAppFragment() {
        container_message.setVisibility(View.GONE);
        container_contact.setVisibility(View.GONE);
        container_app.setVisibility(View.VISIBLE);
        container_found.setVisibility(View.GONE);
    }

    /**
     * 显示发现界面
     */
    void showFoundFragment() {
        container_message.setVisibility(View.GONE);
        container_contact.setVisibility(View.GONE);
        container_app.setVisibility(View.GONE);
        container_found.setVisibility(View.VISIBLE);
    }

    /**
     * 刷新会话列表
     */
    public void onEventMainThread(MdEvent.RefreshMessageEvent event) {

        // handleSessionCount is a background method and returns at once, so this catch only sees
        // failures in starting it or in refreshing the message list, not in the count itself.
        try {
            handleSessionCount(event.getList());
            messageFragment.refreshView(event.getList());
        } catch (Exception e) {
            FxLog.e(e.getMessage());
        }

    }

    public void onEventMainThread(MdEvent.RefreshTaskCountEvent event) {
        TaskCountResult result = event.getResult();
        // The app badge is shown only for a non-null result that reports tasks. A null result
        // hides it.
        if (result != null && result.hasTaskCount()) {
            app_count_tv.setVisibility(View.VISIBLE);
        } else {
            app_count_tv.setVisibility(View.GONE);
        }
    }

    @Background
    void handleSessionCount(List<SessionInfo> list) {
        // Runs on a background thread because summing the counts goes through SessionBean. The
        // result is passed to refreshSessionCount, which moves back to the UI thread.
        int count = mSessionBean.getAllSessionCounts(list);
        refreshSessionCount(count);
    }

    /**
     * REUSE runs the method directly when already on the UI thread and posts it there otherwise.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshSessionCount(int count) {
        // Zero hides the badge. Counts above 99 are capped in the text, so 42 shows "42" and 150
        // shows "99+".
        if (count == 0) {
            message_count_tv.setVisibility(View.GONE);
        } else {
            message_count_tv.setText(count > 99 ? "99+" : String.valueOf(count));
            message_count_tv.setVisibility(View.VISIBLE);
        }
    }
}
