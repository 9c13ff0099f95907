/*
 * Message tab: a title bar with the user's avatar and an add button, a connection-status area, and
 * a child SessionListFragment that shows the session list. The add button opens and closes a menu
 * of actions (group chat, meeting, add contact, scan). Each action starts its activity through
 * ConnectIntentBuilder. Connection state is checked when views are ready and on every resume, and
 * then follows connection events. An auth failure logs the user out and opens the login screen.
 * Event handlers also fade the avatar as the sliding menu opens and reload it when the user's head
 * image changes.
 */
package com.branoro.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branoro.activity.MainActivity_;
import com.branoro.bean.ConnectApplicationBean;
import com.branoro.common.constans.MdEvent;
import com.branoro.common.util.FragmentUtil;
import com.branoro.connect.R;
import com.branoro.helper.ConnectIntentBuilder;
import com.branoro.model.SessionInfo;
import com.lannonix.unicorn.tools.XMPPUtils;
import com.lannonix.unicorn.xmpp.interfaces.RyConnection;
import com.lannonix.unicorn.xmpp.interfaces.RyJidProperty;

import java.util.Collection;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_message)
public class MessageFragment extends MdBaseFragment {

    @ViewById(R.id.connecting_progress)
    View connectingProgress;
    @ViewById(R.id.net_tip_notavailable)
    View netUnavailableTip;
    @ViewById(R.id.common_left_iv)
    ImageView mLeftIV;
    @ViewById(R.id.common_right_ibtn)
    ImageView mRightIV;
    @ViewById(R.id.common_title_tv)
    TextView mTitleTV;
    @ViewById(R.id.contact_add_function)
    View mFunctionLayout;
    @ViewById(R.id.fragment_message_function)
    View background_layout;
    @Bean
    ConnectApplicationBean mApplicationBean;

    SessionListFragment mSessionListFragment;


    @Override
    public void onStop() {
        super.onStop();
        showFunctionLayout(false);
    }

