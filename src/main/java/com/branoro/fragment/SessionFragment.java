/*
 * Builds the home message screen: a title bar, a connection banner and progress animation, a
 * quick-action panel, and a SessionListFragment placed as a child in session_list_layout.
 * afterView picks the title button and the visible actions from the package type and the role
 * bean, then builds the child list; refreshView forwards session data to that child. Connection
 * state is checked on view setup and on each onResume, and is followed through connection events
 * after that. The title button opens and closes the panel, and the click handlers launch chat,
 * discussion, scan, task and group-message screens.
 */
package com.branoro.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.branoro.ConnectApplication;
import com.branoro.activity.ContactChooserActivity_;
import com.branoro.activity.CreateGroupActivity_;
import com.branoro.activity.ModuleNativeActivity_;
import com.branoro.activity.ModuleWebActivity_;
import com.branoro.bean.CommonTitleBean;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.bean.PluginBean;
import com.branoro.bean.RoleBean;
import com.branoro.common.config.PackageType;
import com.branoro.common.util.FragmentUtil;
import com.branoro.connect.R;
import com.branoro.groupassistant.activity.GroupMessageAssistantActivity_;
import com.branoro.groupassistant.activity.GroupMessageHistoryActivity_;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.SessionInfo;
import com.branoro.rest.result.GroupMessageListResult;
import com.nineoldandroids.animation.ObjectAnimator;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_session)
public class SessionFragment extends MdBaseFragment {
    /**
     * Request code passed by ClickPhone when it starts the contact chooser for a call.
     */
    public static final int REQUEST_CODE = 21;

    @ViewById
    LinearLayout connect_function_layout;
    @ViewById
    LinearLayout out_function_layout;
    @ViewById
    LinearLayout message_group_send;
    @ViewById
    ImageButton mc_common_title_right_ibtn;
    @ViewById
    View connecting_progress;
    @ViewById
    View net_tip_notavailable;
    //联系人快捷
    @ViewById
    View contact_add_function;
    @ViewById
    FrameLayout session_list_layout;
    @ViewById
    ImageView contact_add_function_iv;
    @ViewById
    View department_create_discuss;

    @Bean
    CommonTitleBean mTitleBean;
    @Bean
    ConnectApplicationBean mApplicationBean;
    /**
     * Created in afterView; refreshView forwards to it only once it exists.
     */
    SessionListFragment mSessionListFragment;
    @App
    ConnectApplication application;
    @Bean
    RoleBean roleBean;
    @Bean
    PluginBean mPluginBean;

    /**
     * Closes the quick-action panel whenever the fragment stops, which also plays the button's
     * rotate-back animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        hideFunctionLayout();
    }

    @AfterViews
    void afterView() {

        // The CONNECT_OUT package shows a plain title; every other package gets an add button that
        // toggles the quick-action panel.
        if (application.getPackType() == PackageType.CONNECT_OUT) {
            mTitleBean.setTitleView(getView(), R.string.mc_home_message);
        } else {
            mTitleBean.setTitleView(getView(),
                    R.string.mc_home_message,
                    R.drawable.mc_icon_session_add,
                    new CommonTitleBean.NavBarCallback() {
                        @Override
                        public void onClick(View view) {
                            showOrHideFunctionLayout();
                        }
                    });
            mc_common_title_right_ibtn.setContentDescription(getString(R.string.add));
        }

        checkConnectState();
        mSessionListFragment = SessionListFragment_.builder().build();
        // The child list goes into session_list_layout through the child fragment manager, so it
        // follows this fragment's lifecycle.
        FragmentUtil.replaceFragment(getChildFragmentManager(), mSessionListFragment, R.id.session_list_layout);

        // Only CONNECT_OUT switches panels; other package types leave both layouts as inflated.
        switch (application.getPackType()) {
            case CONNECT_OUT:
                connect_function_layout.setVisibility(View.GONE);
                out_function_layout.setVisibility(View.VISIBLE);
                if (roleBean.hasChainRole()) {
                    //供应链版去除 创建讨论组
                    out_function_layout.findViewById(R.id.out_create_discuss).setVisibility(View.GONE);
                }
                break;
        }

        // The group-message entry and the department discussion entry each depend on their own
        // role check.
        if (roleBean.hasSupplierRole()) {
            //供应链版使用，发送群消息管理助手
            message_group_send.setVisibility(View.VISIBLE);
        } else {
            message_group_send.setVisibility(View.GONE);
        }

        if (roleBean.hasGroupRole()) {
            //是否创建部门讨论组
            department_create_discuss.setVisibility(View.VISIBLE);
        } else {
            department_create_discuss.setVisibility(View.GONE);
        }
    }

    /**
     * Connecting or reconnecting starts the progress animation and leaves the banner unchanged;
     * disconnected shows the banner; any other state hides it.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void checkConnectState() {
        if (connection.getState() == RyConnection.State.connecting
                || connection.getState() == RyConnection.State.reconnecting) {
            showConnectProgress();
        } else if (connection.getState() == RyConnection.State.disconnected) {
            net_tip_notavailable.setVisibility(View.VISIBLE);
        } else {
            net_tip_notavailable.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkConnectState();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void refreshView(Collection<SessionInfo> sessions, Map<String, List<String>> multiJidHeadMap) {
        if (mSessionListFragment != null) {
            mSessionListFragment.refreshView(sessions, multiJidHeadMap);
        }
    }


    /**
     * The connecting animation is set as the background first, so that reading it back as an
     * AnimationDrawable yields it for progressStart.
     */
    void showConnectProgress() {
        connecting_progress.setVisibility(View.VISIBLE);
        connecting_progress.setBackgroundResource(com.branoro.core.R.drawable.connecting);
        AnimationDrawable d =(AnimationDrawable) connecting_progress.getBackground();
        progressStart(d);
    }
    @UiThread
    void progressStart(AnimationDrawable d){
        if (d != null) {
            d.start();
        }
    }
    /**
     * Skips everything while the view is unbound; otherwise hides the indicator and stops its
     * animation.
     */
    void stopConnectProgress() {
        if (connecting_progress!=null) {
            connecting_progress.setVisibility(View.GONE);
            AnimationDrawable d = (AnimationDrawable) connecting_progress.getBackground();
            if (d != null) {
                d.stop();
            }
        }
    }

    @Click({R.id.create_chat, R.id.out_create_chat})
    void createSession() {
        ContactChooserActivity_.intent(getActivity()).isChoonse(false).isSingle(true).isCreateSession(true).start();
    }

    @Click({R.id.create_discuss, R.id.out_create_discuss})
    void createDiscuss() {
        // Started from the host activity, so the result with code 2 goes to the activity's
        // onActivityResult, not to this fragment.
        getActivity().startActivityForResult(ConnectIntentBuilder.buildContactChooser(null, true), 2);
    }

    @Click(R.id.department_create_discuss)
    void departmentcreateDiscuss() {
        CreateGroupActivity_.intent(getActivity()).start();
    }

    /**
     * 供应链版---群消息助手
     */
    @Click(R.id.message_group_send)
    void sendGroupMessage() {
        // Opens the native module under a fixed identifier.
        String jid = "com.branoro.assistant";
        if (jid != null) {
            ModuleNativeActivity_.intent(getActivity()).identifier(jid).start();
        }
    }

    @Click(R.id.phone)
    void ClickPhone() {
        // Also built from the host activity, so results with REQUEST_CODE (21) arrive there.
        ContactChooserActivity_.intent(getActivity()).isCall(true).isChoonse(true).startForResult(REQUEST_CODE);
    }

    /**
     * Fetches the latest group messages off the UI thread and passes the result to
     * refreshGroupMessageList, which hides the loading indicator and handles a null result.
     */
    @Background
    void getGroupMessageList() {
        showLoading();
        String jid = application.getJid();
        property.getNickName(jid);
        GroupMessageListResult result = application.getAssistantRestClient().listPageLastMsg(jid,1,10);
        refreshGroupMessageList(result);
    }


    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshGroupMessageList(GroupMessageListResult result){
        hideLoading();
        // History opens only when the code equals 1 and the list is non-empty; a null result, any
        // other code or an empty list opens the assistant page instead.
        if (result!=null && result.getCode()==1 && result.getData()!=null && result.getData().getList()!=null && result.getData().getList().size()>0){
            //如果数据不为空则跳转到历史记录页面
            GroupMessageHistoryActivity_.intent(this).start();
        }else{
            //为空则跳转到群发页面进行群发消息
            GroupMessageAssistantActivity_.intent(mActivity).start();
        }
    }

    @Click(R.id.new_task)
    void clickTask() {
        // The extra map is handed to the plugin bean before the task web module is launched with
        // from and identifier extras.
        Map<String, String> extra = new HashMap<>();
        extra.put("new_task", "1");
        mPluginBean.createExtra(extra);
        ModuleWebActivity_.intent(mActivity).extra("from", "main").extra
                ("identifier", "com.branoro.msd.taskManagerNew").start();
    }

    @Click(R.id.add_contact_layout)
    void addContact() {
        startActivity(ConnectIntentBuilder.buildContactChooser(null, false));
    }

    @Click({R.id.add_scan_layout, R.id.scan})
    void scanQRCode() {
        startActivity(ConnectIntentBuilder.buildCapture());
    }


    /**
     * isShown is false if the panel or any ancestor is hidden, and in that case the panel is
     * shown.
     */
    public void showOrHideFunctionLayout() {
        if (contact_add_function.isShown()) {
            hideFunctionLayout();
        } else {
            showFunctionLayout();
        }
    }

    public void hideFunctionLayout() {
        contact_add_function.setVisibility(View.GONE);
        // The title button rotates back from 45 to 0 degrees over 500 ms; showFunctionLayout plays
        // the reverse turn.
        ObjectAnimator.ofFloat(mc_common_title_right_ibtn, "rotation", 45f, 0f).setDuration(500).start();
    }

    public void showFunctionLayout() {
        contact_add_function.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(mc_common_title_right_ibtn, "rotation", 0f, 45f).setDuration(500).start();
    }

    public boolean isFunctionLayoutShow() {
        return contact_add_function.isShown();
    }

    /**
     * Tapping the list area closes the panel.
     */
    @Click(R.id.session_list_layout)
    void clickFunction() {
        hideFunctionLayout();
    }


    /**
     * Connected hides the banner and stops the progress. Every other state shows the banner and
     * starts the progress animation for connecting or reconnecting. It also starts the logout
     * service when the last error was authFailed.
     */
    public void onEventMainThread(RyConnection.RyEventConnectionState event) {
        if (event.getState() == RyConnection.State.connected) {
            net_tip_notavailable.setVisibility(View.GONE);
            stopConnectProgress();
        } else {
            net_tip_notavailable.setVisibility(View.VISIBLE);
            if (event.getState() == RyConnection.State.connecting
                    || event.getState() == RyConnection.State.reconnecting) {
                showConnectProgress();
            }
            RyConnection.Error error = connection.getLastError();
            if (error == RyConnection.Error.authFailed) {
                getActivity().getApplication().startService(ConnectIntentBuilder.buildXMPPServiceLogout(getActivity()
                        .getApplicationContext()));
            }

        }
    }
}