    @AfterViews
    void afterView() {
        mTitleTV.setText(getString(R.string.message));
        mRightIV.setImageResource(R.drawable.ic_add);
        mRightIV.setVisibility(View.VISIBLE);
        mLeftIV.setVisibility(View.VISIBLE);
        //加载头像
        mApplicationBean.loadHeadImage(mLeftIV, connection.getJid());
        //网络提示
        checkConnectState();

        // The session list is a nested child fragment. refreshView forwards to it and is a no-op
        // until this line has run.
        mSessionListFragment = SessionListFragment_.builder().build();
        FragmentUtil.replaceFragment(getChildFragmentManager(), mSessionListFragment, R.id.session_list_layout);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void checkConnectState() {
        // Connecting or reconnecting shows the progress animation and leaves the tip unchanged.
        // Disconnected shows the tip, and any other state hides it.
        if (connection.getState() == RyConnection.State.connecting
                || connection.getState() == RyConnection.State.reconnecting) {
            showConnectProgress();
        } else if (connection.getState() == RyConnection.State.disconnected) {
            netUnavailableTip.setVisibility(View.VISIBLE);
        } else {
            netUnavailableTip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checking again on resume picks up state changes that happened while the fragment was not
        // visible.
        checkConnectState();
    }

    /**
     * 刷新session列表
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refreshView(Collection<SessionInfo> list) {

        if (mSessionListFragment != null) {
            mSessionListFragment.refreshView(list);
        }
    }

    /**
     * 显示连接进度条
     */
    void showConnectProgress() {
        connectingProgress.setVisibility(View.VISIBLE);
        connectingProgress.setBackgroundResource(R.drawable.connecting);
        // The cast requires R.drawable.connecting to be an animation drawable. Starting it goes
        // through progressStart, which runs at once when called on the UI thread.
        AnimationDrawable animation = (AnimationDrawable) connectingProgress.getBackground();
        progressStart(animation);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void progressStart(AnimationDrawable animation) {
        if (animation != null)
            animation.start();
    }

    /**
     * 停止连接进度条
     */
    void stopConnectProgress() {
        connectingProgress.setVisibility(View.GONE);
        // The background stays null if showConnectProgress never ran, which the null check allows
        // for.
        AnimationDrawable animationDrawable = (AnimationDrawable) connectingProgress.getBackground();
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
    }


    /**
     * 单击右上角按钮
     */
    @Click(R.id.common_right_ibtn)
    void clickRight() {
        // isShown is true only when the view and all its ancestors are visible, so this toggles
        // the menu as the user actually sees it.
        showFunctionLayout(!mFunctionLayout.isShown());
    }

    /**
     * 单击左上角按钮
     */
    @Click(R.id.common_left_iv)
    void clickLeft() {
        showFunctionLayout(false);
        // The cast requires the host activity to be MainActivity_. The sliding menu is toggled
        // only when the host and its menu exist.
        MainActivity_ activity = (MainActivity_) getActivity();
        if (activity != null && activity.getSlidingMenu() != null) {
            activity.getSlidingMenu().toggle(true);
        }
    }

    /**
     * 单击界面
     */
    @Click(R.id.fragment_contact)
    void clickBackground() {
        showFunctionLayout(false);
    }

    /**
     * 单机创建组按钮
     */
    @Click(R.id.create_chat_menu)
    void createDiscuss() {
        // Started from the activity, so the result with request code 2 goes to the activity's
        // onActivityResult and not to this fragment.
        getActivity().startActivityForResult(ConnectIntentBuilder.buildContactChooser(null, true),
                2);
    }

    @Click(R.id.create_meeting_menu)
    void clickCreatePhoneMetting() {
        startActivity(ConnectIntentBuilder.buildMeeting());
    }

    /**
     * 添加好友
     */
    @Click(R.id.add_contact_menu)
    void addContact() {
        startActivity(ConnectIntentBuilder.buildContactChooser(null, false));
    }

    /**
     * 扫一扫
     */
    @Click(R.id.create_scan_menu)
    void scanQRCode() {
        startActivity(ConnectIntentBuilder.buildCapture());
    }

    /**
     * 刷新左上角头像
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void refresLeftHeadImage() {
        mApplicationBean.loadHeadImage(mLeftIV, connection.getJid());
    }

    /**
     * 显示隐藏右上角菜单
     */
    public void showFunctionLayout(boolean show) {
        // The show path changes nothing if the menu is already visible. It swaps the add icon for
        // the cancel icon and shows the background layer with the menu.
        if (show) {
            if (!mFunctionLayout.isShown()) {
                mFunctionLayout.setVisibility(View.VISIBLE);
                background_layout.setVisibility(View.VISIBLE);
                mRightIV.setImageResource(R.drawable.ic_contact_cancel);
            }
        } else {
            // The hide path checks mFunctionLayout for null, so HomeFragment's listener and onStop
            // can call it when no views are bound.
            if (mFunctionLayout != null && mFunctionLayout.isShown()) {
                mFunctionLayout.setVisibility(View.GONE);
                background_layout.setVisibility(View.GONE);
                mRightIV.setImageResource(R.drawable.ic_add);
            }
        }
    }


    public void onEventMainThread(RyConnection.RyEventConnectionState event) {
        // The avatar is reloaded on every connection-state event, whatever the new state is.
        refresLeftHeadImage();
        // Only the connected state hides the tip and stops the progress animation. Every other
        // state shows the tip.
        if (event.getState() == RyConnection.State.connected) {
            netUnavailableTip.setVisibility(View.GONE);
            stopConnectProgress();
        } else {
            netUnavailableTip.setVisibility(View.VISIBLE);
            if (event.getState() == RyConnection.State.connecting
                    || event.getState() == RyConnection.State.reconnecting) {
                showConnectProgress();
            }
            RyConnection.Error error = connection.getLastError();
            // After an auth failure the user sees a toast, the XMPP service is told to log out,
            // and the login screen is opened.
            if (error == RyConnection.Error.authFailed) {
                mApplicationBean.showToast(R.string.tips_verify_fail);
                getActivity().getApplication().startService(
                        ConnectIntentBuilder.buildXMPPServiceLogout(getActivity().getApplicationContext()));
                startActivity(ConnectIntentBuilder.buildLogin(null, null));
            }
        }
    }

    public void onEventMainThread(MdEvent.SlidingMenuPercentEvent event) {
        // View.setAlpha needs API 11, hence the version check. The alpha is |1 - percentOpen|: 0
        // gives 1.0 (opaque), 0.25 gives 0.75, and 1 gives 0 (fully faded).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mLeftIV.setAlpha(Math.abs(1.0F - event.getPercentOpen()));
    }

    public void onEventMainThread(RyJidProperty.RyEventPropertyChange event) {
        // Reloads only for property changes to the logged-in user's own JID that include a new
        // head image.
        if (XMPPUtils.sameJid(event.getJid(), connection.getJid(), false))
            if (event.isHeadImageChanged()) {
                refresLeftHeadImage();
            }
    }


}
